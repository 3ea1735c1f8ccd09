/*
 * Robolectric tests of the screen that copies all questions of a chosen test. Setup seeds a target
 * with one question and a source with two. copySource starts the screen with its extras, picks the
 * source row and confirms the dialog. It returns the result intent, and each case then checks the
 * stored tests on the disc thread.
 */
package fenritra.testmaker

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import fenritra.testmaker.database.AppDataBase
import fenritra.testmaker.database.Test
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import org.junit.Test as JTest

/** AddAllQuestionsFromAnotherTest copies a chosen test's questions into a given or a new test. */
@RunWith(RobolectricTestRunner::class)
class CopyQuestionsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dao get() = AppDataBase.getInstance(app).questionDAO()
    private lateinit var target: Test
    private lateinit var source: Test

    @Before
    fun setUp() {
        TestSupport.resetDatabase()
        // Target holds t1 and Source holds s1 and s2: three question rows before any copy.
        target = TestSupport.seed("Target", "t1")
        source = TestSupport.seed("Source", "s1", "s2")
    }

    @JTest
    fun copiesIntoTheGivenTest() {
        // idtest set with isnewtest false copies into the existing target.
        val result = copySource(target.id, false, "Target")
        assertEquals(target.id, result.getIntExtra("returningtestid", 0))
        // The result asks the caller to scroll to the end, where the copied questions are.
        assertTrue(result.getBooleanExtra("scrollToBottom", false))
        TestSupport.onDisc {
            // 1 own question plus 2 copied gives 3 in the stored count.
            assertEquals(3, dao.getTestfromlist(target.id).numberofquestions)
            assertEquals(listOf("s1", "s2", "t1"), dao.getQuestionsFromTest(target.id).map { it.question }.sorted())
            assertEquals(listOf("s1", "s2"), dao.getQuestionsFromTest(source.id).map { it.question }.sorted())
            // 5 rows means the copies are new question rows, while the source keeps its own 2.
            assertEquals(5, dao.questionList.size)
        }
    }

    @JTest
    fun copiesIntoANewTest() {
        // idtest 0 with isnewtest true makes a new test named by the title extra.
        val result = copySource(0, true, "Copy")
        TestSupport.onDisc {
            val copy = dao.testList.single { it.title == "Copy" }
            assertEquals(copy.id, result.getIntExtra("returningtestid", 0))
            assertEquals(2, copy.numberofquestions)
            assertEquals(listOf("s1", "s2"), dao.getQuestionsFromTest(copy.id).map { it.question }.sorted())
            // The existing target is left with only its own question.
            assertEquals(listOf("t1"), dao.getQuestionsFromTest(target.id).map { it.question })
            assertEquals(5, dao.questionList.size)
        }
    }

    /** Starts the screen with its extras, picks "Source", confirms and returns the OK result. */
    private fun copySource(idtest: Int, isnewtest: Boolean, title: String): Intent {
        // The screen reads idtest, isnewtest and title from its extras.
        val intent = Intent(app, AddAllQuestionsFromAnotherTest::class.java)
            .putExtra("idtest", idtest).putExtra("isnewtest", isnewtest).putExtra("title", title)
        val activity = Robolectric.buildActivity(AddAllQuestionsFromAnotherTest::class.java, intent).setup().get()
        TestSupport.settle()
        // The row's start button opens a confirmation dialog, whose positive button runs the copy.
        row(activity, "Source").findViewById<View>(R.id.start_test).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.settle()
        // After the copy the screen finishes with RESULT_OK; its result intent is what the cases
        // check.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent
    }

    private fun row(activity: Activity, title: String): View {
        // 100 ms of main-looper time lets the list load and lay out its rows first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val rv = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // single fails if no row, or more than one, carries the title.
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
            .single { it.findViewById<TextView>(R.id.tvTitleName).text.toString() == title }
    }
}
