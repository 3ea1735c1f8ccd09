/*
 * Runs one multiple-choice test: the questions for the test id in the intent are loaded off the
 * main thread, shuffled into a copy, and shown one at a time with four radio answers and a
 * horizontal number picker. The confirm button switches between checking the chosen answer
 * (CheckAnswer, then ShowSolution) and moving on (ShowNextQuestion), and tapping a picker item
 * jumps to that question. questionCounter, the shuffled list and the picker items share positions,
 * so index i in each refers to the same question. Once every question is answered, ShowResult
 * shows the totals and stores the percentage on the test row; unless ads were bought, leaving
 * shows an interstitial first.
 */
package fenritra.testmaker

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import java.util.Collections

import fenritra.testmaker.database.AppDataBase
import fenritra.testmaker.database.AppExecuter
import fenritra.testmaker.database.Question
import fenritra.testmaker.utils.NumberOfQuestions
import fenritra.testmaker.utils.PickerAdapter
import fenritra.testmaker.utils.SnappingLinearLayoutManager

class TestActivity : AppCompatActivity() {
    private var adView : AdView ?= null
    private var adapter : PickerAdapter? = null
    /**
     * Picker items, one per question, in the same order as cloned_question_list; each carries the
     * selected flag and the answer state drawn by PickerAdapter.
     */
    private var numberOfQuestions : MutableList<NumberOfQuestions>? = null
    private var myDb: AppDataBase? = null
    private var tv_correct: TextView? = null
    private var tv_percent: TextView? = null
    private var tv_wrong: TextView? = null
    private var result_layout: LinearLayout? = null
    private var constraintLayout: ConstraintLayout? = null
    /**
     * Read from the "testid" intent extra; 0 when the extra is missing.
     */
    private var test_id = 0
    private var textViewQuestionCount: TextView? = null
    private var buttonrestart: Button? = null
    private var rb1: RadioButton? = null
    private var rb2: RadioButton? = null
    private var rb3: RadioButton? = null
    private var rb4: RadioButton? = null
    private var tvQuestion: TextView? = null
    private var button_confirm_next: Button? = null
    private var rbGroup: RadioGroup? = null
    private var buttonfinish: Button? = null
    private var progressBar : ProgressBar?= null
    /**
     * Time of the last back press in milliseconds, used to require a second press within 2000 ms
     * before leaving.
     */
    private var backPressedTime:Long = 0
    /**
     * A single Toast whose text is replaced and shown again, so repeated presses update one
     * message instead of queueing new ones.
     */
    private var myToast : Toast? = null
    /**
     * Position of the question on screen until it is answered; after answering it already points
     * one past it, and it equals questionCountTotal after the last position.
     */
    private var questionCounter = 0
    private var questionCountTotal = 0
    private var currentQuestion: Question? = null
    private var questionList: MutableList<Question>? = null
    /**
     * Shuffled copy of questionList that the screen actually walks through; RestartTest reshuffles
     * it in place.
     */
    private var cloned_question_list: MutableList<Question>? = null
    private var score = 0
    private var isAdPurchased = false
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * True while the solution is shown, which turns the confirm button into a "next" button.
     */
    private var answered = false
    /**
     * Counts answers given since the start or last restart; reaching questionCountTotal triggers
     * the result view.
     */
    private var count_of_answered_questions = 0
    private var recyclerView: RecyclerView? = null
    private var fullScreenContentCallback : FullScreenContentCallback? = null
    /**
     * Set by the interstitial load callbacks to record whether the last load failed.
     */
    private var isError = false

    private fun CheckAnswer(){
        // Finds the checked button and takes its index among the group's children; ShowSolution's
        // when maps 0 to 3 onto rb1 to rb4, so rightanswer is compared as that zero-based index.
        val checkedButton = findViewById<RadioButton>(rbGroup!!.checkedRadioButtonId)
        val answerNr = rbGroup!!.indexOfChild(checkedButton)
        // isRightAnswered: 2 marks a right answer, 1 a wrong one
        if (answerNr == currentQuestion!!.rightanswer){
            val pickerItem = numberOfQuestions!![questionCounter]
            pickerItem.isRightAnswered = 2
            numberOfQuestions!![questionCounter] = pickerItem
            adapter!!.notifyItemChanged(questionCounter)
            score++
        } else
        {
            val pickerItem = numberOfQuestions!![questionCounter]
            pickerItem.isRightAnswered = 1
            numberOfQuestions!![questionCounter] = pickerItem
            adapter!!.notifyItemChanged(questionCounter)
        }
        currentQuestion!!.isAnswered = true
        // The counter moves past the answered question before ShowSolution runs, so the next
        // confirm press shows the following question and ShowSolution can detect the last
        // position.
        questionCounter++
        count_of_answered_questions++
        ShowSolution()
    }

    private fun LoadListOfQuestions() {
        // The database query runs on the disk executor; UI work is posted back to the main
        // executor once the fields are filled.
        AppExecuter.getInstance().discIO.execute {
            questionList = myDb!!.questionDAO().getQuestionsFromTest(test_id)
            cloned_question_list = ArrayList(questionList!!)
            questionCountTotal = cloned_question_list!!.size
            Collections.shuffle(cloned_question_list)
            // Builds labels "1" to "n" for n questions; with an empty test no items are added.
            for(i in 1..cloned_question_list!!.size)
            {
                val pickerItem = NumberOfQuestions(i.toString())
                numberOfQuestions!!.add(pickerItem)
            }
            AppExecuter.getInstance().mainIO.execute {
                SettingPickerAdapter()
                ShowNextQuestion(questionCounter)
                // The confirm button is enabled only here, after the picker adapter and the first
                // question exist.
                button_confirm_next!!.isEnabled = true
                progressBar!!.visibility = View.INVISIBLE
            }
        }
    }

    private fun RestartTest()
    {
        score = 0
        questionCounter = 0
        count_of_answered_questions = 0
        for(questionModel in cloned_question_list!!)
        {
            questionModel.isAnswered = false
        }
        Collections.shuffle(cloned_question_list)
        for(pickerItem in numberOfQuestions!!)
        {
            pickerItem.isSelected = false
            pickerItem.isRightAnswered = 0
        }
        // Notifies the old adapter first; SettingPickerAdapter then replaces it with a fresh one
        // over the same reset list.
        adapter!!.notifyDataSetChanged()
        SettingPickerAdapter()
        ShowNextQuestion(questionCounter)
        ShowResult(false)
    }

    private fun SettingPickerAdapter()
    {

        // Tapping a picker item makes its position the current question, scrolls the picker to it
        // and shows it; an already answered question then reappears with its solution.
        val adapterOnItemClicked : PickerAdapter.AdapterOnItemClicked = PickerAdapter.AdapterOnItemClicked {
                positionOfQuestion ->

            questionCounter = positionOfQuestion
            recyclerView!!.smoothScrollToPosition(questionCounter)
            ShowNextQuestion(questionCounter)
        }

        adapter = PickerAdapter(numberOfQuestions,adapterOnItemClicked)
        recyclerView!!.layoutManager = SnappingLinearLayoutManager(this,RecyclerView.HORIZONTAL,false)
        recyclerView!!.setHasFixedSize(true)
        // Without an item animator, the frequent notifyItemChanged calls redraw items without the
        // default change animation.
        recyclerView!!.itemAnimator = null
        recyclerView!!.adapter = adapter

    }

    /**
     * Resets the answer buttons to the confirm state and neutral backgrounds, then loads the
     * question at the given position into the views and moves the picker highlight to it.
     */
    private fun ShowNextQuestion(positionOfQuestion : Int){
        answered = false
        button_confirm_next!!.setText(R.string.confirm)
        button_confirm_next?.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null)
        rb1!!.setBackgroundResource(R.drawable.custom_divider)
        rb2!!.setBackgroundResource(R.drawable.custom_divider)
        rb3!!.setBackgroundResource(R.drawable.custom_divider)
        rb4!!.setBackgroundResource(R.drawable.custom_divider)
        rbGroup!!.clearCheck()
        // Guards against questionCounter being past the last position; in that case the views keep
        // the previous question.
        if (questionCounter + 1 <= questionCountTotal){
            var i = 0
            // Clears the highlight on every selected picker item before marking the current one,
            // so only one item stays selected.
            for(pickerItem in numberOfQuestions!!)
            {
                if (pickerItem.isSelected)
                {
                    pickerItem.isSelected =  false
                    numberOfQuestions!![i] = pickerItem
                    adapter!!.notifyItemChanged(i)
                }
                i++
            }
            numberOfQuestions!![questionCounter].isSelected = true
            adapter!!.notifyItemChanged(questionCounter)
            // For example, with questionCounter 0 and 10 questions the label ends in "1/10".
            val textQuestionCount = String.format(getText(R.string.questionxandx).toString() + "%d/%d", questionCounter + 1, questionCountTotal)
            textViewQuestionCount!!.text = textQuestionCount
            currentQuestion = cloned_question_list!![positionOfQuestion]
            tvQuestion!!.text = cloned_question_list!![positionOfQuestion].question
            rb1!!.text = cloned_question_list!![positionOfQuestion].answer1
            rb2!!.text = cloned_question_list!![positionOfQuestion].answer2
            rb3!!.text = cloned_question_list!![positionOfQuestion].answer3
            rb4!!.text = cloned_question_list!![positionOfQuestion].answer4
        }
        // A question answered earlier is shown with its solution, and the counter is moved past it
        // as CheckAnswer would, so the next press advances instead of checking again.
        if (currentQuestion?.isAnswered == true){
            questionCounter++
            ShowSolution()
        }
    }

    /**
     * True shows the result panel and saves the score; false hides it and restores the layout used
     * while answering.
     */
    private fun ShowResult(show : Boolean){
        if (show) {
            // Percentage of right answers, rounded; for example 7 right of 9 gives 1f*7/9*100 =
            // 77.8, stored as "78%".
            val result : String = "" + Math.round(1f *score/questionCountTotal*100) + "%"
            // The test row is read, given the new result and written back on the disk executor, so
            // the main thread is not blocked.
            AppExecuter.getInstance().discIO.execute {
                val updatetest = myDb!!.questionDAO().getTestfromlist(test_id)
                updatetest.result = result
                myDb!!.questionDAO().updateTest(updatetest)
            }
            val constraintSet = ConstraintSet()
            constraintSet.clone(constraintLayout)
            // Anchors the confirm button below the result panel so the panel gets the space under
            // the answers; the false branch anchors it back to the radio group.
            constraintSet.connect(R.id.button_confirm_next,ConstraintSet.TOP,R.id.result_layout,ConstraintSet.BOTTOM,0)
            constraintSet.applyTo(constraintLayout)
            val text = String.format(getText(R.string.correct_answers).toString() + " %d", score)
            tv_correct!!.text = text
            val text2 = String.format(getText(R.string.wrong_answers).toString() + " %d", questionCountTotal - score)
            tv_wrong!!.text = text2
            tv_percent!!.text = result
            button_confirm_next!!.visibility = View.INVISIBLE
            buttonfinish!!.visibility = View.VISIBLE
            result_layout!!.visibility = View.VISIBLE
        } else{
            val constraintSet = ConstraintSet()
            constraintSet.clone(constraintLayout)
            constraintSet.connect(R.id.button_confirm_next, ConstraintSet.TOP, R.id.radio_group, ConstraintSet.BOTTOM, 0)
            constraintSet.applyTo(constraintLayout)
            button_confirm_next!!.visibility = View.VISIBLE
            buttonfinish!!.visibility = View.INVISIBLE
            result_layout!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Paints every answer red, then the right one green, and changes the button to "next"; the
     * pick the user made is not singled out here.
     */
    private fun ShowSolution(){
        button_confirm_next!!.setText(R.string.next)
        button_confirm_next!!.setCompoundDrawablesWithIntrinsicBounds(null,null, ContextCompat.getDrawable(this,R.drawable.ic_next_arrow),null)
        answered = true
        rb1!!.setBackgroundResource(R.drawable.custom_divider_red)
        rb2!!.setBackgroundResource(R.drawable.custom_divider_red)
        rb3!!.setBackgroundResource(R.drawable.custom_divider_red)
        rb4!!.setBackgroundResource(R.drawable.custom_divider_red)
        when (currentQuestion!!.rightanswer) {
            0 -> rb1!!.setBackgroundResource(R.drawable.custom_divider_green)
            1 -> rb2!!.setBackgroundResource(R.drawable.custom_divider_green)
            2 -> rb3!!.setBackgroundResource(R.drawable.custom_divider_green)
            3 -> rb4!!.setBackgroundResource(R.drawable.custom_divider_green)
        }
        // Uses the number of answers given, not the position, so the result appears only after
        // every question has been answered, whatever order the picker was used in.
        if (count_of_answered_questions == questionCountTotal)
        {
            ShowResult(true)
        } else
            {
                // The last position was answered but others are still open, so the button offers
                // to go back to the first question; the click handler wraps questionCounter to 0
                // for this case.
                if (questionCounter == questionCountTotal){
                    button_confirm_next!!.setText(R.string.to_begin)
                    button_confirm_next!!.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this,R.drawable.ic_back_arrow),null,null,null)
                }
            }
    }

    /**
     * With ads bought the screen closes at once; otherwise buttons stop responding and the
     * interstitial's dismiss or failure callback calls finish.
     */
    private fun finishTest()
    {
        if (isAdPurchased){
            finish()
        } else{
            button_confirm_next!!.isClickable = false
            buttonfinish!!.isClickable = false
            buttonrestart!!.isClickable = false
            if (mInterstitialAd != null){
                mInterstitialAd?.show(this)
            } else finish()
        }
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner; for example 1080 px at
     * density 2.75 gives 392 dp.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density

        val adWidth = (widthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    override fun onBackPressed() {
        // Leaves only when the previous press was less than 2000 ms ago; every press, including
        // the leaving one, restarts the window.
        if (backPressedTime + 2000 > System.currentTimeMillis()) finishTest()
        else Toast.makeText(this, R.string.please, Toast.LENGTH_SHORT).show()
        backPressedTime = System.currentTimeMillis()
    }

    /**
     * Binds the views and reads the intent extras; must run before LoadListOfQuestions, which uses
     * myDb, test_id and numberOfQuestions.
     */
    private fun init(){
        myDb = AppDataBase.getInstance(applicationContext)
        test_id = intent.getIntExtra("testid",0)
        recyclerView = findViewById(R.id.RecyclerPicker)
        tvQuestion = findViewById(R.id.text_view_question)
        rb1 = findViewById(R.id.radio_button1)
        rb2 = findViewById(R.id.radio_button2)
        rb3 = findViewById(R.id.radio_button3)
        rb4 = findViewById(R.id.radio_button4)
        button_confirm_next = findViewById(R.id.button_confirm_next)
        numberOfQuestions = mutableListOf()
        rbGroup = findViewById(R.id.radio_group)
        progressBar = findViewById(R.id.progressBar)
        buttonfinish = findViewById(R.id.finishbutton)
        textViewQuestionCount = findViewById(R.id.text_view_question_count)
        val tvtitle : TextView = findViewById(R.id.tv_title_test)
        tvtitle.text = intent.getStringExtra("test_title")
        buttonrestart = findViewById(R.id.resetbutton)
        result_layout = findViewById(R.id.result_layout)
        constraintLayout = findViewById(R.id.constraintLayout)
        tv_correct = findViewById(R.id.tv_correct)
        tv_wrong = findViewById(R.id.tv_wrong)
        tv_percent = findViewById(R.id.tv_percent)
    }

    private fun loadBanner() {
        AdRequest.Builder().build()
        val adSize = getAdSize()
        adView!!.adSize = adSize
        adView!!
    }

    private fun loadInterstitial() {
        val adRequest = AdRequest.Builder().build()
        isError = false
        InterstitialAd.load(
            this,
            "YOUR_INTERSTITIAL_AD_UNIT_ID",
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.i("TAG", adError.message)
                    isError = true
                    mInterstitialAd = null
                    Log.i("TAG", "onAdFailedToLoad")
                }

                // Attaches the callback created in onCreate, so closing or failing to show this ad
                // finishes the screen.
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    isError = false
                    mInterstitialAd = interstitialAd
                    Log.i("TAG", "onAdLoaded")
                    mInterstitialAd?.fullScreenContentCallback = fullScreenContentCallback
                }
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.start_test_layout)
        myToast = Toast.makeText(applicationContext, null, Toast.LENGTH_SHORT)
        val backbutton : Button = findViewById(R.id.backbutton)
        backbutton.setOnClickListener {
            finishTest()
        }
        val sharedPrefs = getSharedPreferences("ad", Context.MODE_PRIVATE)
        // Read from the "ad" preferences; when true, no ad SDK setup, banner or interstitial
        // happens in this screen.
        isAdPurchased = sharedPrefs.getBoolean("adpurchased",false)

        if (!isAdPurchased) {
            MobileAds.initialize(this) {
            }

            // Created before loadInterstitial is called so onAdLoaded can attach it to the loaded
            // ad.
            fullScreenContentCallback = object : FullScreenContentCallback(){
                override fun onAdDismissedFullScreenContent() {
                    Log.d("TAG", "The ad was dismissed.")
                    finish()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d("TAG", "The ad failed to show.")
                    finish()
                }

                // Clears the reference once shown, so the same interstitial is not shown again.
                override fun onAdShowedFullScreenContent() {
                    mInterstitialAd = null
                    Log.d("TAG", "The ad was shown.")
                }

            }

            loadInterstitial()
            val adContainerView = findViewById<FrameLayout>(R.id.framead)

            adView = AdView(this)
            adView!!.adUnitId = getString(R.string.adaptive_banner_ad_unit_id)
            adContainerView.addView(adView)
            loadBanner()
        }

        init()
        LoadListOfQuestions()

        // The first branch checks an answer, or asks for one when nothing is checked; the second
        // shows the next question, wrapping to position 0 after the last.
        button_confirm_next!!.setOnClickListener {
            recyclerView!!.smoothScrollToPosition(questionCounter)
            // Scrolling happens before the state changes, so the picker moves to the question just
            // answered or about to be shown.
            if (!answered) {
                if (!rb1!!.isChecked && !rb2!!.isChecked && !rb3!!.isChecked && !rb4!!.isChecked) {
                    myToast?.setText(R.string.selectanswer)
                    myToast?.show() ?: return@setOnClickListener
                } else {
                    CheckAnswer()
                }
            } else {
                if (questionCounter == questionCountTotal){
                    questionCounter = 0
                    recyclerView!!.smoothScrollToPosition(questionCounter)
                    ShowNextQuestion(questionCounter)
                } else {
                    ShowNextQuestion(questionCounter)
                }
            }
        }
        buttonfinish!!.setOnClickListener {
            finishTest()
        }

        // Restart resets the test in place without reloading questions from the database.
        buttonrestart!!.setOnClickListener {
            RestartTest()
        }
    }
}
