/*
 * Checks how ImportJsonActivity handles JSON files it receives. Each case writes text to a
 * temporary file and wraps its file URI in a VIEW or SEND intent. The activity is created with
 * that intent, and the queued disc and main-looper work is allowed to settle. The test then reads
 * which activity was started, what the latest toast says and what Room stored. A successful import
 * opens MainActivity and stores the test and its questions. A rejected import starts nothing,
 * shows a toast and leaves the database empty.
 */
package fenritra.testmaker

import android.content.Intent
import android.net.Uri
import fenritra.testmaker.database.AppDataBase
import fenritra.testmaker.database.Test
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImportJsonTest {
    /**
     * Gives each test its own folder; file() creates the imported files inside it.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks the singleton afresh. A plain val would be set when the object is
     * built, before setUp drops the database, and would keep the previous test's instance.
     */
    private val dao get() = AppDataBase.getInstance(app).questionDAO()

    /**
     * Runs before every test, so each test starts with an empty database.
     */
    @Before fun setUp() = TestSupport.resetDatabase()

    /**
     * newFile() picks a new unique name on each call, so several sends in one test never overwrite
     * each other.
     */
    private fun file(text: String): Uri = Uri.fromFile(tmp.newFile().apply { writeText(text) })

    /** Runs ImportJsonActivity on intent; returns the activity it started (null if none). */
    private fun run(intent: Intent): Intent? {
        // Only create() is driven. settle() then lets the disc executor and the main looper finish
        // before the started intent is read.
        val activity = Robolectric.buildActivity(ImportJsonActivity::class.java, intent).create().get()
        TestSupport.settle()
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * The SEND path passes the file as EXTRA_STREAM, while the VIEW path passes it as intent data.
     */
    private fun send(json: String) = run(Intent(Intent.ACTION_SEND).setType("application/json")
        .putExtra(Intent.EXTRA_STREAM, file(json)))

    private fun tests(): List<Test> = TestSupport.onDisc { dao.testList }

    @org.junit.Test
    fun viewingJsonFileImportsTestAndOpensMain() {
        val json = """{"title":"Capitals","questions":[
            {"question":"Capital of France?","answer1":"Rome","answer2":"Paris","rightanswer":2}]}"""
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(file(json), "application/json")
        // Resolving through the package manager checks the manifest's intent filter, so a broken
        // filter fails this test even though the activity is built directly below.
        assertEquals(ImportJsonActivity::class.java.name,
            app.packageManager.resolveActivity(view, 0)!!.activityInfo!!.name)

        // The !! fails the test if the import started no activity.
        val started = run(view)!!

        assertEquals(MainActivity::class.java.name, started.component!!.className)
        val test = tests().single()
        // numberofquestions must come from the single question in the file.
        assertEquals("Capitals" to 1, test.title to test.numberofquestions)
        val q = TestSupport.onDisc { dao.getQuestionsFromTest(test.id) }.single()
        assertEquals("Capital of France?" to 1, q.question to q.rightanswer)
    }

    @org.junit.Test
    fun answerCodesAndSettingsAreStoredByTheRules() {
        // The six questions are stored in this order, which lets the expected code list below
        // match them one to one. The inputs cover single answers, multi answers as an array, a
        // string and a plain number, and an exact answer.
        val questions = listOf(
            """"rightanswer":3""", """"rightanswer":9""",
            """"type":"multi","rightanswer":[3,1,3,9]""", """"type":"MULTI","rightanswer":"2, 4"""",
            """"type":"multi","rightanswer":3""", """"type":"exact","rightanswer":"Paris"""")
            .joinToString(",") { """{"question":"Q","answer1":"a","answer2":"b","answer3":"c",$it}""" }
        // The mixed and attempts values vary in case, so the assertions check case handling.
        send("""{"title":"A","password":"1234","timer":"2","mixed_questions":"No",
            "mixed_answers":"no","attempts":"YES","questions":[$questions]}""")!!
        // A five-digit password and a timer of 181 sit just past the values that test C and test A
        // keep.
        send("""{"title":"B","password":"12345","timer":"181","questions":[{"question":"Q"}]}""")!!
        send("""{"title":"C","password":"12a","timer":"180","mixed_questions":"x","attempts":"2",
            "questions":[{"question":"Q"}]}""")!!

        // Destructuring assumes testList returns the tests in the order they were inserted.
        val (a, b, c) = tests()
        val codes = TestSupport.onDisc { dao.getQuestionsFromTest(a.id) }.map { it.rightanswer }
        // These are fixed expected codes, one for each question in file order. For example, a
        // single rightanswer of 9 is expected to be stored as 0.
        assertEquals(listOf(2, 0, 902, 913, 92, 8), codes)
        assertEquals(listOf(6, 6, 1, 1), listOf(a.numberofquestions, codes.size, b.numberofquestions, c.numberofquestions))
        fun settings(t: Test) = listOf(t.password, t.timer, t.mixed_questions, t.mixed_answers, t.attempts)
        // Test A keeps "1234" and timer 2. "No"/"no" become 0, and "YES" becomes 2.
        assertEquals(listOf("1234", 2, 0, 0, 2), settings(a))
        // A rejected password is stored as a single space, and timer 181 is stored as 9999.
        // Missing mixed and attempts fields default to 1.
        assertEquals(listOf(" ", 9999, 1, 1, 1), settings(b))
        // Timer 180 is kept as is. Both "x" and "2" end up as 1.
        assertEquals(listOf(" ", 180, 1, 1, 1), settings(c))
    }

    @org.junit.Test
    fun rejectedFilesShowTheirMessageAndStoreNothing() {
        val q = """{"question":"Q","answer1":"a"}"""
        fun withQuestions(qs: String) = """{"title":"T","questions":$qs}"""
        // 251 questions, one more than the 250 that the expected message allows.
        val many = JSONArray().apply { repeat(251) { put(JSONObject(q)) } }
        // Each malformed file maps to its exact toast text. A bare array or text that is not JSON
        // gives the generic error, and an empty file gives cant_read_json.
        val cases = mapOf(
            """{"title":"${"t".repeat(51)}","questions":[$q]}""" to "Error title: length>50",
            withQuestions("""[{"question":"${"q".repeat(1501)}"}]""") to "Error question: length>1500",
            withQuestions("""[$q,{"question":"Q","answer7":"${"a".repeat(1501)}"}]""") to "Error answer7: length>1500",
            withQuestions("""[{"question":"Q","explanation":"${"e".repeat(501)}"}]""") to "Error explanation: length>500",
            """{"title":"T"}""" to "Error questions: array missing",
            withQuestions("[]") to "Error questions: empty",
            withQuestions(many.toString()) to "Error questions: >250",
            withQuestions("[$q,5]") to "Error questions[1]: not an object",
            withQuestions("""[{"question":"Q","type":"multi"}]""") to "Error rightanswer: empty for type=multi",
            withQuestions("""[{"question":"Q","type":"multi","rightanswer":[0,8]}]""")
                to "Error rightanswer: indices must be 1..7 for type=multi",
            "[$q]" to app.getString(R.string.error),
            "not json" to app.getString(R.string.error),
            "" to app.getString(R.string.cant_read_json),
        )
        for ((json, message) in cases) {
            // The message doubles as the failure text, so a failing case names itself.
            assertNull(message, send(json))
            // The latest toast must be this case's own message, because toasts from earlier cases
            // are still recorded.
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        // A VIEW intent with no data must be refused with no_file_to_import.
        assertNull(run(Intent(Intent.ACTION_VIEW)))
        assertEquals(app.getString(R.string.no_file_to_import), ShadowToast.getTextOfLatestToast())
        // After all rejected imports, neither tests nor questions may exist.
        assertEquals(0, tests().size + TestSupport.onDisc { dao.questionList }.size)
    }
}
