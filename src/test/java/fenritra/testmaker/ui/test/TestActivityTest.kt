/*
 * Robolectric tests that drive TestActivity the way a user reaches it: each test seeds one test
 * and its questions through the DAO, opens MainActivity, presses the first row's start button and
 * builds TestActivity from the intent that press started. Small extension helpers find views,
 * click them and read back texts, visibility and drawable resource ids, and every click is
 * followed by settle() before anything is asserted. The tests cover scoring and feedback for
 * radio, checkbox and text questions, the mistakes run and restart, navigation, images, hearts,
 * timers, recreation and process restore, the auto-advance setting and leaving the screen.
 */
package fenritra.testmaker.ui.test

import android.app.Activity
import android.content.Context.MODE_PRIVATE
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fenritra.testmaker.MainActivity
import fenritra.testmaker.R
import fenritra.testmaker.TestSupport.onDisc
import fenritra.testmaker.TestSupport.resetDatabase
import fenritra.testmaker.TestSupport.settle
import fenritra.testmaker.database.AppDataBase
import fenritra.testmaker.database.AppExecuter
import fenritra.testmaker.database.Question
import fenritra.testmaker.database.Test
import fenritra.testmaker.database.TestQuestion
import fenritra.testmaker.utils.TimerTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class TestActivityTest {
    /**
     * The Robolectric application, used for the database, the settings preferences, string
     * resources and the files directory.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks AppDataBase.getInstance again instead of holding one DAO in a
     * field.
     */
    private val dao get() = AppDataBase.getInstance(app).questionDAO()
    /**
     * Option ids in option order: index 0 is the first answer, so in radioQuestions radio_button1
     * is "right" and radio_button2 is "wrong".
     */
    private val radios = intArrayOf(R.id.radio_button1, R.id.radio_button2, R.id.radio_button3, R.id.radio_button4)
    /**
     * In threeKinds the checkbox question counts as right only with boxes[0] and boxes[2] ticked,
     * in either order, as the mistakes test shows.
     */
    private val boxes = intArrayOf(R.id.checkBox_button1, R.id.checkBox_button2, R.id.checkBox_button3, R.id.checkBox_button4)

    /**
     * Runs before each test, so start inserts into an empty database and testList.single() later
     * finds exactly the seeded test.
     */
    @Before
    fun setUp() = resetDatabase()

    /** A radio question (right: "4", index 1, with an explanation), a checkbox one (902: "2" and "5"), a text one (8: answer1). */
    private fun threeKinds() = arrayOf(
        Question("2+2?", "3", "4", "5", "6", "", "", "", 1, "Two and two make four", "", ""),
        Question("Primes?", "2", "4", "5", "9", 902),
        Question("Capital of France?", "Paris", "", "", "", 8),
    )

    /**
     * Question n is titled "Qn"; the tests treat its first option as the correct one.
     */
    private fun radioQuestions(n: Int) = Array(n) { Question("Q${it + 1}", "right", "wrong", "", "", 0) }

    /** Saves an unshuffled test as the editors do (test, questions, links), opens the main list
     *  and presses the row's start button; returns the main screen and the started test screen. */
    private fun start(vararg questions: Question, attempts: Int = 1, timer: Int = 9999, auto: Boolean = false):
            Pair<ActivityController<MainActivity>, ActivityController<TestActivity>> {
        // commit() writes synchronously, so the auto mode flag is stored before TestActivity reads
        // it on creation.
        app.getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("is_auto_mode", auto).commit()
        onDisc {
            dao.insertTest(Test("Quiz", "---", questions.size, " ", timer, 0, 0, attempts))
            // The new test's id is read back as the last row of testList, and each question's id
            // the same way, to build the TestQuestion links.
            val id = dao.testList.last().id
            for (q in questions) {
                dao.insertQuestion(q)
                dao.insertTestQuestion(TestQuestion(id, dao.questionList.last().id))
            }
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        // Without the settle() above, the list may not be bound yet,
        // findViewHolderForAdapterPosition(0) returns null and the !! throws.
        main.get().findViewById<RecyclerView>(R.id.rvTests).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<View>(R.id.start_test).performClick()
        settle()
        // Robolectric records the started intent instead of launching it, so TestActivity is built
        // here from the same extras MainActivity put in.
        val intent = shadowOf(main.get()).nextStartedActivity
        // The main screen is returned too, so a test can pause and resume it and read the row
        // again.
        return main to Robolectric.buildActivity(TestActivity::class.java, intent).setup().also { settle() }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { settle() }
    /**
     * The resource id the view's background was created from, so colours are compared as ids such
     * as R.drawable.custom_divider_green.
     */
    private fun Activity.background(id: Int) = shadowOf(findViewById<View>(id).background).createdFromResId
    private fun Activity.picker(pos: Int): View =
        findViewById<RecyclerView>(R.id.RecyclerPicker).findViewHolderForAdapterPosition(pos)!!.itemView
    /**
     * The picker item's card background: picker_item_background while unanswered,
     * picker_great_result when right and picker_bad_result when wrong, as the tests assert.
     */
    private fun Activity.mark(pos: Int) = shadowOf(picker(pos).findViewById<View>(R.id.cardbackground).background).createdFromResId
    /**
     * Each click toggles a box; with no ids it confirms with nothing ticked.
     */
    private fun Activity.tick(vararg ids: Int) {
        ids.forEach { findViewById<CheckBox>(it).performClick() }
        click(R.id.only_confirm_button)
    }
    private fun Activity.type(answer: String) {
        findViewById<EditText>(R.id.editTextText).setText(answer)
        click(R.id.only_confirm_button)
    }
    private fun Activity.feedback() =
        shadowOf(findViewById<ImageView>(R.id.image_feedback).drawable).createdFromResId
    /**
     * Acts on the most recent dialog, which must be an AlertDialog or the cast throws.
     */
    private fun press(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        settle()
    }
    private fun pressYes() = press(DialogInterface.BUTTON_POSITIVE)
    private fun pressNo() = press(DialogInterface.BUTTON_NEGATIVE)
    /**
     * Advances the main looper's clock, running every task posted with a delay that falls due,
     * such as countdown ticks and auto-advance.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @org.junit.Test
    fun startedFromTheListScoresAndSavesTheResult() {
        // One right radio answer and one wrong text answer: 1 of 2 correct gives 50%.
        val (main, test) = start(Question("2+2?", "3", "4", "5", "6", 1), Question("Capital of France?", "Paris", "", "", "", 8))
        val a = test.get()
        assertEquals("Quiz", a.text(R.id.tv_title_test))
        assertEquals("2+2?", a.text(R.id.text_view_question))
        a.click(R.id.radio_button2)
        a.click(R.id.animatedMaterialButtonNext)
        assertEquals("Capital of France?", a.text(R.id.text_view_question))
        a.type("London")
        assertTrue(a.shown(R.id.result_layout))
        assertEquals(app.getString(R.string.percent_of_correct) + " 50%", a.text(R.id.tv_percent))

        a.click(R.id.finishbutton)
        assertTrue(a.isFinishing)
        // The saved result keeps its leading space, " 50%", and the list row shows it after
        // last_result.
        assertEquals(" 50%", onDisc { dao.testList.single().result })
        // Pausing and resuming the main screen is what brings the saved result into the row read
        // below.
        main.pause().resume()
        settle()
        val row = main.get().findViewById<RecyclerView>(R.id.rvTests).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(app.getString(R.string.last_result) + " 50%", row.findViewById<TextView>(R.id.tvResult).text.toString())
    }

    @org.junit.Test
    fun scoresRadioCheckboxAndTextAnswersWithFeedback() {
        // Right answers: radio 1, checkbox none, text 1, so 2 of 3 correct, which the percent
        // shows rounded as 67%.
        val a = start(*threeKinds()).second.get()
        // Radio, right: the feedback, the options coloured by correctness, the explanation, a green picker item.
        a.click(R.id.radio_button2)
        assertEquals(R.drawable.ic_correct, a.feedback())
        assertEquals(R.drawable.custom_divider_green, a.background(R.id.radio_button2))
        assertEquals(R.drawable.custom_divider_red, a.background(R.id.radio_button1))
        assertTrue(a.shown(R.id.expl_constraint))
        assertEquals("Two and two make four", a.text(R.id.expl_text))
        assertEquals(R.drawable.picker_great_result, a.mark(0))

        // Checkbox: nothing ticked only asks for an option; one of the two right ones is wrong.
        a.click(R.id.animatedMaterialButtonNext)
        assertFalse(a.shown(R.id.expl_constraint))
        // Confirming with no box ticked only shows a toast; the mark stays unanswered, so it does
        // not count as a mistake.
        a.tick()
        assertEquals(app.getString(R.string.select_at_least_one_option), ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.picker_item_background, a.mark(1))
        a.tick(boxes[0])
        assertEquals(R.drawable.ic_wrong, a.feedback())
        assertEquals(R.drawable.picker_bad_result, a.mark(1))
        // After a wrong answer the missed right option is green and the ticked wrong one red.
        assertEquals(R.drawable.custom_divider_green, a.background(boxes[2]))
        assertEquals(R.drawable.custom_divider_red, a.background(boxes[1]))
        assertFalse(a.shown(R.id.only_confirm_button))

        // Text: compared trimmed and in lower case; the field then shows the expected answer.
        a.click(R.id.animatedMaterialButtonNext)
        a.type("  PARIS ")
        assertEquals(R.drawable.picker_great_result, a.mark(2))
        assertEquals("Paris", a.text(R.id.editTextText))
        assertEquals(app.getString(R.string.correct_answers) + " 2", a.text(R.id.tv_correct))
        assertTrue(a.text(R.id.tv_percent).endsWith(" 67%"))
        assertFalse(a.shown(R.id.mistakes_prompt)) // one mistake only
    }

    @org.junit.Test
    fun mistakesRunReplaysOnlyWrongAnswersAndRestartBringsAllBack() {
        // Wrong, right, wrong: 1 of 3 correct gives 33%, and two mistakes show the mistakes
        // prompt.
        val (_, test) = start(*threeKinds())
        var a = test.get()
        a.click(R.id.radio_button1)                  // wrong
        a.click(R.id.animatedMaterialButtonNext)
        a.tick(boxes[2], boxes[0])                   // right, in another order
        a.click(R.id.animatedMaterialButtonNext)
        a.type("London")                             // wrong
        assertTrue(a.text(R.id.tv_percent).endsWith(" 33%"))
        assertTrue(a.shown(R.id.mistakes_prompt))

        a.click(R.id.btn_mistakes_yes)
        test.recreate()                              // turning the screen keeps the run and the full set
        settle()
        a = test.get()
        // The mistakes run holds only the two wrong questions.
        assertEquals(2, a.findViewById<RecyclerView>(R.id.RecyclerPicker).adapter!!.itemCount)
        assertFalse(a.shown(R.id.result_layout))
        assertEquals("2+2?", a.text(R.id.text_view_question))
        a.click(R.id.radio_button2)
        a.click(R.id.animatedMaterialButtonNext)
        assertEquals("Capital of France?", a.text(R.id.text_view_question))
        a.type("paris")
        // Both replayed answers right shows 100% for this run, while the stored result below stays
        // at the full run's value.
        assertTrue(a.text(R.id.tv_percent).endsWith(" 100%"))
        assertEquals(" 33%", onDisc { dao.testList.single().result }) // only a full run is saved

        a.click(R.id.resetbutton)
        pressYes()
        // Restart brings back all three questions with unanswered marks and plain option
        // backgrounds.
        assertEquals(3, a.findViewById<RecyclerView>(R.id.RecyclerPicker).adapter!!.itemCount)
        assertEquals(R.drawable.picker_item_background, a.mark(0))
        assertFalse(a.shown(R.id.result_layout))
        assertEquals("2+2?", a.text(R.id.text_view_question))
        assertEquals(R.drawable.custom_divider, a.background(R.id.radio_button2))
        a.click(R.id.radio_button2)
        a.click(R.id.animatedMaterialButtonNext)
        a.tick(boxes[0], boxes[2])
        a.click(R.id.animatedMaterialButtonNext)
        a.type("Paris")
        // A full run with all three right does replace the stored result.
        assertEquals(" 100%", onDisc { dao.testList.single().result })
    }

    @org.junit.Test
    fun prevNextAndThePickerMoveBetweenQuestions() {
        // Twelve questions, so eleven Next presses reach the last one.
        val a = start(*radioQuestions(12)).second.get()
        val picker = a.findViewById<RecyclerView>(R.id.RecyclerPicker)
        assertFalse(a.shown(R.id.animatedMaterialButtonPrev))
        assertTrue(a.shown(R.id.pickerArrow))
        repeat(11) { a.click(R.id.animatedMaterialButtonNext) }
        // Lets the picker's scroll finish before checking that item 11 is fully visible.
        idle(1)
        assertEquals("Q12", a.text(R.id.text_view_question))
        assertFalse(a.shown(R.id.animatedMaterialButtonNext))
        assertTrue(a.shown(R.id.animatedMaterialButtonPrev))
        assertEquals(11, (picker.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition())
        assertEquals(View.VISIBLE, a.picker(11).findViewById<View>(R.id.pickerArrow).visibility)

        // Picker positions start at 0, so position 9 opens Q10.
        a.picker(9).performClick()
        settle()
        assertEquals("Q10", a.text(R.id.text_view_question))
        a.click(R.id.radio_button1)                  // answered: prev/next step from this question
        a.click(R.id.animatedMaterialButtonPrev)
        assertEquals("Q9", a.text(R.id.text_view_question))
        a.click(R.id.animatedMaterialButtonNext)
        a.click(R.id.animatedMaterialButtonNext)
        assertEquals("Q11", a.text(R.id.text_view_question))
        // The arrow follows the current question: visible on item 11 at the end, hidden on item 9
        // after moving on.
        assertEquals(View.INVISIBLE, a.picker(9).findViewById<View>(R.id.pickerArrow).visibility)
        assertEquals(R.drawable.picker_great_result, a.mark(9))
    }

    @org.junit.Test
    fun questionImageShowsTheLocalFileOrElseTheRemoteUrl() {
        val file = java.io.File(app.filesDir, "q.png").apply { writeBytes(byteArrayOf(1)) }
        fun imaged(local: String, remote: String) = Question("Q", "a", "b", "", "", "", "", "", 0, "", local, remote)
        // Questions: no image, a missing local file with no URL, an existing local file, and a
        // missing local file with a remote URL; the expected visibility is false, false, true,
        // true.
        val a = start(
            Question("Q", "a", "b", "", "", 0), imaged("file:///missing.png", ""),
            imaged(android.net.Uri.fromFile(file).toString(), ""), imaged("file:///missing.png", "http://127.0.0.1:9/q.png"),
        ).second.get()
        // Image-less questions first: a load still running would show the view again.
        val shown = listOf(false, false, true, true).map { expected ->
            (a.shown(R.id.image_for_question) == expected).also { a.click(R.id.animatedMaterialButtonNext) }
        }
        assertEquals(listOf(true, true, true, true), shown)
    }

    @org.junit.Test
    fun threeMistakesUseUpTheHeartsAndDisableTheTest() {
        // Four questions with attempts = 2; the hearts row shows from the start.
        val a = start(*radioQuestions(4), attempts = 2).second.get()
        assertTrue(a.shown(R.id.linear_heart))
        repeat(2) {
            a.click(R.id.radio_button2)
            a.click(R.id.animatedMaterialButtonNext)
        }
        assertFalse(a.shown(R.id.result_layout))
        // The third wrong answer ends the run: after a second the result shows, no mistakes prompt
        // is offered and " 0%" is saved.
        a.click(R.id.radio_button2)
        idle(1)
        assertTrue(a.shown(R.id.result_layout))
        assertFalse(a.shown(R.id.mistakes_prompt))
        assertEquals(" 0%", onDisc { dao.testList.single().result })
        for (heart in listOf(R.id.heart_full_1, R.id.heart_full_2, R.id.heart_full_3))
            // Each full heart is clipped to zero height, so none remain.
            assertEquals(0, a.findViewById<View>(heart).clipBounds.height())

        a.click(R.id.resetbutton)                    // restart, then "no": still disabled
        // Declining the restart leaves the test disabled: answering Q4 right neither marks it nor
        // counts it.
        pressNo()
        a.click(R.id.animatedMaterialButtonNext)
        assertEquals("Q4", a.text(R.id.text_view_question))
        a.click(R.id.radio_button1)
        assertEquals(R.drawable.picker_item_background, a.mark(3))
        assertEquals(app.getString(R.string.correct_answers) + " 0", a.text(R.id.tv_correct))
    }

    @org.junit.Test
    fun timerExpiryCountsAsWrongAndTheNextQuestionGetsItsOwnTime() {
        // A 2 second timer per question; Next stays hidden and the picker does not move while the
        // clock runs.
        val a = start(*radioQuestions(2), timer = 2).second.get()
        assertTrue(a.shown(R.id.timerText))
        assertFalse(a.shown(R.id.animatedMaterialButtonNext))
        a.picker(1).performClick() // the picker is locked while the clock runs
        settle()
        assertEquals("Q1", a.text(R.id.text_view_question))

        // Four seconds pass the 2 second limit, so Q1 is marked wrong and the timer hides.
        idle(4)
        assertEquals(R.drawable.picker_bad_result, a.mark(0))
        assertFalse(a.shown(R.id.timerText))
        a.click(R.id.animatedMaterialButtonNext)
        // The next question's clock starts when it is shown and stops on answering, so the later
        // wait leaves its right mark: 1 of 2 gives 50%.
        assertTrue(a.shown(R.id.timerText))
        a.click(R.id.radio_button1)
        assertFalse(a.shown(R.id.timerText))
        idle(4)
        assertEquals(R.drawable.picker_great_result, a.mark(1))
        assertTrue(a.text(R.id.tv_percent).endsWith(" 50%"))
    }

    @org.junit.Test
    fun aPastEndTimeStopsTheRunningCountdown() {
        val timer = TimerTextView(app)
        timer.setEndTime(System.currentTimeMillis() + 60_000)
        // The second, past end time replaces the minute-long countdown, so after three seconds the
        // text reads 00:00.
        timer.setEndTime(System.currentTimeMillis() - 1)
        idle(3)
        assertEquals("00:00", timer.text.toString())
    }

    @org.junit.Test
    fun anEmptyTestOpensWithoutQuestions() {
        // Called with no questions: the test has zero questions, the progress bar hides and the
        // picker is empty.
        val a = start().second.get()
        assertFalse(a.shown(R.id.progressBar))
        assertEquals(0, a.findViewById<RecyclerView>(R.id.RecyclerPicker).adapter!!.itemCount)
    }

    @org.junit.Test
    fun recreatedWhileTheQuestionsLoadShowsThemOnceLoaded() {
        val intent = start(*radioQuestions(2)).second.get().intent
        // The latch keeps the disc executor busy, so TestActivity's question load cannot finish
        // before the recreate.
        val gate = CountDownLatch(1)
        AppExecuter.getInstance().discIO.execute { gate.await() }   // the load waits behind this
        val test = try {
            Robolectric.buildActivity(TestActivity::class.java, intent).setup().recreate()
        } finally {
            // Released in finally so the blocked task ends even if building the activity throws.
            gate.countDown()
        }
        settle()
        assertEquals("Q1", test.get().text(R.id.text_view_question))
        assertFalse(test.get().shown(R.id.progressBar))
    }

    @org.junit.Test
    fun progressSurvivesRecreationAndProcessRestore() {
        val (_, test) = start(*threeKinds())
        // Answer the first question, then recreate: the answer, its colours and its mark must come
        // back.
        test.get().click(R.id.radio_button2)
        test.recreate()
        settle()
        var a = test.get()
        assertEquals("2+2?", a.text(R.id.text_view_question))
        assertEquals(R.drawable.custom_divider_green, a.background(R.id.radio_button2))
        assertEquals(R.drawable.picker_great_result, a.mark(0))
        a.click(R.id.animatedMaterialButtonNext)
        a.tick(boxes[0], boxes[2])

        // The process dies: a new activity gets only the saved state and the lists written in onPause.
        val state = Bundle()
        test.pause().saveInstanceState(state).stop().destroy()
        val restored = Robolectric.buildActivity(TestActivity::class.java, a.intent)
            .create(state).start().postCreate(state).resume().visible()
        settle()
        a = restored.get()
        // The checkbox answer does not advance, so the restored screen is still on Primes?, with
        // its right mark kept.
        assertEquals("Primes?", a.text(R.id.text_view_question))
        assertEquals(R.drawable.picker_great_result, a.mark(1))
        a.click(R.id.animatedMaterialButtonNext)
        a.type("paris")
        assertTrue(a.text(R.id.tv_percent).endsWith(" 100%"))
    }

    @org.junit.Test
    fun autoAdvanceFollowsTheSwitchKeptInSettings() {
        // Settings say auto mode, so the switch starts checked and an answer moves to Q2 within
        // three seconds.
        val (_, test) = start(*radioQuestions(3), auto = true)
        val a = test.get()
        val switch = a.findViewById<CompoundButton>(R.id.automatic_switch)
        assertTrue(switch.isChecked)
        a.click(R.id.radio_button1)
        idle(3)
        assertEquals("Q2", a.text(R.id.text_view_question))

        // With the switch off, answering Q2 leaves it on Q2 after the wait.
        switch.performClick()
        a.click(R.id.radio_button1)
        idle(3)
        assertEquals("Q2", a.text(R.id.text_view_question))
        test.pause()
        // The default here is true, so reading false proves pausing stored the switch's state.
        assertFalse(app.getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_auto_mode", true))
        val again = Robolectric.buildActivity(TestActivity::class.java, a.intent).setup().get()
        // A new screen reads the stored false: the switch starts unchecked and the auto progress
        // bar stays hidden.
        assertFalse(again.findViewById<CompoundButton>(R.id.automatic_switch).isChecked)
        assertFalse(again.shown(R.id.automatic_progressbar))
    }

    @org.junit.Test
    fun leavingTakesBackTwiceOrTheBackButtonsConfirmation() {
        val (_, test) = start(*radioQuestions(2))
        val a = test.get()
        // The first back press only shows the please toast; a second one finishes.
        a.onBackPressed()
        settle()
        assertEquals(app.getString(R.string.please), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        a.onBackPressed()
        settle()
        assertTrue(a.isFinishing)

        val b = Robolectric.buildActivity(TestActivity::class.java, a.intent).setup().get()
        settle()
        // The back button asks first: no keeps the screen, yes finishes it.
        b.click(R.id.backbutton)
        pressNo()
        assertFalse(b.isFinishing)
        b.click(R.id.backbutton)
        pressYes()
        assertTrue(b.isFinishing)
    }
}
