/*
 * Drives MainActivity and the editors it opens, on a real Room database that is reset before each
 * test. Each test clicks the real views, runs the disc executor and main looper through
 * TestSupport.settle(), then checks both the RecyclerView rows and the stored rows. Child screens
 * are built separately from the intents the parent starts. Results go back through receiveResult,
 * and the parent is paused and resumed around each child to match the real lifecycle. The tall
 * qualifier keeps every row laid out, so items() can reach each view holder.
 */
package fenritra.testmaker

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import fenritra.testmaker.database.AppDataBase
import fenritra.testmaker.database.Test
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import org.junit.Test as JTest

/** The main list and the screens it opens to add, edit, delete and lock tests. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, because setUp replaces the database singleton after the object is built.
     */
    private val dao get() = AppDataBase.getInstance(app).questionDAO()

    @Before
    fun setUp() = TestSupport.resetDatabase()

    @JTest
    fun listsTestsWithCountResultAndLockAndRefreshesOnResume() {
        // Beta's fourth argument is a password, so its row counts as locked. Alpha is left with
        // the default password.
        TestSupport.onDisc {
            dao.insertTest(Test("Alpha", "75%", 3))
            dao.insertTest(Test("Beta", "---", 1, "12", 9999, 1, 1, 1))
        }
        val main = startMain()
        val alpha = row(main.get(), "Alpha")
        assertEquals("Questions: 3", alpha.text(R.id.tvquestioncuantity))
        assertEquals("Last result: 75%", alpha.text(R.id.tvResult))
        assertEquals(View.VISIBLE, alpha.findViewById<View>(R.id.imEdit).visibility)
        // The row of a test that has a password hides its edit button.
        assertEquals(View.GONE, row(main.get(), "Beta").findViewById<View>(R.id.imEdit).visibility)

        // The row is inserted behind the open screen. It only appears after pause/resume, which
        // shows that the list reloads on resume.
        TestSupport.onDisc { dao.insertTest(Test("Gamma", "---", 0)) }
        main.pause().resume()
        TestSupport.settle()
        assertEquals(listOf("Alpha", "Beta", "Gamma"), titles(main.get()))
    }

    @JTest
    fun addButtonCreatesTestWithTwoQuestions() {
        val main = startMain()
        // The add button must open AddTestActivity with isnewtest set to true.
        main.get().findViewById<View>(R.id.bAddTest).performClick()
        val intent = shadowOf(main.get()).nextStartedActivity
        assertTrue(intent.getBooleanExtra("isnewtest", false))
        val add = Robolectric.buildActivity(AddTestActivity::class.java, intent).setup()

        // Adding a question before a title is typed must be refused with enter_test_name.
        add.get().findViewById<View>(R.id.addQuestion).performClick()
        assertEquals(app.getString(R.string.enter_test_name), ShadowToast.getTextOfLatestToast())
        add.get().findViewById<EditText>(R.id.edTitle).setText("Capitals")
        // The first question also checks that saving an empty form is refused.
        addQuestion(add, "Capital of France?", tryEmptyFirst = true)
        addQuestion(add, "Capital of Spain?")
        assertEquals(listOf("Capital of France?", "Capital of Spain?"), grid(add.get()).map { it.text(R.id.tvTitleName) })

        // Leaving the editor must leave the test stored, because the resumed main list then shows
        // it with two questions.
        add.get().onBackPressed()
        TestSupport.settle()
        main.pause().resume()
        TestSupport.settle()
        assertEquals(listOf("Capitals"), titles(main.get()))
        assertEquals("Questions: 2", row(main.get(), "Capitals").text(R.id.tvquestioncuantity))
        val id = TestSupport.onDisc { dao.testList.single().id }
        // Both questions had their second box ticked, so both are stored with rightanswer 1.
        assertEquals(listOf(1, 1), TestSupport.onDisc { dao.getQuestionsFromTest(id).map { it.rightanswer } })
    }

    @JTest
    fun editButtonAddsRenamesEditsAndDeletesQuestions() {
        val old = TestSupport.seed("Old", "Q1", "Q2")
        val main = startMain()
        row(main.get(), "Old").findViewById<View>(R.id.imEdit).performClick()
        val intent = shadowOf(main.get()).nextStartedActivity
        // The edit button must open the same editor in edit mode, with the seeded test's id.
        assertFalse(intent.getBooleanExtra("isnewtest", true))
        assertEquals(old.id, intent.getIntExtra("testid", 0))
        val add = Robolectric.buildActivity(AddTestActivity::class.java, intent).setup()
        TestSupport.settle()

        addQuestion(add, "Q3")
        val title = add.get().findViewById<EditText>(R.id.edTitle)
        // The title button is clicked before and after the new text. After the second click, the
        // stored title must change.
        add.get().findViewById<View>(R.id.buttonTitle).performClick()
        title.setText("New")
        add.get().findViewById<View>(R.id.buttonTitle).performClick()
        TestSupport.settle()
        assertEquals("New", TestSupport.onDisc { dao.getTestfromlist(old.id).title })

        // Index 1 is Q2 in the seeded order. The editor must open in edit mode under the extra's
        // spelling "edditing".
        grid(add.get())[1].findViewById<View>(R.id.editMatButton).performClick()
        val editIntent = shadowOf(add.get()).nextStartedActivity
        assertTrue(editIntent.getBooleanExtra("edditing", false))
        // The question editor is built as a separate activity. The test editor is paused while it
        // runs and resumed afterwards so its grid reloads.
        add.pause()
        val edit = Robolectric.buildActivity(AddQuestionActivity::class.java, editIntent).setup().get()
        assertEquals("Q2", edit.findViewById<EditText>(R.id.edQuestion).text.toString())
        edit.findViewById<EditText>(R.id.edQuestion).setText("Q2 edited")
        edit.findViewById<View>(R.id.fb_save).performClick()
        TestSupport.settle()
        assertTrue(edit.isFinishing)
        add.resume()
        TestSupport.settle()

        // Deleting Q1 through the confirm dialog must leave only the edited Q2 and Q3.
        grid(add.get())[0].findViewById<View>(R.id.trashMatbutton).performClick()
        confirm()
        assertEquals(listOf("Q2 edited", "Q3"), grid(add.get()).map { it.text(R.id.tvTitleName) })

        add.get().onBackPressed()
        TestSupport.settle()
        main.pause().resume()
        TestSupport.settle()
        assertEquals("Questions: 2", row(main.get(), "New").text(R.id.tvquestioncuantity))
        // Sorted, so the check does not depend on the order of questionList.
        assertEquals(listOf("Q2 edited", "Q3"), TestSupport.onDisc { dao.questionList.map { it.question }.sorted() })
    }

    @JTest
    fun titleSavedInTheEditorSurvivesAQuestionDeleteAndCanBeRenamedBack() {
        val test = TestSupport.seed("Old", "Q1", "Q2")
        val main = startMain()
        row(main.get(), "Old").findViewById<View>(R.id.imEdit).performClick()
        val add = Robolectric.buildActivity(AddTestActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        TestSupport.settle()
        fun rename(title: String) {
            add.findViewById<View>(R.id.buttonTitle).performClick()
            add.findViewById<EditText>(R.id.edTitle).setText(title)
            add.findViewById<View>(R.id.buttonTitle).performClick()
            TestSupport.settle()
        }
        // Reads the stored title and question count together as a pair.
        fun stored() = TestSupport.onDisc { dao.getTestfromlist(test.id) }.let { it.title to it.numberofquestions }

        rename("New")
        grid(add)[0].findViewById<View>(R.id.trashMatbutton).performClick()
        confirm()
        // Deleting a question must not bring back the old title, and the count must fall from 2 to
        // 1.
        assertEquals("New" to 1, stored())
        // Renaming back to the earlier title must still be saved.
        rename("Old")
        assertEquals("Old" to 1, stored())
    }

    @JTest
    fun trashDeletesTestWithItsQuestionsAndLinks() {
        val keep = TestSupport.seed("Keep", "K1")
        val gone = TestSupport.seed("Gone", "G1", "G2")
        val main = startMain()
        // Deleting one test must remove its questions and links but leave the other test
        // untouched.
        row(main.get(), "Gone").findViewById<View>(R.id.imTrash).performClick()
        confirm()
        assertEquals(listOf("Keep"), titles(main.get()))
        TestSupport.onDisc {
            assertEquals(listOf("Keep"), dao.testList.map { it.title })
            assertEquals(listOf("K1"), dao.questionList.map { it.question })
            assertEquals(0, dao.getTestQuestionwithtestid(gone.id).size)
            assertEquals(1, dao.getTestQuestionwithtestid(keep.id).size)
        }
    }

    @JTest
    fun lockTakesOneToFourDigitsAndUnlocksOnlyWithTheSamePassword() {
        val test = TestSupport.seed("Secret")
        val main = startMain()
        fun password() = TestSupport.onDisc { dao.getTestfromlist(test.id).password }
        fun lockWith(typed: String) {
            row(main.get(), "Secret").findViewById<View>(R.id.imLock).performClick()
            confirm(typed)
        }
        fun editVisibility() = row(main.get(), "Secret").findViewById<View>(R.id.imEdit).visibility

        // Five digits, letters and empty input must all leave the password as the single space of
        // an unlocked test.
        for (bad in listOf("12345", "ab", "")) {
            lockWith(bad)
            assertEquals(" ", password())
        }
        lockWith("12")
        assertEquals("12", password())
        assertEquals(View.GONE, editVisibility())

        // Pressing lock on a locked test asks for the password. A wrong one shows wrong_password
        // and keeps the lock.
        lockWith("99")
        assertEquals(app.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast())
        assertEquals("12", password())
        // The matching password resets the value to " " and shows the edit button again.
        lockWith("12")
        assertEquals(" ", password())
        assertEquals(View.VISIBLE, editVisibility())
    }

    /** Presses "add question", saves a question ticking the second answer and hands the result back. */
    private fun addQuestion(add: ActivityController<AddTestActivity>, text: String, tryEmptyFirst: Boolean = false) {
        add.get().findViewById<View>(R.id.addQuestion).performClick()
        val request = shadowOf(add.get()).nextStartedActivityForResult
        // The editor must ask for a result with request code 0.
        assertEquals(0, request.requestCode)
        add.pause()
        val q = Robolectric.buildActivity(AddQuestionActivity::class.java, request.intent).setup().get()
        if (tryEmptyFirst) {
            q.findViewById<View>(R.id.fb_save).performClick()
            assertEquals(app.getString(R.string.enter_data), ShadowToast.getTextOfLatestToast())
            assertFalse(q.isFinishing)
        }
        q.findViewById<EditText>(R.id.edQuestion).setText(text)
        q.findViewById<View>(R.id.checkBox2).performClick()
        q.findViewById<View>(R.id.fb_save).performClick()
        TestSupport.settle()
        assertTrue(q.isFinishing)
        // The separately built activities are not linked, so the question editor's result is
        // handed to the test editor's onActivityResult by hand.
        shadowOf(add.get()).receiveResult(request.intent, shadowOf(q).resultCode, shadowOf(q).resultIntent)
        add.resume()
        TestSupport.settle()
    }

    private fun startMain(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { TestSupport.settle() }

    /** Clicks the positive button of the latest dialog, typing into its field first if given. */
    private fun confirm(typed: String? = null) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The dialog's field is found by searching its view tree, because no id for it is used
        // here.
        if (typed != null) findEdit(dialog.window!!.decorView)!!.setText(typed)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.settle()
    }

    /**
     * Searches depth first and returns the first EditText in child order, or null if there is
     * none.
     */
    private fun findEdit(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findEdit(g.getChildAt(it)) } }

    private fun items(rv: RecyclerView): List<View> {
        // Idling 100 ms lets pending layout and animation run, so every adapter position has a
        // bound view holder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The !! fails if a row is not laid out. The tall screen qualifier keeps all rows on
        // screen.
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun grid(add: Activity) = items(add.findViewById(R.id.rVQuestions))
    private fun titles(main: Activity) = items(main.findViewById(R.id.rvTests)).map { it.text(R.id.tvTitleName) }
    /**
     * single() fails on both a missing title and a duplicate title.
     */
    private fun row(main: Activity, title: String) =
        items(main.findViewById(R.id.rvTests)).single { it.text(R.id.tvTitleName) == title }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
}
