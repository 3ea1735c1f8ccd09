/*
 * Runs one quiz session on a single screen. It reads a test's questions from the database on a
 * disk executor and builds three index-aligned view-model lists: the questions, one Answer per
 * question with its options and right texts, and the picker items. It shows one question at a time
 * as radio buttons, check boxes or a text field, grades the answer by comparing texts, colours the
 * solution and then moves on by the buttons, the picker or a 2.7 s auto-advance bar. An optional
 * per-question countdown and an optional three-mistake limit with hearts end or lock parts of the
 * flow. At the end it shows the results, can start a rerun of the wrong questions only, and exits
 * through an interstitial ad. State survives recreation through the view model, a bundle of
 * scalars written in onSaveInstanceState, and JSON copies of the lists written in onPause.
 */
package fenritra.testmaker.ui.test

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.animation.doOnEnd
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

import java.io.File
import java.util.Collections

import fenritra.testmaker.BannerManager
import fenritra.testmaker.LocaleConfigurationUtil
import fenritra.testmaker.QuestionStorageHelper
import fenritra.testmaker.R
import fenritra.testmaker.attachYandexBanner
import fenritra.testmaker.database.AppDataBase
import fenritra.testmaker.database.AppExecuter
import fenritra.testmaker.database.Question
import fenritra.testmaker.utils.Answer
import fenritra.testmaker.utils.NumberOfQuestions
import fenritra.testmaker.utils.PickerAdapter
import fenritra.testmaker.utils.SnappingLinearLayoutManager
import fenritra.testmaker.utils.TimerTextView

/**
 * Start order matters: onCreate sets the layout, calls init to read intent extras and bind views,
 * then either restores a saved session or starts LoadListOfQuestions, and only after that attaches
 * the button listeners.
 */
class TestActivity : AppCompatActivity() {

    private var myDb: AppDataBase? = null
    /**
     * Id of the test whose questions are read and whose result row is updated; it is also kept in
     * the bundle under "idtest".
     */
    private var test_id: Int = 0
    /**
     * A value of 1 shuffles the question order on load and on every restart; 1 is also the default
     * when the intent has no such extra.
     */
    private var mixed_questions_intent: Int = 0
    /**
     * A value of 1 shuffles each question's options after the right-answer texts are fixed, so
     * grading is unaffected by the new order.
     */
    private var mixed_answers_intent: Int = 0
    /**
     * A value of 2 shows three hearts and ends the test at the third wrong answer; a value of 1
     * hides the hearts and allows the mistakes-only prompt.
     */
    private var attempts: Int = 1
    /**
     * Seconds allowed per question; the value 9999 turns the countdown off and is tested
     * throughout to choose between timed and free navigation.
     */
    private var timer_intent: Int = 0
    /**
     * Loaded from the "settings" preferences in onCreate and written back in onPause; while true,
     * each graded answer starts the auto-advance bar.
     */
    private var isAutoMode: Boolean = true


    private var tvQuestion: TextView? = null
    private var image_for_question: ImageView? = null
    private var rb1: RadioButton? = null
    private var rb2: RadioButton? = null
    private var rb3: RadioButton? = null
    private var rb4: RadioButton? = null
    private var rb5: RadioButton? = null
    private var rb6: RadioButton? = null
    private var rb7: RadioButton? = null
    private var check_rb1: CheckBox? = null
    private var check_rb2: CheckBox? = null
    private var check_rb3: CheckBox? = null
    private var check_rb4: CheckBox? = null
    private var check_rb5: CheckBox? = null
    private var check_rb6: CheckBox? = null
    private var check_rb7: CheckBox? = null
    private var only_confirm_button: Button? = null
    private var textInputEditText: TextInputEditText? = null
    private var textInputLayout: TextInputLayout? = null
    private var rbGroup: RadioGroup? = null
    private var check_group: LinearLayout? = null
    private var button_next: Button? = null
    private var button_prev: Button? = null
    private var layout_button_confirm_next: LinearLayout? = null
    /**
     * Recreated by every SettingPickerAdapter call and always bound to
     * viewModel.numberOfQuestions, so the list must be filled before the adapter is built.
     */
    private var adapter: PickerAdapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Assigned in SettingPickerAdapter before any use; every later read sits behind a timer_intent
     * != 9999 check.
     */
    private lateinit var timerText: TimerTextView
    private var automaticSwitch: MaterialSwitch? = null
    private var automaticProgressbar: ProgressBar? = null
    /**
     * The auto-advance animator that is running, if any; cancelling it runs its cancel callback,
     * which sets isPause so the end callback does not move on.
     */
    private var autoAnimator: ObjectAnimator? = null

    private var result_layout: FrameLayout? = null

    private var buttonfinish: Button? = null
    private var buttonrestart: Button? = null
    private var constraintLayout: ConstraintLayout? = null
    private var tv_correct: TextView? = null
    private var tv_wrong: TextView? = null
    private var tv_percent: TextView? = null
    private var mistakesPrompt: LinearLayout? = null
    private var btnMistakesYes: View? = null
    private var btnMistakesNo: View? = null
    private var explLayout: ConstraintLayout? = null
    private var explTextView: TextView? = null

    private var progressBar: ProgressBar? = null
    /**
     * Read from the "ad" preferences at start and saved, incremented by one, on each finishTest.
     */
    private var numberWhenToShowInterstitial = 0
    /**
     * The stored rating counter plus one; finishTest saves it back, and the values 3 and 6 make
     * the screen close without an ad.
     */
    private var number = 1

    private lateinit var myToast: Toast
    private val viewModel: TestViewModel by viewModels()



    private var yandexInterstitialAd: InterstitialAd? = null
    private var interstitialAdLoader: InterstitialAdLoader? = null

    private var isError = false
    /**
     * True once the shown question has been graded or shown solved; while true, questionCounter
     * already points one past that question.
     */
    private var answered: Boolean = false
    /**
     * Keeps ShowSolution from opening the results panel a second time in the same run;
     * ShowResult(false) clears it again.
     */
    private var alreadyShown: Boolean = false
    private var adContainerView: FrameLayout? = null
    /**
     * Set at the third mistake; while true CheckAnswer does nothing, and it is cleared only by the
     * restart dialog and the mistakes-only run.
     */
    private var testDisabled = false

    private var isClickable = true //needed for clicks to adapter
    /**
     * When true no ad is loaded or attached, and finishTest closes the screen directly.
     */
    private var isAdPurchased: Boolean = false
    private var isRussian: Boolean = false

    // Список исходных вопросов - для Restart. It is kept in the view model, so a recreated screen
    // still has the full set during a mistakes-only run.
    private var originalQuestionList: MutableList<Question>
        get() = viewModel.originalQuestionList
        set(value) { viewModel.originalQuestionList = value }

    // Флаг того, что сейчас "прогон над ошибками"
    private var isMistakesMode = false


    /**
     * Raw rows as read from the database; they serve only as the source for
     * viewModel.clonedQuestionList.
     */
    private lateinit var questionList: List<Question> //list of questions from db
    private var currentQuestion: Question? = null
    /**
     * Index into the three view-model lists. After a question is answered it is incremented, so it
     * equals the answered index plus one and can reach questionCountTotal after the last question.
     */
    private var questionCounter = 0
    /**
     * Size of the current run's list; it stays 0 until loading finishes, and onCreate uses that 0
     * to tell that a saved state holds nothing to restore.
     */
    private var questionCountTotal = 0
    private var currentAnswer: Answer? = null
    /**
     * 1 means radio buttons, 2 check boxes, 3 a text field; it is refreshed from currentAnswer
     * before grading, and the confirm button reads it.
     */
    private var questionType = 1

    /**
     * Counts correct answers in this run; ShowResult derives the wrong count as questionCountTotal
     * - score.
     */
    private var score = 0
    /**
     * Counted only when attempts is 2; it drives the hearts and ends the test at 3.
     */
    private var mistakeCount = 0
    /**
     * When this reaches questionCountTotal, ShowSolution opens the results and the auto-advance
     * controls are hidden.
     */
    private var count_of_answered_questions = 0

    /**
     * Time of the last back press, used by onBackPressed for its two-second double-press window.
     */
    private var backPressedTime = 0L

    /**
     * Must run after setContentView, since it binds views by id. It reads the intent extras with
     * their defaults and builds textWatcher before SettingPickerAdapter can attach it.
     */
    private fun init() {
        myDb = AppDataBase.getInstance(applicationContext)
        test_id = intent.getIntExtra("idtest", 0)
        mixed_questions_intent = intent.getIntExtra("is_shuffle_questions", 1)
        mixed_answers_intent = intent.getIntExtra("is_shuffle_answers", 1)
        attempts = intent.getIntExtra("attempts", 1)
        // Without the extra the timer defaults to 9999, the no-timer value; initialTimerValue
        // keeps the start value because the mistakes-only run overwrites timer_intent.
        timer_intent = intent.getIntExtra("timer", 9999)
        initialTimerValue = timer_intent


        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // When the countdown reaches "00:00", whatever is selected is graded. With nothing
                // selected the submitted set is empty and never equals the right set, so the
                // question counts as wrong.
                if (s?.toString() == "00:00") {
                    Log.d("asd", "timerText.doOnTextChanged, questionCounter = $questionCounter")
                    CheckAnswer()
                }
            }

            override fun afterTextChanged(s: Editable?) {}

        }

        recyclerView = findViewById(R.id.RecyclerPicker)

        tvQuestion = findViewById(R.id.text_view_question)
        explLayout = findViewById(R.id.expl_constraint)
        explTextView = findViewById(R.id.expl_text)

        textInputEditText = findViewById(R.id.editTextText)
        textInputLayout = findViewById(R.id.textInputLayout)

        rb1 = findViewById(R.id.radio_button1)
        rb2 = findViewById(R.id.radio_button2)
        rb3 = findViewById(R.id.radio_button3)
        rb4 = findViewById(R.id.radio_button4)
        rb5 = findViewById(R.id.radio_button5)
        rb6 = findViewById(R.id.radio_button6)
        rb7 = findViewById(R.id.radio_button7)

        check_rb1 = findViewById(R.id.checkBox_button1)
        check_rb2 = findViewById(R.id.checkBox_button2)
        check_rb3 = findViewById(R.id.checkBox_button3)
        check_rb4 = findViewById(R.id.checkBox_button4)
        check_rb5 = findViewById(R.id.checkBox_button5)
        check_rb6 = findViewById(R.id.checkBox_button6)
        check_rb7 = findViewById(R.id.checkBox_button7)

        button_next = findViewById(R.id.animatedMaterialButtonNext)
        button_prev = findViewById(R.id.animatedMaterialButtonPrev)
        layout_button_confirm_next = findViewById(R.id.layout_button_confirm_next)
        automaticProgressbar = findViewById(R.id.automatic_progressbar)
        automaticSwitch = findViewById(R.id.automatic_switch)

        rbGroup = findViewById(R.id.radio_group)
        check_group = findViewById(R.id.check_group)
        progressBar = findViewById(R.id.progressBar)
        buttonfinish = findViewById(R.id.finishbutton)
        val tvTitleTest = findViewById<TextView>(R.id.tv_title_test)
        tvTitleTest.text =intent.getStringExtra("test_title")
        buttonrestart = findViewById(R.id.resetbutton)
        result_layout = findViewById(R.id.result_layout)
        constraintLayout = findViewById(R.id.constraintLayout)
        tv_correct = findViewById(R.id.tv_correct)
        tv_wrong = findViewById(R.id.tv_wrong)
        tv_percent = findViewById(R.id.tv_percent)
        mistakesPrompt = findViewById(R.id.mistakes_prompt)
        btnMistakesYes = findViewById(R.id.btn_mistakes_yes)
        btnMistakesNo = findViewById(R.id.btn_mistakes_no)

        // The prompt starts hidden; "yes" starts the mistakes-only run and "no" only hides it.
        mistakesPrompt?.visibility = View.GONE
        btnMistakesYes?.setOnClickListener {
            startMistakesMiniRun()
        }
        btnMistakesNo?.setOnClickListener {
            mistakesPrompt?.visibility = View.GONE
        }


    }


    /**
     * The database read runs on the disk executor. The lists are built, and all view work done,
     * including the first question, on the main executor once the read is done.
     */
    private fun LoadListOfQuestions() {
        Log.d("asd", "LoadListOfQuestions, questionCounter = $questionCounter")
        AppExecuter.getInstance().discIO.execute {
            // Only this read runs on the disk executor; everything that touches views or the view
            // model is queued to the main executor below.
            questionList = myDb!!.questionDAO().getQuestionsFromTest(test_id)
            // The lists are built and handed to the view model on the main thread, so saving or
            // restoring state there never sees them half built.
            AppExecuter.getInstance().mainIO.execute {

                viewModel.clonedQuestionList = questionList.toMutableList()
                // The total is taken before shuffling; shuffling does not change the size.
                questionCountTotal = viewModel.clonedQuestionList.size
                if (mixed_questions_intent == 1)
                    Collections.shuffle(viewModel.clonedQuestionList)

                // The first ordering is kept only when no original list exists yet, so a reload
                // within the same view model keeps the set that the restart dialog restores.
                if (originalQuestionList.isEmpty()) {
                    originalQuestionList = viewModel.clonedQuestionList.toMutableList()
                }
                // определяем, что это не "мини-прогон по ошибкам"
                isMistakesMode = false

                viewModel.answersList = ArrayList()
                // Здесь дальнейшая обработка вопросов
                for (question in viewModel.clonedQuestionList) {
                    val rightText = question.rightanswer.toString()

                    // The first digit of rightanswer picks the type: 9023 gives check boxes, 8
                    // gives a text answer, and any other value such as 2 gives radio buttons.
                    questionType = when {
                        rightText.startsWith("9") -> 2 // checkbox
                        rightText.startsWith("8") -> 3 // text
                        else -> 1 // radiobutton
                    }

                    val allAnswers = mutableListOf(
                        question.answer1, question.answer2, question.answer3,
                        question.answer4, question.answer5, question.answer6, question.answer7
                    )


                    // 2. Извлекаем правильные индексы
                    val correctIndices = when (questionType) {
                        // For radio buttons the number itself is the option index, so 2 selects
                        // answer3. For check boxes every digit after the leading 9 is an index, so
                        // 9024 selects answer1, answer3 and answer5. Text questions take answer1
                        // as the accepted text.
                        1 -> listOf(question.rightanswer) // questionType == 1
                        2 -> question.rightanswer.toString().drop(1).map { it.digitToInt() } // questionType == 2
                        else -> listOf(0)
                    }

                    // 3. Собираем правильные ответы по индексам
                    val correctAnswersList = correctIndices.mapNotNull { allAnswers.getOrNull(it) }

                    // 4. Создаём объект Answer
                    val answer = Answer(
                        allAnswers,
                        correctAnswersList.joinToString("|^|"),
                        this.questionType
                    )
                    viewModel.answersList.add(answer)
                }



                // «Перемешать ответы» — работает для любого типа вопроса
                if (mixed_answers_intent == 1) {
                    // Only each Answer's option list is reordered; the right-answer string is left
                    // as it is, and for text questions the shuffled options are never displayed.
                    for (answer in viewModel.answersList) {
                        answer.listOfAnswers?.let { Collections.shuffle(it) }
                    }
                }
                val testAnswer = viewModel.answersList.getOrNull(0)
                if (testAnswer != null) {
                    Log.d("dqwe", testAnswer.rightanswer)
                }

                //filling numberOfQuestions
                viewModel.numberOfQuestions.clear()
                // Picker labels run from "1" to n; for an empty test the range is empty and the
                // picker stays blank.
                for (i in 1..viewModel.clonedQuestionList.size) {
                    val pickerItem = NumberOfQuestions(i.toString())
                    viewModel.numberOfQuestions.add(pickerItem)

                }
                // Preload the images all at once before changing the question when time allows
                preloadAllImages(this,viewModel.clonedQuestionList)
            
                // The adapter has to exist before ShowNextQuestion, which notifies it; the
                // navigation buttons are enabled only once the lists are ready.
                SettingPickerAdapter()
                ShowNextQuestion(questionCounter)
                button_next!!.isEnabled = true
                button_prev!!.isEnabled = true
                progressBar!!.visibility = View.INVISIBLE
            }
        }
    }


    /**
     * Starts the run again from viewModel.clonedQuestionList, which the restart dialog first
     * resets to the original set. It clears the hearts, counters, timer and answered flags,
     * reshuffles, and rebuilds the answers and picker lists the same way as the first load.
     */
    private fun RestartTest() {
        Log.d("asd", "RestartTest, questionCounter = $questionCounter")

        mistakeCount = 0
         val heart1=findViewById<ImageView>(R.id.heart_full_1)
         val heart2=findViewById<ImageView>(R.id.heart_full_2)
         val heart3=findViewById<ImageView>(R.id.heart_full_3)
        resetHeartFull(heart1)
        resetHeartFull(heart2)
        resetHeartFull(heart3)
        automaticSwitch?.visibility = View.VISIBLE
        automaticProgressbar?.visibility = View.VISIBLE
        isPause = false
        timer_intent = initialTimerValue


        // A zero end time makes SettingPickerAdapter start a fresh countdown instead of reusing
        // the old one.
        viewModel.timerEndTime = 0L
        button_next!!.visibility = View.VISIBLE
        button_prev!!.visibility = View.INVISIBLE

        //all questions unanswered
        score = 0
        questionCounter = 0
        count_of_answered_questions = 0
        questionCountTotal = viewModel.clonedQuestionList.size
        for (question in viewModel.clonedQuestionList) {
            // toMutableList copies the list but not the Question objects, so clearing the flags
            // here also clears them in originalQuestionList.
            question.isAnswered = false
        }
        if (mixed_questions_intent == 1)
            Collections.shuffle(viewModel.clonedQuestionList)
        viewModel.answersList = ArrayList()
        // Здесь дальнейшая обработка вопросов
        for (question in viewModel.clonedQuestionList) {
            val rightText = question.rightanswer.toString()

            questionType = when {
                rightText.startsWith("9") -> 2 // checkbox
                rightText.startsWith("8") -> 3 // text
                else -> 1 // radiobutton
            }

            val allAnswers = mutableListOf(
                question.answer1, question.answer2, question.answer3,
                question.answer4, question.answer5, question.answer6, question.answer7
            )


            // 2. Извлекаем правильные индексы
            val correctIndices = when (questionType) {
                1 -> listOf(question.rightanswer) // questionType == 1
                2 -> question.rightanswer.toString().drop(1).map { it.digitToInt() } // questionType == 2
                else -> listOf(0)
            }

            // 3. Собираем правильные ответы по индексам
            val correctAnswersList = correctIndices.mapNotNull { allAnswers.getOrNull(it) }

            // 4. Создаём объект Answer
            val answer = Answer(
                allAnswers,
                correctAnswersList.joinToString("|^|"),
                this.questionType
            )
            viewModel.answersList.add(answer)
        }



        // «Перемешать ответы» — работает для любого типа вопроса
        if (mixed_answers_intent == 1) {
            for (answer in viewModel.answersList) {
                answer.listOfAnswers?.let { Collections.shuffle(it) }
            }
        }
        val testanswer = viewModel.answersList.getOrNull(0)
        if (testanswer != null) {
            Log.d("dqwe", testanswer.rightanswer)
        }

        //filling numberOfQuestions
        viewModel.numberOfQuestions.clear()
        for (i in 1..viewModel.clonedQuestionList.size) {
            val pickerItem = NumberOfQuestions(i.toString())
            viewModel.numberOfQuestions.add(pickerItem)
        }

        answered = false
        // The old adapter is told to redraw before SettingPickerAdapter replaces it with one built
        // on the refilled picker list.
        adapter!!.notifyDataSetChanged()

        SettingPickerAdapter()
        ShowNextQuestion(questionCounter)

        // Called last so the results panel is hidden and the button row is anchored below the
        // explanation panel again.
        ShowResult(false)
    }

    /**
     * Builds the horizontal picker and its click handling, starts or resumes the countdown when
     * one is set, and shows or hides the hearts. It runs after every rebuild of the lists and on
     * restore.
     */
    private fun SettingPickerAdapter() {
        Log.d("asd", "SettingPickerAdapter, questionCounter = $questionCounter")

        val clickListener = PickerAdapter.AdapterOnItemClicked { position ->
            if (isClickable) {
                questionCounter = position
                if (position == (questionCountTotal - 1))
                    button_next!!.visibility = View.INVISIBLE
                else button_next!!.visibility = View.VISIBLE
                if (questionCounter == 0)
                    button_prev!!.visibility = View.INVISIBLE
                if (questionCounter != 0)
                    button_prev!!.visibility = View.VISIBLE
                // The list scrolls to the item before the chosen one: choosing 5 scrolls to 4, and
                // choosing 0 scrolls to 0.
                if (position == 0)
                    recyclerView!!.smoothScrollToPosition(position)
                else {
                    recyclerView!!.smoothScrollToPosition(position - 1)
                }

                // questionCounter is set first, because ShowNextQuestion highlights the picker
                // item at questionCounter and shows the content at position.
                ShowNextQuestion(position)

            }
        }
        adapter = PickerAdapter(viewModel.numberOfQuestions, clickListener)
        val linearLayoutManager = SnappingLinearLayoutManager(
            this@TestActivity, LinearLayoutManager.HORIZONTAL, false
        )
        recyclerView!!.layoutManager = linearLayoutManager
        recyclerView!!.setHasFixedSize(true)
        recyclerView!!.itemAnimator = null
        recyclerView!!.adapter = adapter

        // With a timer the picker is locked; the countdown starts only while the current question
        // is unanswered.
        if (timer_intent != 9999) {
            isClickable = false
            timerText = findViewById(R.id.timerText)
            if (!answered) {
                // An end time still in the future is kept, so after a configuration change the
                // countdown continues where it was; a zero or past one starts a new countdown.
                if (viewModel.timerEndTime == 0L ||
                    viewModel.timerEndTime <= System.currentTimeMillis()
                ) {
                    // For timer_intent = 30 the end time is now + 31 000 ms.
                    viewModel.timerEndTime =
                        System.currentTimeMillis() + ((timer_intent + 1) * 1000)
                }
                timerText.setEndTime(viewModel.timerEndTime)
                timerText.visibility = View.VISIBLE
                button_next!!.visibility = View.INVISIBLE
                button_prev!!.visibility = View.INVISIBLE

            }
            timerText.removeTextChangedListener(textWatcher)//avoid adding second listener first one must be removed
            timerText.addTextChangedListener(textWatcher)
        }

        // With lives on, the heart row is shown; the countdown text is looked up here as well so
        // it can be hidden when no timer is set.
        if (attempts == 2) {
            val linearHeart = findViewById<LinearLayout>(R.id.linear_heart)
            linearHeart.visibility = View.VISIBLE

            timerText = findViewById(R.id.timerText)

            if (timer_intent == 9999) {
                timerText.visibility = View.INVISIBLE
            }

        } else if (attempts == 1) {
            val linearHeart = findViewById<LinearLayout>(R.id.linear_heart)
            linearHeart.visibility = View.INVISIBLE
        }
    }


    private lateinit var textWatcher: TextWatcher


    /**
     * Draws the question at positionOfQuestion: navigation buttons, cleared selections and
     * colours, picker highlight, text, image, which input is shown, and option labels. If the
     * question was already answered it moves the counter past it and shows its solution. Callers
     * pass questionCounter, so the highlight and the content match.
     */
    private fun ShowNextQuestion(positionOfQuestion: Int) {
        // && binds tighter than ||, so this reads as (timer on and all answered) or (timer on and
        // three mistakes); in either case the timed test switches to free navigation.
        if (count_of_answered_questions == questionCountTotal && timer_intent != 9999 ||
            timer_intent != 9999 &&
            mistakeCount == 3
        ) {
            if (questionCounter == 0) button_prev!!.visibility = View.INVISIBLE
            else button_prev!!.visibility = View.VISIBLE
            if (questionCounter == questionCountTotal - 1) button_next!!.visibility =
                View.INVISIBLE
            else button_next!!.visibility = View.VISIBLE

        }
        // Without a timer, "previous" is hidden on the first question and "next" on the last; for
        // 5 questions that is at index 0 and at index 4.
        if (timer_intent == 9999) {

            if (questionCounter == 0) button_prev!!.visibility = View.INVISIBLE
            else button_prev!!.visibility = View.VISIBLE
            if (questionCounter == questionCountTotal - 1) button_next!!.visibility =
                View.INVISIBLE
            else button_next!!.visibility = View.VISIBLE

        }

        Log.d("asd", "ShowNextQuestion, questionCounter = $questionCounter")

        // Reset here; ShowSolution sets it back to true when the question turns out to be answered
        // already.
        answered = false //новый вопрос - пока не отвечен

        explLayout?.visibility = View.GONE

        // Clears the green and red backgrounds left from the previous question's solution.
        rb1!!.setBackgroundResource(R.drawable.custom_divider)
        rb2!!.setBackgroundResource(R.drawable.custom_divider)
        rb3!!.setBackgroundResource(R.drawable.custom_divider)
        rb4!!.setBackgroundResource(R.drawable.custom_divider)
        rb5!!.setBackgroundResource(R.drawable.custom_divider)
        rb6!!.setBackgroundResource(R.drawable.custom_divider)
        rb7!!.setBackgroundResource(R.drawable.custom_divider)

         check_rb1!!.setBackgroundResource(R.drawable.custom_divider)
         check_rb2!!.setBackgroundResource(R.drawable.custom_divider)
         check_rb3!!.setBackgroundResource(R.drawable.custom_divider)
         check_rb4!!.setBackgroundResource(R.drawable.custom_divider)
         check_rb5!!.setBackgroundResource(R.drawable.custom_divider)
         check_rb6!!.setBackgroundResource(R.drawable.custom_divider)
         check_rb7!!.setBackgroundResource(R.drawable.custom_divider)

         check_rb1!!.isChecked=false
         check_rb2!!.isChecked=false
         check_rb3!!.isChecked=false
         check_rb4!!.isChecked=false
         check_rb5!!.isChecked=false
         check_rb6!!.isChecked=false
         check_rb7!!.isChecked=false

        // The listener is detached while clearCheck runs and then attached again; it grades only
        // when a button is checked and the question is not yet answered.
        if(rbGroup!!.checkedRadioButtonId!=-1) {
            rbGroup!!.setOnCheckedChangeListener(null)
            rbGroup!!.clearCheck()

            rbGroup!!.setOnCheckedChangeListener{rGroup, _ ->
                val selectedId = rGroup.checkedRadioButtonId
                if (selectedId != -1 && !answered) {
                    CheckAnswer()
                }
            }
            Log.d("zxc",rbGroup!!.checkedRadioButtonId.toString())
        }

        // снять отметку со всех элементов пикера и отметить текущий
        if (questionCounter + 1 <= questionCountTotal) {
            //  reset all other checked marks
            var index = 0
            // Only items that were highlighted are redrawn, so switching questions costs two
            // notifications, not a full refresh.
            for (numberofquestion in viewModel.numberOfQuestions) {
                if (numberofquestion.isSelected) {
                    numberofquestion.isSelected = false
                    viewModel.numberOfQuestions[index] = numberofquestion
                    adapter!!.notifyItemChanged(index)
                }
                index++
            }
           viewModel.numberOfQuestions[questionCounter].isSelected = true
            adapter!!.notifyItemChanged(questionCounter)

            // make new text
            currentQuestion = viewModel.clonedQuestionList[positionOfQuestion]
            currentAnswer = viewModel.answersList[positionOfQuestion]

            tvQuestion!!.text = viewModel.clonedQuestionList[positionOfQuestion].question

            updateImageForQuestionView(
                viewModel.clonedQuestionList[positionOfQuestion].localImageUri,
                viewModel.clonedQuestionList[positionOfQuestion].remoteImageUrl
            )

            // The type comes from the stored Answer and falls back to radio buttons when there is
            // none.
            questionType = currentAnswer?.questionType ?: 1
            when (questionType) {
                1 -> {
                    // txt is hidden
                    textInputLayout?.visibility = View.GONE
                    // radio enabled
                    rb1!!.visibility = View.VISIBLE
                    rb2!!.visibility = View.VISIBLE
                    rb3!!.visibility = View.VISIBLE
                    rb4!!.visibility = View.VISIBLE
                    rb5!!.visibility = View.VISIBLE
                    rb6!!.visibility = View.VISIBLE
                    rb7!!.visibility = View.VISIBLE
                    rbGroup?.visibility = View.VISIBLE
                    check_group?.visibility = View.GONE

                    // Radio questions are graded as soon as an option is picked, so they have no
                    // confirm button.
                    only_confirm_button?.visibility = View.GONE
                }

                2 -> {
                    // Txt hidden
                    textInputLayout?.visibility = View.GONE
                    // checkbox enabled
                    check_rb1!!.visibility = View.VISIBLE
                    check_rb2!!.visibility = View.VISIBLE
                    check_rb3!!.visibility = View.VISIBLE
                    check_rb4!!.visibility = View.VISIBLE
                    check_rb5!!.visibility = View.VISIBLE
                    check_rb6!!.visibility = View.VISIBLE
                    check_rb7!!.visibility = View.VISIBLE
                    rbGroup?.visibility = View.GONE
                    check_group?.visibility = View.VISIBLE

                    // The confirm button appears only while a check-box or text question is still
                    // unanswered.
                    if (currentQuestion?.isAnswered==true) {
                        only_confirm_button?.visibility = View.GONE
                    } else {
                        only_confirm_button?.visibility = View.VISIBLE
                    }


                }

                3 -> {
                    // TextInputLayout visibility
                    textInputLayout?.visibility = View.VISIBLE
                    // The field is emptied on every visit; for an answered question ShowSolution
                    // fills it with the expected answer.
                    textInputEditText!!.setText("")
                    rbGroup?.visibility = View.GONE
                    check_group?.visibility = View.INVISIBLE
                    check_rb1!!.visibility = View.INVISIBLE
                    check_rb2!!.visibility = View.GONE
                    check_rb3!!.visibility = View.GONE
                    check_rb4!!.visibility = View.GONE
                    check_rb5!!.visibility = View.GONE
                    check_rb6!!.visibility = View.GONE
                    check_rb7!!.visibility = View.GONE



                    if (currentQuestion?.isAnswered==true) {
                        only_confirm_button?.visibility = View.GONE
                    } else {
                        only_confirm_button?.visibility = View.VISIBLE
                    }
                }

            }

            when (questionType) {
                1 -> {

                    // Exactly seven options are expected, in slots 0 to 6; an empty text hides its
                    // button, so answer5 to answer7 set to "" leaves four buttons.
                    val allAnswers = viewModel.answersList[positionOfQuestion].listOfAnswers
                    val a1 = allAnswers[0]
                    val a2 = allAnswers[1]
                    val a3 = allAnswers[2]
                    val a4 = allAnswers[3]
                    val a5 = allAnswers[4]
                    val a6 = allAnswers[5]
                    val a7 = allAnswers[6]


                    rb1!!.text = a1
                    rb2!!.text = a2
                    rb3!!.text = a3
                    rb4!!.text = a4
                    rb5!!.text = a5
                    rb6!!.text = a6
                    rb7!!.text = a7

                    if (a1 == "") rb1!!.visibility = View.GONE
                    if (a2 == "") rb2!!.visibility = View.GONE
                    if (a3 == "") rb3!!.visibility = View.GONE
                    if (a4 == "") rb4!!.visibility = View.GONE
                    if (a5 == "") rb5!!.visibility = View.GONE
                    if (a6 == "") rb6!!.visibility = View.GONE
                    if (a7 == "") rb7!!.visibility = View.GONE
                }

                2 -> {

                    val allAnswers = viewModel.answersList[positionOfQuestion].listOfAnswers
                    val a1 = allAnswers[0]
                    val a2 = allAnswers[1]
                    val a3 = allAnswers[2]
                    val a4 = allAnswers[3]
                    val a5 = allAnswers[4]
                    val a6 = allAnswers[5]
                    val a7 = allAnswers[6]


                    check_rb1!!.text = a1
                    check_rb2!!.text = a2
                    check_rb3!!.text = a3
                    check_rb4!!.text = a4
                    check_rb5!!.text = a5
                    check_rb6!!.text = a6
                    check_rb7!!.text = a7

                    if (a1 == "") check_rb1!!.visibility = View.GONE
                    if (a2 == "") check_rb2!!.visibility = View.GONE
                    if (a3 == "") check_rb3!!.visibility = View.GONE
                    if (a4 == "") check_rb4!!.visibility = View.GONE
                    if (a5 == "") check_rb5!!.visibility = View.GONE
                    if (a6 == "") check_rb6!!.visibility = View.GONE
                    if (a7 == "") check_rb7!!.visibility = View.GONE
                }

            }
        }// end of questionCounter+1<=QuestionCountTotal
        

        // For an answered question the counter moves one past it, and ShowSolution, which reads
        // index questionCounter - 1, recolours it: at counter 2 the counter becomes 3 and the
        // solution for index 2 is shown.
        if (currentQuestion?.isAnswered == true) {
            questionCounter++
            ShowSolution()
        }
        Log.d("asd", "ShowSolution, questionCounter = $questionCounter, positionOfQuestion = $positionOfQuestion")
    }
    
    /**
     * The same drawing as ShowNextQuestion, used after the activity is recreated. It leaves
     * answered as restored, so an answered question keeps that flag until ShowSolution runs.
     */
    private fun ShowNextQuestion_saveState(positionOfQuestion: Int) {

        if (count_of_answered_questions == questionCountTotal && timer_intent != 9999 ||
            timer_intent != 9999 && mistakeCount == 3
        ) {
            if (questionCounter == 0) button_prev!!.visibility = View.INVISIBLE
            else button_prev!!.visibility = View.VISIBLE
            if (questionCounter == questionCountTotal - 1) button_next!!.visibility =
                View.INVISIBLE
            else button_next!!.visibility = View.VISIBLE

        }
        if (timer_intent == 9999) {

            if (questionCounter == 0) button_prev!!.visibility = View.INVISIBLE
            else button_prev!!.visibility = View.VISIBLE
            if (questionCounter == questionCountTotal - 1) button_next!!.visibility =
                View.INVISIBLE
            else button_next!!.visibility = View.VISIBLE

        }

        Log.d("asd", "ShowNextQuestion, questionCounter = $questionCounter")

        Log.d("DEBUG", "clonedQuestionList size = ${viewModel.clonedQuestionList.size}")
        Log.d("DEBUG", "numberOfQuestions size = ${viewModel.numberOfQuestions.size}")
        Log.d("DEBUG", "answersList size = ${viewModel.answersList.size}")

        explLayout?.visibility = View.GONE

        rb1!!.setBackgroundResource(R.drawable.custom_divider)
        rb2!!.setBackgroundResource(R.drawable.custom_divider)
        rb3!!.setBackgroundResource(R.drawable.custom_divider)
        rb4!!.setBackgroundResource(R.drawable.custom_divider)
        rb5!!.setBackgroundResource(R.drawable.custom_divider)
        rb6!!.setBackgroundResource(R.drawable.custom_divider)
        rb7!!.setBackgroundResource(R.drawable.custom_divider)

        check_rb1!!.setBackgroundResource(R.drawable.custom_divider)
        check_rb2!!.setBackgroundResource(R.drawable.custom_divider)
        check_rb3!!.setBackgroundResource(R.drawable.custom_divider)
        check_rb4!!.setBackgroundResource(R.drawable.custom_divider)
        check_rb5!!.setBackgroundResource(R.drawable.custom_divider)
        check_rb6!!.setBackgroundResource(R.drawable.custom_divider)
        check_rb7!!.setBackgroundResource(R.drawable.custom_divider)

        check_rb1!!.isChecked=false
        check_rb2!!.isChecked=false
        check_rb3!!.isChecked=false
        check_rb4!!.isChecked=false
        check_rb5!!.isChecked=false
        check_rb6!!.isChecked=false
        check_rb7!!.isChecked=false

        if(rbGroup!!.checkedRadioButtonId!=-1) {
            rbGroup!!.setOnCheckedChangeListener(null)
            rbGroup!!.clearCheck()

            rbGroup!!.setOnCheckedChangeListener{rGroup, _ ->
                val selectedId = rGroup.checkedRadioButtonId
                if (selectedId != -1 && !answered) {
                    CheckAnswer()
                }
            }
            Log.d("zxc",rbGroup!!.checkedRadioButtonId.toString())
        }

        // снять отметку со всех элементов пикера и отметить текущий
        if (questionCounter + 1 <= questionCountTotal) {
            //  reset all other checked marks
            var index = 0
            for (numberofquestion in viewModel.numberOfQuestions) {
                if (numberofquestion.isSelected) {
                    numberofquestion.isSelected = false
                    viewModel.numberOfQuestions[index] = numberofquestion
                    adapter!!.notifyItemChanged(index)
                }
                index++
            }
            viewModel.numberOfQuestions[questionCounter].isSelected = true
            adapter!!.notifyItemChanged(questionCounter)

            // make new text
            currentQuestion = viewModel.clonedQuestionList[positionOfQuestion]
            currentAnswer = viewModel.answersList[positionOfQuestion]

            tvQuestion!!.text = viewModel.clonedQuestionList[positionOfQuestion].question

            updateImageForQuestionView(
                viewModel.clonedQuestionList[positionOfQuestion].localImageUri,
                viewModel.clonedQuestionList[positionOfQuestion].remoteImageUrl
            )

            questionType = currentAnswer?.questionType ?: 1
            when (questionType) {
                1 -> {
                    // txt is hidden
                    textInputLayout?.visibility = View.GONE
                    // radio enabled
                    rb1!!.visibility = View.VISIBLE
                    rb2!!.visibility = View.VISIBLE
                    rb3!!.visibility = View.VISIBLE
                    rb4!!.visibility = View.VISIBLE
                    rb5!!.visibility = View.VISIBLE
                    rb6!!.visibility = View.VISIBLE
                    rb7!!.visibility = View.VISIBLE
                    rbGroup?.visibility = View.VISIBLE
                    check_group?.visibility = View.GONE

                    only_confirm_button?.visibility = View.GONE
                }

                2 -> {
                    // Txt hidden
                    textInputLayout?.visibility = View.GONE
                    // checkbox enabled
                    check_rb1!!.visibility = View.VISIBLE
                    check_rb2!!.visibility = View.VISIBLE
                    check_rb3!!.visibility = View.VISIBLE
                    check_rb4!!.visibility = View.VISIBLE
                    check_rb5!!.visibility = View.VISIBLE
                    check_rb6!!.visibility = View.VISIBLE
                    check_rb7!!.visibility = View.VISIBLE
                    rbGroup?.visibility = View.GONE
                    check_group?.visibility = View.VISIBLE

                    if (currentQuestion?.isAnswered==true) {
                        only_confirm_button?.visibility = View.GONE
                    } else {
                        only_confirm_button?.visibility = View.VISIBLE
                    }


                }

                3 -> {
                    // TextInputLayout visibility
                    textInputLayout?.visibility = View.VISIBLE
                    textInputEditText!!.setText("")
                    rbGroup?.visibility = View.GONE
                    check_group?.visibility = View.INVISIBLE
                    check_rb1!!.visibility = View.INVISIBLE
                    check_rb2!!.visibility = View.GONE
                    check_rb3!!.visibility = View.GONE
                    check_rb4!!.visibility = View.GONE
                    check_rb5!!.visibility = View.GONE
                    check_rb6!!.visibility = View.GONE
                    check_rb7!!.visibility = View.GONE



                    if (currentQuestion?.isAnswered==true) {
                        only_confirm_button?.visibility = View.GONE
                    } else {
                        only_confirm_button?.visibility = View.VISIBLE
                    }

                }

            }

            when (questionType) {
                1 -> {

                    val allAnswers = viewModel.answersList[positionOfQuestion].listOfAnswers
                    val a1 = allAnswers[0]
                    val a2 = allAnswers[1]
                    val a3 = allAnswers[2]
                    val a4 = allAnswers[3]
                    val a5 = allAnswers[4]
                    val a6 = allAnswers[5]
                    val a7 = allAnswers[6]


                    rb1!!.text = a1
                    rb2!!.text = a2
                    rb3!!.text = a3
                    rb4!!.text = a4
                    rb5!!.text = a5
                    rb6!!.text = a6
                    rb7!!.text = a7

                    if (a1 == "") rb1!!.visibility = View.GONE
                    if (a2 == "") rb2!!.visibility = View.GONE
                    if (a3 == "") rb3!!.visibility = View.GONE
                    if (a4 == "") rb4!!.visibility = View.GONE
                    if (a5 == "") rb5!!.visibility = View.GONE
                    if (a6 == "") rb6!!.visibility = View.GONE
                    if (a7 == "") rb7!!.visibility = View.GONE
                }

                2 -> {

                    val allAnswers = viewModel.answersList[positionOfQuestion].listOfAnswers
                    val a1 = allAnswers[0]
                    val a2 = allAnswers[1]
                    val a3 = allAnswers[2]
                    val a4 = allAnswers[3]
                    val a5 = allAnswers[4]
                    val a6 = allAnswers[5]
                    val a7 = allAnswers[6]


                    check_rb1!!.text = a1
                    check_rb2!!.text = a2
                    check_rb3!!.text = a3
                    check_rb4!!.text = a4
                    check_rb5!!.text = a5
                    check_rb6!!.text = a6
                    check_rb7!!.text = a7

                    if (a1 == "") check_rb1!!.visibility = View.GONE
                    if (a2 == "") check_rb2!!.visibility = View.GONE
                    if (a3 == "") check_rb3!!.visibility = View.GONE
                    if (a4 == "") check_rb4!!.visibility = View.GONE
                    if (a5 == "") check_rb5!!.visibility = View.GONE
                    if (a6 == "") check_rb6!!.visibility = View.GONE
                    if (a7 == "") check_rb7!!.visibility = View.GONE
                }

            }
        }// end of questionCounter+1<=QuestionCountTotal


        // A restored answered question goes through the same step: the counter moves past it and
        // its solution is shown again.
        if (currentQuestion?.isAnswered == true) {
            questionCounter++
            ShowSolution()
        }
        Log.d("asd", "ShowSolution, questionCounter = $questionCounter, positionOfQuestion = $positionOfQuestion")
    }

    /**
     * With show true it saves and shows the result, moves the button row below the results panel
     * and animates the panel and image; with false it moves the row back below the explanation and
     * hides the results.
     */
    private fun ShowResult(show: Boolean) {
        Log.d("asd", "ShowResult, questionCounter = $questionCounter")

        if (show) {
            //saving result
            val percent = (Math.round(score.toFloat() / questionCountTotal.toFloat() * 100f)).toInt()
            val result_string = " $percent%" //for database
            val percentString =
                getString(R.string.percent_of_correct) + " $percent%"

            // Only a full, non-mistakes run writes the score. isOriginalRun also requires the
            // current list to be as long as the original, and the row is loaded, changed and
            // stored on the disk executor.
            if (isOriginalRun()) {
                AppExecuter.getInstance().discIO.execute {
                    val test = myDb!!.questionDAO().getTestfromlist(test_id)
                    test.result = result_string
                    myDb!!.questionDAO().updateTest(test)
                }

            }

            // The button row's top is tied to the results panel's bottom, so the row sits below
            // the results.
            val constraintSet = ConstraintSet()
            constraintSet.clone(constraintLayout)
            constraintSet.connect(
                R.id.layout_button_confirm_next,
                ConstraintSet.TOP,
                R.id.result_layout,
                ConstraintSet.BOTTOM,
                0
            )
            constraintSet.applyTo(constraintLayout)


            tv_correct!!.text = String.format("${getText(R.string.correct_answers)} %d", score)
            // Wrong is total minus score, so questions left unanswered when the third mistake ends
            // the test count as wrong: 10 questions with 4 right and the test stopped after 3
            // wrong shows 6 wrong.
            tv_wrong!!.text =
                String.format("${getText(R.string.wrong_answers)} %d", questionCountTotal - score)
            tv_percent!!.text = percentString

            buttonfinish!!.visibility = View.INVISIBLE

            val resultLayout = result_layout!!
            resultLayout.alpha = 0f
            resultLayout.visibility = View.VISIBLE
            resultLayout.animate().alpha(1f).setDuration(700).start()

            val imageviewfinish = findViewById<ImageView>(R.id.image_finish)
            imageviewfinish.alpha = 0f
            imageviewfinish.visibility = View.VISIBLE

            // post waits until the image has a size; the pivot is the bottom centre, so the
            // rotation swings around its base.
            imageviewfinish.post {
                imageviewfinish.pivotX = imageviewfinish.width / 2f
                imageviewfinish.pivotY = imageviewfinish.height.toFloat()

                imageviewfinish.animate()
                    .alpha(1f)
                    .setDuration(50)
                    .withEndAction {
                        // The image swings from -15° to 15°; with repeatCount 2 and reverse mode
                        // that is three 450 ms swings, after which it is set back to 0°.
                        ObjectAnimator.ofFloat(imageviewfinish, "rotation", -15f, 15f).apply {
                            duration = 450
                            repeatCount = 2
                            repeatMode = ObjectAnimator.REVERSE
                            doOnEnd { imageviewfinish.rotation = 0f }
                            start()
                        }
                    }
                    .start()
            }

            // решаем: показывать "поработать над ошибками" или нет
            // работаем ТОЛЬКО при attempts = 1 (без жизней)
            showMistakesPromptIfNeeded()
            alreadyShown = true
            // Results are up, so picker taps work again, also in timed tests.
            isClickable = true //needed for clicks to adapter

        }//end of if (show)
        else {
            val constraintSet = ConstraintSet()
            constraintSet.clone(constraintLayout)
            constraintSet.connect(
                R.id.layout_button_confirm_next,
                ConstraintSet.TOP,
                R.id.expl_constraint,
                ConstraintSet.BOTTOM,
                0
            )
            constraintSet.applyTo(constraintLayout)
            buttonfinish!!.visibility = View.INVISIBLE
            result_layout!!.visibility = View.INVISIBLE
            alreadyShown = false
            // Without a timer the buttons are reset for a fresh start; with a timer,
            // SettingPickerAdapter decides what is shown.
            if (timer_intent == 9999) {
                button_next!!.visibility = View.VISIBLE
                button_prev!!.visibility = View.INVISIBLE
                layout_button_confirm_next!!.visibility = View.VISIBLE
            }
            
            // скрываем блок про ошибки при обычном старте
            mistakesPrompt?.visibility = View.GONE

        }
    }

    /**
     * Marks the question solved and shows its explanation and colours. It relies on the caller
     * having already moved questionCounter one past the question, and it opens the results when
     * the last answer is in.
     */
    private fun ShowSolution() {
        Log.d("asd", "ShowSolution, questionCounter = $questionCounter")
        answered = true

        // The explanation must not be null; a blank one leaves the panel hidden.
        val explanation = viewModel.clonedQuestionList[questionCounter - 1].explanation!!
        if (explanation.isNotBlank()) {
            explTextView?.text = explanation
            val layout = explLayout
            // The fade runs only when the panel is not already showing, so revisiting answered
            // questions does not flash it.
            if (layout != null && layout.visibility != View.VISIBLE) {
                layout.alpha = 0f
                layout.visibility = View.VISIBLE
                layout.animate().alpha(1f).setDuration(400).setListener(null)
            }
        }

        questionType = currentAnswer?.questionType ?: 1
        // Text answers are compared trimmed and in lower case; option texts are compared exactly
        // as stored.
        val correctAnswers = when (questionType) {
            3 -> currentAnswer!!.rightanswer
                .split("|^|")                 // разбиваем по разделителю
                .map { it.trim().lowercase() }  // убираем пробелы и приводим к нижнему регистру

            else -> currentAnswer!!.rightanswer
                .split("|^|")                 // разбиваем по разделителю
        }

        // правильные варианты - зелёным, остальные - красным
        val listOfAnswers = currentAnswer!!.listOfAnswers
        if (currentAnswer!!.questionType == 1) {
            // A button turns green when its option text is among the right texts, so two options
            // with the same text as a right answer both turn green; hidden empty slots are
            // coloured too.
            listOf(rb1, rb2, rb3, rb4, rb5, rb6, rb7).forEachIndexed { index, button ->
                button?.setBackgroundResource(
                    if (correctAnswers.contains(listOfAnswers[index])) R.drawable.custom_divider_green
                    else R.drawable.custom_divider_red
                )
            }
        } else if (currentAnswer!!.questionType == 2) {
            listOf(check_rb1, check_rb2, check_rb3, check_rb4, check_rb5, check_rb6, check_rb7)
                .forEachIndexed { index, box ->
                    box?.setBackgroundResource(
                        if (correctAnswers.contains(listOfAnswers[index])) R.drawable.custom_divider_green
                        else R.drawable.custom_divider_red
                    )
                }
        } else if (currentAnswer!!.questionType == 3) {
            // For a text question the user's input is replaced by the expected answer.
            textInputEditText!!.setText(currentAnswer!!.rightanswer.trim())
        }

        // alreadyShown keeps the results from opening twice when an answered last question is
        // shown again.
        if (count_of_answered_questions == questionCountTotal && !alreadyShown) {
            ShowResult(true)
        }
    }

    /**
     * Grades the question on screen. It is reached from the radio listener, the confirm button and
     * the countdown reaching zero, and does nothing once the test is disabled. It updates the
     * score, the picker mark and the hearts, shows the solution, and starts auto-advance when that
     * is on.
     */
    private fun CheckAnswer(){
        if(!testDisabled) {
            Log.d("DEBUG", "questionCounter = $questionCounter, total = $questionCountTotal")
            questionType = currentAnswer?.questionType ?: 1
            val correctAnswers = when (questionType) {
                3 -> currentAnswer!!.rightanswer
                    .split("|^|")                 // разбиваем по разделителю
                    .map { it.trim().lowercase() }  // убираем пробелы и приводим к нижнему регистру


                else -> currentAnswer!!.rightanswer
                    .split("|^|")                 // разбиваем по разделителю
            }

            // 2. Получаем выбранные пользователем ответы
            val submittedAnswers: List<String> = when (questionType) {
                1 -> {
                    // RadioButton: один выбранный вариант
                    val selectedId = rbGroup!!.checkedRadioButtonId
                    // The checked radio button's own text is the submitted answer; with no button
                    // checked the list is empty.
                    val selected = selectedId.takeIf { it != -1 }
                        ?.let { findViewById<RadioButton?>(it) }
                        ?.text?.toString()
                    // Если ничего не выбрано, будет пустой список
                    if (selected != null) listOf(selected) else emptyList()
                }

                2 -> {
                    // CheckBox: пробегаем все чекбоксы
                    listOf(check_rb1, check_rb2, check_rb3, check_rb4, check_rb5, check_rb6, check_rb7)
                        .mapNotNull { cb ->
                            if (cb != null && cb.isChecked) cb.text.toString() else null
                        }
                }

                3 -> {
                    // EditText: берём введённый текст, чистим и приводим к lowercase
                    val userInput = textInputEditText?.text.toString().trim().lowercase()
                    listOf(userInput)
                }

                else -> emptyList()
            }

            // Stops the countdown and shows "next"; when this is the last unanswered question,
            // "next" is hidden and "previous" is shown.
            if (timer_intent != 9999) {
                timerText.stopTimer()
                timerText.text = ""
                timerText.visibility = View.INVISIBLE
                button_next!!.visibility = View.VISIBLE
                button_prev!!.visibility = View.GONE
                layout_button_confirm_next!!.visibility = View.VISIBLE
                if (count_of_answered_questions + 1 == questionCountTotal) {
                    button_next!!.visibility = View.GONE
                    button_prev!!.visibility = View.VISIBLE
                }
            }

            // Once graded, the question takes no more confirm presses.
            only_confirm_button?.visibility = View.GONE

                // The comparison uses sets, so order and repeats do not matter: {B, D} against
                // "D|^|B" is right, while {B} against the same answer is wrong.
                val isCorrect = submittedAnswers.toSet() == correctAnswers.toSet()

                // UI feedback
                val image = findViewById<ImageView>(R.id.image_feedback)

                // Any running feedback animation is cancelled first, so quick answers restart it
                // cleanly.
                image.animate().cancel()
                image.setImageResource(
                    if (isCorrect) R.drawable.ic_correct else R.drawable.ic_wrong
                )

                image.alpha = 0f
                image.scaleX = 0.8f
                image.scaleY = 0.8f
                image.visibility = View.VISIBLE

                // The icon fades in over 300 ms, stays 500 ms, then fades out over 150 ms and is
                // removed from the layout.
                image.animate()
                    .alpha(0.9f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(300)
                    .withEndAction {
                        image.postDelayed({
                            image.animate()
                                .alpha(0f)
                                .scaleX(0.8f)
                                .scaleY(0.8f)
                                .setDuration(150)
                                .withEndAction {
                                    image.visibility = View.GONE
                                }
                        }, 500)
                    }



                val pickerItem = viewModel.numberOfQuestions[questionCounter]
                // 2 marks a right answer and 1 a wrong one; the mistakes prompt and the
                // mistakes-only run look for the 1s.
                pickerItem.isRightAnswered = if (isCorrect) 2 else 1
                viewModel.numberOfQuestions[questionCounter] = pickerItem
                adapter!!.notifyItemChanged(questionCounter)

                if (isCorrect) {
                    score++
                } else {
                    // Mistakes are counted only with lives on; registerMistake empties the heart
                    // matching the new count and ends the test at 3.
                    if (attempts == 2) {
                        mistakeCount++
                        registerMistake()
                        // After a third mistake in the middle of a timed test, both buttons appear
                        // so the remaining questions can be browsed.
                        if(mistakeCount == 3 && timer_intent != 9999 && questionCounter<(questionCountTotal-1)) {
                            button_next!!.visibility = View.VISIBLE
                            button_prev!!.visibility = View.VISIBLE

                        }
                    }
                }

                // The order matters: the flag and both counters change before ShowSolution, which
                // reads index questionCounter - 1 and checks the answered count to decide on the
                // results.
                currentQuestion!!.isAnswered = true
                questionCounter++
                count_of_answered_questions++

                ShowSolution()
                // Cleared so the next question gets a new countdown instead of the old end time.
                viewModel.timerEndTime = 0L
                if (count_of_answered_questions != questionCountTotal) {
                    // The flag in the view model keeps a second animator from starting while one
                    // is running.
                    if (isAutoMode && !viewModel.isAutoProgressRunning) {
                        viewModel.isAutoProgressRunning = true
                        automaticProgressbar?.max = 1000
                        automaticProgressbar?.progress = 0
                        Log.d("AutoDebug", "ObjectAnimator стартует")
                        // The bar goes from 0 to 1000 in 2700 ms, easing in and out.
                        val animator = ObjectAnimator.ofInt(automaticProgressbar, "progress", 0, 1000).apply {
                            duration = 2700
                            interpolator = AccelerateDecelerateInterpolator() // плавное изменение

                            addListener(object : AnimatorListenerAdapter() {
                                // вызывается, если анимация отменена (например, через pause)
                                override fun onAnimationCancel(animation: Animator) {
                                    isPause = true
                                    viewModel.isAutoProgressRunning = false
                                    automaticProgressbar?.progress = 0
                                    autoAnimator = null
                                }

                                // после отмены (isPause) переход не выполняется
                                override fun onAnimationEnd(animation: Animator) {
                                    if (!isPause && !isFinishing) {
                                        viewModel.isAutoProgressRunning = false
                                        automaticProgressbar?.progress = 0
                                        // A counter equal to the total means the last index was
                                        // just answered, so the move goes backwards: with 5
                                        // questions, answering index 4 leads to index 3.
                                        if (questionCounter == questionCountTotal) {
                                            button_prev?.performClick()
                                        } else {
                                            button_next?.performClick()
                                        }

                                        autoAnimator = null
                                    }
                                    isPause = false
                                }
                            })
                        }
                        autoAnimator = animator
                        animator.start()
                    }
                } else {
                    // With every question answered there is nothing left to advance to, so the
                    // switch and bar are hidden and any animator is stopped.
                    automaticSwitch?.visibility = View.INVISIBLE
                    automaticProgressbar?.visibility = View.INVISIBLE
                    autoAnimator?.cancel()
                    autoAnimator = null
                    return
                }

        }

    }

    /**
     * Set by the auto-advance cancel callback and cleared at the end callback; while true the
     * pending move is skipped.
     */
    private var isPause = false
    /**
     * The timer value from the intent or bundle; RestartTest restores timer_intent from it after a
     * mistakes-only run has set it to 9999.
     */
    private var initialTimerValue = 9999  // исходный таймер

    /**
     * Sets up the layout, confirm button, preferences and ads, then calls init. A saved state with
     * questions overrides init's intent values and redraws the session; otherwise the questions
     * are loaded. The listeners that need the bound views are attached last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.start_test_layout)

        only_confirm_button = findViewById<Button?>(R.id.only_confirm_button)
        image_for_question = findViewById(R.id.image_for_question)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorLightBlue)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars =
            true

        // A text answer needs something typed and a check-box answer needs at least one box
        // ticked; otherwise a toast asks for input and nothing is graded.
        only_confirm_button?.setOnClickListener {
            if (questionType == 3) {
                if (!textInputEditText?.text.isNullOrEmpty()) {
                    CheckAnswer()
                } else {
                    Toast.makeText(
                        this,
                        this.getString(R.string.enter_the_answer),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            } else {
                val selectedOptions = listOf(
                    check_rb1?.isChecked, check_rb2?.isChecked,
                    check_rb3?.isChecked, check_rb4?.isChecked, check_rb5?.isChecked,
                    check_rb6?.isChecked,
                    check_rb7?.isChecked
                )
                if (selectedOptions.contains(true)) {
                    CheckAnswer()
                } else {
                    Toast.makeText(
                        this,
                        this.getString(R.string.select_at_least_one_option),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        isAutoMode = prefs.getBoolean("is_auto_mode", true) //default is true

        // The stored counter plus one; finishTest saves this value back and uses it to decide
        // whether to show the ad.
        number = getRatingCountNumberValueFromPref_v2() + 1
        numberWhenToShowInterstitial = getNumberWhenToShowInterstitialFromPref()
        LocaleConfigurationUtil.adjustFontSize(this)
        adContainerView = findViewById(R.id.framead)
        myToast = Toast.makeText(applicationContext, "", Toast.LENGTH_SHORT)

        // Auto-advance is stopped first so it cannot move on behind the dialog; "yes" leaves
        // through finishTest.
        findViewById<Button>(R.id.backbutton).setOnClickListener {
            autoAnimator?.cancel()
            val alertBox = AlertDialog.Builder(this)
            alertBox.setMessage(this.getString(R.string.do_you_exit))
            alertBox.setCancelable(true)
            alertBox.setPositiveButton(R.string.yes) { _, _ -> finishTest() }
            alertBox.setNegativeButton(R.string.no) { dialogInterface, _ ->
                dialogInterface.cancel()
            }
            // Create the Alert dialog
            val alertDialog = alertBox.create()
            // Show the Alert Dialog box
            alertDialog.show()
        }


        ///////Yandex Interstitial
        val preferences = getSharedPreferences("ad", MODE_PRIVATE)
        isAdPurchased = preferences.getBoolean("adpurchased", false) //false => default value
        isRussian = preferences.getBoolean("is_russian", false)
        // Only users without the purchase flag get the interstitial loader and the banner; the
        // loaded ad is kept for finishTest.
        if (!isAdPurchased) {
            interstitialAdLoader = InterstitialAdLoader(this)
            interstitialAdLoader!!.setAdLoadListener(object : InterstitialAdLoadListener {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    yandexInterstitialAd = interstitialAd
                }

                override fun onAdFailedToLoad(error: AdRequestError) {
                }
            })

            loadYandexInterstitialAd()
            attachYandexBanner(adContainerView)
        }


        init()

        // A state saved before the questions had loaded holds nothing to restore, so they are
        // loaded again.
        if (savedInstanceState != null && savedInstanceState.getInt("questionCountTotal") > 0) {
            // Values from the bundle replace the ones init read from the intent, including the
            // timer changed by a mistakes-only run.
            timer_intent = savedInstanceState.getInt("timer_intent")

            initialTimerValue = savedInstanceState.getInt("initialTimerValue", timer_intent)
            mixed_answers_intent = savedInstanceState.getInt("mixed_answers_intent")
            mixed_questions_intent = savedInstanceState.getInt("mixed_questions_intent")
            attempts = savedInstanceState.getInt("attempts")
            test_id = savedInstanceState.getInt("idtest")

            questionCounter = savedInstanceState.getInt("questionCounter")
            questionCountTotal = savedInstanceState.getInt("questionCountTotal")
            score = savedInstanceState.getInt("score")
            mistakeCount = savedInstanceState.getInt("mistakeCount")
            count_of_answered_questions = savedInstanceState.getInt("count_of_answered_questions")
             questionType = savedInstanceState.getInt("questionType")
            
            alreadyShown = savedInstanceState.getBoolean("alreadyShown")
            answered = savedInstanceState.getBoolean("answered")
            isAutoMode = savedInstanceState.getBoolean("isAutoMode")
            testDisabled = savedInstanceState.getBoolean("testDisabled")
            isMistakesMode = savedInstanceState.getBoolean("isMistakesMode")
            
            // Hearts already lost are cleared without animation; at three mistakes this also opens
            // the results and disables the test.
            restoreHeartsWithoutAnimation(mistakeCount)
            // Списки ViewModel могут прийти пустыми - тогда восстанавливаем их из Json
            Log.d("dsaads",mistakeCount.toString())
            if (viewModel.clonedQuestionList.isEmpty() ||
                viewModel.answersList.isEmpty() ||
                viewModel.numberOfQuestions.isEmpty()
            ) {
                Log.d("Restore", "ViewModel списки пустые — восстанавливаю из JSON")
                viewModel.clonedQuestionList = QuestionStorageHelper.loadClonedQuestions(this)
                viewModel.answersList = QuestionStorageHelper.loadAnswers(this)
                viewModel.numberOfQuestions = QuestionStorageHelper.loadNumberOfQuestions(this)
            }
            // originalQuestionList is not in the bundle, so after the process is recreated it is
            // rebuilt from the restored question list, unless that list is a mistakes-only run.
            if (!isMistakesMode && originalQuestionList.isEmpty() && viewModel.clonedQuestionList.isNotEmpty()) {
                originalQuestionList = viewModel.clonedQuestionList.toMutableList()
            }
            // Сброс анимации прогрессбара
            autoAnimator?.cancel()
            autoAnimator = null
            automaticProgressbar?.progress = 0
            viewModel.isAutoProgressRunning = false

            Log.d("AutoDebug", "onCreate: autoAnimator = $autoAnimator, progress = ${automaticProgressbar?.progress}, isRunning = ${viewModel.isAutoProgressRunning}")

            SettingPickerAdapter()
            // A restored answered question is drawn at its own index, and
            // ShowNextQuestion_saveState then moves the counter past it again: a saved counter of
            // 4 becomes 3, is drawn, and returns to 4.
            if(answered)questionCounter--//back to the index of the answered question
            ShowNextQuestion_saveState(questionCounter)
            Log.d("AutoDebug", "после ShowNextQuestion_saveState: answered = $answered, currentQuestion?.isAnswered = ${currentQuestion?.isAnswered}")
            button_next!!.isEnabled = true
            button_prev!!.isEnabled = true
            progressBar!!.visibility = View.INVISIBLE
            // A finished session reopens its results after recreation.
            if (count_of_answered_questions == questionCountTotal)
                ShowResult(true)

        } else {
            LoadListOfQuestions()
           }

        // Grades a radio question as soon as one option is checked; ShowNextQuestion swaps this
        // listener out while it clears the selection.
        rbGroup?.setOnCheckedChangeListener{group,_ ->
            if (group.checkedRadioButtonId != -1 && !answered) {
                CheckAnswer()
            }
        }

        

        automaticSwitch?.isChecked = isAutoMode
        if (!isAutoMode) automaticProgressbar?.visibility = View.GONE
        else automaticProgressbar?.visibility = View.VISIBLE
        // Turning the switch off hides the bar and cancels any running advance, which then stays
        // on the current question.
        automaticSwitch?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                automaticProgressbar!!.visibility = View.VISIBLE
                isAutoMode = true
            }
            else {
                automaticProgressbar!!.visibility = View.GONE
                isAutoMode = false
                autoAnimator?.cancel() // прерываем анимацию, остальное делает onAnimationCancel
            }
        }
        // Both buttons go through navigateToQuestion, which also handles the counter being one
        // past an answered question.
        button_next?.setOnClickListener { navigateToQuestion(NavigationDirection.NEXT) }
        button_prev?.setOnClickListener { navigateToQuestion(NavigationDirection.PREVIOUS) }
        buttonfinish!!.setOnClickListener {
            finishTest()
        }
        buttonrestart!!.setOnClickListener {
            autoAnimator?.cancel() // прерываем анимацию, остальное делает onAnimationCancel
            val alertBox = AlertDialog.Builder(this)
            alertBox.setMessage(this.getString(R.string.do_you_start_again))
            alertBox.setCancelable(true)
            // The full set is put back before RestartTest so a restart after a mistakes-only run
            // covers every question again.
            alertBox.setPositiveButton(R.string.yes) { _, _ ->
                testDisabled = false

                // 1. Полностью восстанавливаем список вопросов из оригинала
                if (originalQuestionList.isNotEmpty()) {
                    viewModel.clonedQuestionList = originalQuestionList.toMutableList()
                }
                // 2. Сбрасываем настройки и запускаем
                isMistakesMode = false
                RestartTest()
            }
            alertBox.setNegativeButton(R.string.no) { dialogInterface, _ ->
                dialogInterface.cancel()
            }
            val alertDialog = alertBox.create()
            alertDialog.show()
        }
    }
    
    /**
     * value is added to the question index: +1 moves forward and -1 moves back.
     */
    private enum class NavigationDirection(val value: Int) {
        NEXT(1),
        PREVIOUS(-1)
    }
    
    /**
     * Stops auto-advance, starts a countdown when moving forward in an unfinished timed test,
     * works out the target index and draws it, wrapping to the first question after the last.
     */
    private fun navigateToQuestion(direction: NavigationDirection) {
        autoAnimator?.cancel()
        val isNext = direction == NavigationDirection.NEXT
        val isUnanswered = !answered
        val isNotFinished = !testDisabled && count_of_answered_questions != questionCountTotal
        val hasTimer = timer_intent != 9999
        
        if (isNext && isNotFinished && hasTimer) {
            // The same reuse rule as in SettingPickerAdapter: a future end time is kept, and a
            // zero or past one gives now + (timer_intent + 1) seconds.
            if (viewModel.timerEndTime == 0L ||
                viewModel.timerEndTime <= System.currentTimeMillis()
            ) {
                viewModel.timerEndTime = System.currentTimeMillis() + ((timer_intent + 1) * 1000)
            }
            timerText.setEndTime(viewModel.timerEndTime)
            timerText.visibility = View.VISIBLE
            button_next!!.visibility = View.INVISIBLE
            button_prev!!.visibility = View.INVISIBLE
        }

        
        // An unanswered counter is the current index; an answered one is the index plus one, so it
        // is reduced first. With index 2 answered, the counter is 3: "next" leads to 3 and
        // "previous" to 1.
        if (isUnanswered) {
            recyclerView!!.smoothScrollToPosition(questionCounter)
            questionCounter += direction.value
        } else {
            val targetPosition = questionCounter - 1
            recyclerView!!.smoothScrollToPosition(targetPosition)
            questionCounter = targetPosition + direction.value
        }
        
        // Moving past the last question goes back to the first.
        if (questionCounter == questionCountTotal) {
            questionCounter = 0
            recyclerView!!.smoothScrollToPosition(questionCounter)
            ShowNextQuestion(questionCounter)
        } else {
            ShowNextQuestion(questionCounter)
        }
    }
    
    // multi-life system
    fun animateHeartClipOnlyFull(fullView: ImageView, animated:Boolean = true) {
        // post waits for the view's size. The clip's top moves from 0 to the full height over 700
        // ms, so the full heart disappears from the top down; without animation the clip is set
        // empty at once.
        fullView.post {
            val width = fullView.width
            val height = fullView.height
            
            if (!animated) {
                fullView.clipBounds = Rect(0, height, width, height)
                return@post
            }
            
            val animator = ValueAnimator.ofInt(0, height)
            animator.duration = 700
            
            animator.addUpdateListener { animation ->
                val clipTop = animation.animatedValue as Int
                
                fullView.clipBounds = Rect(
                    0,        // слева
                    clipTop,  // сверху
                    width,    // справа
                    height    // снизу
                )
                
                
            }
            animator.start()
        }
    }
    
    private fun restoreHeartsWithoutAnimation(mistakeCount: Int) {
        // The first min(mistakeCount, 3) hearts are emptied: 2 mistakes empty hearts 1 and 2.
        val heartIds = listOf(R.id.heart_full_1, R.id.heart_full_2, R.id.heart_full_3)
        val checkCount = mistakeCount.coerceAtMost(3)
        
        for (i in 0 until checkCount) {
            val view = findViewById<ImageView>(heartIds[i])
            animateHeartClipOnlyFull(view, animated = false)
        }
        
        if (mistakeCount >= 3) {
            ShowResult(true)
            testDisabled = true
        }
    }
    
    /**
     * Called after mistakeCount has been incremented; the heart matching the new count is emptied,
     * and the third one also opens the results and disables grading.
     */
    private fun registerMistake() {
        when (mistakeCount) {
            1 -> {
                val firstHeart = findViewById<ImageView>(R.id.heart_full_1)
                animateHeartClipOnlyFull(firstHeart)
            }
            2 -> {
                val secondHeart = findViewById<ImageView>(R.id.heart_full_2)
                animateHeartClipOnlyFull(secondHeart)
            }
            3 -> {
                val lastHeart = findViewById<ImageView>(R.id.heart_full_3)
                animateHeartClipOnlyFull(lastHeart)
                ShowResult(true)
                testDisabled = true
            }
        }
    }

    /**
     * Restores a clip covering the whole view, undoing animateHeartClipOnlyFull; post waits until
     * the view has a size.
     */
    fun resetHeartFull(full: ImageView) {
        full.post {
            val width = full.width
            val height = full.height

            // показать целое сердце
            full.clipBounds = Rect(0, 0, width, height)
            full.visibility = View.VISIBLE
        }
    }

    /**
     * A second press within 2000 ms of the previous one leaves the test: presses at t and t+1500
     * exit, while a press at t+2500 shows the toast again. The time is updated on every press.
     */
    override fun onBackPressed() {

        if (backPressedTime + 2000 > System.currentTimeMillis()) {
            finishTest()

        } else
            Toast.makeText(
                this,
                R.string.please ,
                Toast.LENGTH_SHORT
            ).show()
        backPressedTime = System.currentTimeMillis()

    }

    /**
     * Only scalars go into the bundle; the lists live in the view model and in the JSON files
     * written by onPause.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("idtest", test_id)
        outState.putInt("mixed_questions_intent", mixed_questions_intent)
        outState.putInt("mixed_answers_intent", mixed_answers_intent)
        outState.putInt("attempts", attempts)
        outState.putInt("timer_intent", timer_intent)
        outState.putInt("initialTimerValue", initialTimerValue)


        outState.putBoolean("answered", answered)
        outState.putInt("questionCounter", questionCounter)
        outState.putInt("questionCountTotal", questionCountTotal)
        outState.putInt("score", score)
        outState.putInt("mistakeCount", mistakeCount)
        outState.putInt("count_of_answered_questions", count_of_answered_questions)
        outState.putInt("questionType", questionType)

        outState.putBoolean("alreadyShown",alreadyShown)
        outState.putBoolean("isAutoMode",isAutoMode)
        outState.putBoolean("testDisabled",testDisabled)
        outState.putBoolean("isMistakesMode",isMistakesMode)
    }


    /**
     * Listeners are cleared and references dropped before the screen is destroyed so the ad
     * callbacks no longer reach it.
     */
    override fun onDestroy() {

        if (interstitialAdLoader != null) {
        interstitialAdLoader!!.setAdLoadListener(null)
            interstitialAdLoader = null
        }
        destroyYandexInterstitialAd()
        BannerManager.destroyBanner()
        super.onDestroy()
    }

    /**
     * Saves the auto-mode choice and stops the running advance. It also writes the three lists to
     * JSON, which onCreate reads back when the view model comes up empty after the process was
     * recreated.
     */
    override fun onPause() {
        super.onPause()

        Log.d("Restore", "Сохраняю в Json")
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        prefs.edit().putBoolean("is_auto_mode", isAutoMode).apply()
       
        
        autoAnimator?.cancel()
        autoAnimator = null

        QuestionStorageHelper.saveClonedQuestions(this, viewModel.clonedQuestionList)
        QuestionStorageHelper.saveAnswers(this, viewModel.answersList)
        QuestionStorageHelper.saveNumberOfQuestions(this, viewModel.numberOfQuestions)
        
    }


    //function for Yandex interstitial ad
    private fun loadYandexInterstitialAd() {
        // The load result arrives through the listener set in onCreate, which stores the ad for
        // finishTest.
        val adRequestConfiguration = AdRequestConfiguration.Builder("YOUR_INTERSTITIAL_AD_UNIT_ID")
            .build()

        interstitialAdLoader?.loadAd(adRequestConfiguration)
    }


    /**
     * The event listener is removed before the ad reference is dropped.
     */
    private fun destroyYandexInterstitialAd() {
        if (yandexInterstitialAd != null) {
            yandexInterstitialAd!!.setAdEventListener(null)
            yandexInterstitialAd = null
        }
    }


    /**
     * Both counters are saved first. When number is 3 or 6, or the purchase flag is set, the
     * screen closes at once; otherwise the buttons stop responding, and the ad is shown if one has
     * loaded, or the screen closes.
     */
    private fun finishTest() {
        saveNumberWhenToShowInterstitialToPref(++numberWhenToShowInterstitial)
        saveRatingCountNumberValueToPref(number)
        if (number == 3 || number == 6) {
            finish()
        } else {
            Log.d("asd", "finishTest, questionCounter = $questionCounter")
            if (isAdPurchased) {
                finish()
            } else {
                button_next!!.isClickable = false
                button_prev!!.isClickable = false
                buttonfinish!!.isClickable = false
                buttonrestart!!.isClickable = false
                if (yandexInterstitialAd != null) {
                    showYandexAd()
                } else {
                    finish()
                }
            }
        }
    }


    /**
     * Both counters and the purchase flag are stored in the "ad" preferences file.
     */
    private fun getPreferenceObject(): SharedPreferences {
        return applicationContext.getSharedPreferences("ad", MODE_PRIVATE)
    }

    //////SHARED PREFERENCE RATING DIALOG
    private fun getRatingCountNumberValueFromPref_v2(): Int {
        // Starts at 0 when nothing has been saved yet, so the first run uses number 1.
        return getPreferenceObject().getInt("ratingCountNumber_v2", 0)
    }

    /**
     * apply writes in the background, and the value is read again on the next onCreate.
     */
    private fun saveRatingCountNumberValueToPref(value: Int) {
        getPreferenceEditObject().putInt("ratingCountNumber_v2", value).apply()
    }

    /**
     * Opens a new editor on the same "ad" file each time it is called.
     */
    private fun getPreferenceEditObject(): SharedPreferences.Editor {
        val pref: SharedPreferences =
            applicationContext.getSharedPreferences("ad", MODE_PRIVATE)
        return pref.edit()
    }


    //////RatingNUmbertToShowInterstitial
    private fun getNumberWhenToShowInterstitialFromPref(): Int {
        return getPreferenceObject().getInt("key_numberWhenToShowInterstitial", 0)
    }
    /**
     * Called with the value already incremented by finishTest.
     */
    private fun saveNumberWhenToShowInterstitialToPref(value: Int) {
        getPreferenceEditObject().putInt("key_numberWhenToShowInterstitial", value).apply()
    }


    /**
     * The screen closes after the ad is dismissed or fails to show; on dismissal the listener and
     * the reference are cleared first.
     */
    private fun showYandexAd() {
        if (yandexInterstitialAd != null) {
            yandexInterstitialAd!!.setAdEventListener(object : InterstitialAdEventListener {
                override fun onAdDismissed() {
                    if (yandexInterstitialAd != null) {
                        yandexInterstitialAd!!.setAdEventListener(null)
                        yandexInterstitialAd = null
                    }
                    finish()
                }

                override fun onAdFailedToShow(adError: AdError) {
                    finish()
                }

                override fun onAdShown() {
                }

                override fun onAdClicked() {}
                override fun onAdImpression(impressionData: ImpressionData?) {

                }

            })
            yandexInterstitialAd!!.show(this)

        }
    }

    /**
     * Builds a short run from the questions marked wrong in the picker. It resets scores, hearts
     * and flags, turns the timer off, rebuilds the answers and picker lists, and shows the first
     * of them, while originalQuestionList keeps the full set for the restart dialog.
     */
    private fun startMistakesMiniRun() {
        isMistakesMode = true
        val wrongIndices = viewModel.numberOfQuestions
            .mapIndexedNotNull { index, q ->
                if (q.isRightAnswered == 1) index else null
            }
        
        // With no wrong answers there is nothing to rerun, so the prompt is simply hidden.
        if (wrongIndices.isEmpty()) {
            mistakesPrompt?.visibility = View.GONE
            return
        }
        
        // собираем вопросы только с ошибками
        val wrongQuestions = wrongIndices.map { viewModel.clonedQuestionList[it] }.toMutableList()
        
        viewModel.clonedQuestionList = wrongQuestions
        questionCountTotal = wrongQuestions.size
        
        // сбросим флажки отвечено/не отвечено
        for (q in viewModel.clonedQuestionList) {
            q.isAnswered = false
        }
        
        // перестраиваем answersList под новый mini-набор
        rebuildAnswersFromClonedList()
        
        // пересоздаём numberOfQuestions под новые вопросы
        viewModel.numberOfQuestions.clear()
        for (i in 1..viewModel.clonedQuestionList.size) {
            viewModel.numberOfQuestions.add(NumberOfQuestions(i.toString()))
        }
        
        // сбросим прогресс
        score = 0
        questionCounter = 0
        count_of_answered_questions = 0
        mistakeCount = 0
        viewModel.timerEndTime = 0L
        testDisabled = false
        timer_intent = 9999   // таймер отключаем (мини-прогон спокойный)
        
        mistakesPrompt?.visibility = View.GONE
        
        // скрываем результат и откатываем “сердечки” (если они есть в layout)
        ShowResult(false)
        
        findViewById<ImageView>(R.id.heart_full_1)?.let { resetHeartFull(it) }
        findViewById<ImageView>(R.id.heart_full_2)?.let { resetHeartFull(it) }
        findViewById<ImageView>(R.id.heart_full_3)?.let { resetHeartFull(it) }
        // The heart row follows attempts, as at the start of a run.
        findViewById<LinearLayout?>(R.id.linear_heart)?.visibility =
            if (attempts == 2) View.VISIBLE else View.INVISIBLE
        
        automaticSwitch?.visibility = View.VISIBLE
        automaticProgressbar?.visibility = if (isAutoMode) View.VISIBLE else View.GONE
        
        adapter?.notifyDataSetChanged()
        SettingPickerAdapter()
        ShowNextQuestion(questionCounter)
    }
    
    // пересборка answersList, как в RestartTest()
    private fun rebuildAnswersFromClonedList() {
        // Uses the same right-answer rule as the first load, with a local type instead of the
        // questionType field, and shuffles the options when that is enabled.
        viewModel.answersList = ArrayList()
        for (question in viewModel.clonedQuestionList) {
            val qType = when {
                question.rightanswer.toString().startsWith("9") -> 2
                question.rightanswer.toString().startsWith("8") -> 3
                else -> 1
            }
            val allAnswers = mutableListOf(
                question.answer1, question.answer2, question.answer3,
                question.answer4, question.answer5, question.answer6, question.answer7
            )
            val correctIndices = when (qType) {
                1 -> listOf(question.rightanswer)
                2 -> question.rightanswer.toString().drop(1).map { it.digitToInt() }
                else -> listOf(0)
            }
            val correctAnswersList = correctIndices.mapNotNull { allAnswers.getOrNull(it) }
            val answer = Answer(
                allAnswers,
                correctAnswersList.joinToString("|^|"),
                qType
            )
            viewModel.answersList.add(answer)
        }
        if (mixed_answers_intent == 1) {
            for (answer in viewModel.answersList) {
                answer.listOfAnswers?.let { Collections.shuffle(it) }
            }
        }
    }
    
    /**
     * The prompt appears only without lives and only with at least two wrong answers: one wrong
     * answer keeps it hidden, two show it.
     */
    private fun showMistakesPromptIfNeeded() {
        // если attempts == 2 – просто прячем
        if (attempts == 2) {
            mistakesPrompt?.visibility = View.GONE
            return
        }
        
        val wrongCount = viewModel.numberOfQuestions.count { it.isRightAnswered == 1 }
        mistakesPrompt?.visibility = if (wrongCount > 1) View.VISIBLE else View.GONE
    }

    // полный прогон, а не мини-прогон по ошибкам
    private fun isOriginalRun(): Boolean =
        originalQuestionList.isNotEmpty() && !isMistakesMode &&
                viewModel.clonedQuestionList.size == originalQuestionList.size

    // Preload the images all at once before changing the question when time allows
    private fun preloadAllImages(ctx: Context, questions: List<Question>) {
        // Runs on the disk executor; blank and repeated URLs are skipped, so each remote image is
        // fetched once into Glide's caches.
        AppExecuter.getInstance().discIO.execute {
            questions
                .asSequence()
                .mapNotNull { question -> question.remoteImageUrl?.takeIf { it.isNotBlank() } }
                .distinct()
                .forEach { url ->
                    Glide.with(ctx.applicationContext)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .preload()
                }
        }
    }
    
    
    /* ===================== Image handling ===================== */
    
    private fun isUriUsable(ctx: Context, uri: Uri): Boolean = try {
        // File URIs must point to an existing file and content URIs must open; web URIs are
        // accepted and left to Glide, other schemes are refused, and any exception counts as
        // unusable.
        when (uri.scheme) {
            "file" -> uri.path?.let { File(it).exists() } == true
            "content" -> ctx.contentResolver.openInputStream(uri)?.use { true } ?: false
            "http", "https" -> true // we'll let Glide handle remote
            else -> false
        }
    } catch (_: Exception) {
        false
    }
    
    
    /**
     * Shows the question image, preferring a usable local URI and falling back to the remote URL;
     * the view is hidden when neither is set.
     */
    private fun updateImageForQuestionView(local: String, remote: String) {
        val view = image_for_question ?: return
        val ctx = view.context
        
        val preferredUri = local.takeIf { it.isNotBlank() }?.let(Uri::parse)
        val fallbackUri = remote.takeIf { it.isNotBlank() }?.let(Uri::parse)
        
        // A local URI that fails the check falls back to the remote one; blank local and remote
        // values hide the image.
        val uri = preferredUri?.takeIf { isUriUsable(ctx, it) } ?: fallbackUri
        
        if (uri == null) {
            view.isVisible = false
            return
        }
        
        view.isVisible = true
        
        // Пока загружается — старая картинка остаётся видимой
        val currentDrawable = view.drawable
        
        // ждём размеров, если их ещё нет
        view.doOnLayout {
            // Loading waits for layout so Glide knows the target size; the previous drawable is
            // the placeholder, and the error icon appears on failure or a null source.
            Glide.with(view)
                .load(uri)
                .placeholder(currentDrawable)
                .fitCenter()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(object : RequestListener<Drawable> {
                    // Returning false lets Glide go on to show the error drawable.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean = false

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        view.isVisible = true
                        return false
                    }
                })
                .error(R.drawable.baseline_error_outline_24)
                .fallback(R.drawable.baseline_error_outline_24)
                .into(view)
        }
    }
    
    
    
    /* ===================== Navigation buttons ===================== */
    
    private fun updateNavigationButtonsVisibility() {
        // "previous" shows from the second question on, and "next" hides at the last index: with 5
        // questions, at index 4.
        button_prev?.visibility = if (questionCounter > 0) View.VISIBLE else View.INVISIBLE
        button_next?.visibility =
            if (questionCounter >= questionCountTotal - 1) View.INVISIBLE else View.VISIBLE
    }

    /**
     * The base context is replaced by the one LocaleConfigurationUtil returns before any resources
     * are loaded.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleConfigurationUtil.adjustFontSize(newBase))
    }

    /**
     * A touch that starts outside the focused text field clears its focus and hides the keyboard;
     * the event is still passed on as usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

}
