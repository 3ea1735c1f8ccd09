/*
 * Robolectric tests of the AI button on the main screen, run against a local HTTP server on port
 * 8787. A stub server returns generated questions, and a counting server replies with canned
 * statuses and bodies. Each case fills the topic dialog and clicks Generate. It then idles the
 * main looper and disc queue until a row or a toast appears. Cases check what gets saved, which
 * topics are refused before any request, and which toast each server failure produces.
 */
package fenritra.testmaker

import aiserver.AiServerStub
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.sun.net.httpserver.HttpServer
import fenritra.testmaker.database.AppDataBase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class AiTestCreatorTest {
    /**
     * A fresh folder per test, handed to the stub through the firebase.stub.dir property in setUp
     * and cleared in tearDown.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use asks getInstance again after the reset in
     * setUp.
     */
    private val dao get() = AppDataBase.getInstance(app).questionDAO()
    private lateinit var main: MainActivity

    @Before fun setUp() {
        TestSupport.resetDatabase()
        System.setProperty("firebase.stub.dir", tmp.root.path) // AiTestCreator logs requests to storage
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.settle()
    }

    @After fun tearDown() { System.clearProperty("firebase.stub.dir") }

    /** Opens the AI dialog from the main screen's button and clicks Generate with topic. */
    private fun generate(topic: String, count: String? = null) {
        // A dialog still showing from the last round is reused; otherwise the AI button is clicked
        // to open a new one.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            ?: main.findViewById<View>(R.id.bAiTest).performClick().let { ShadowDialog.getLatestDialog() }
        dialog.findViewById<EditText>(R.id.etTopic).setText(topic)
        val chips = dialog.findViewById<ChipGroup>(R.id.groupCount)
        // single throws unless exactly one chip shows the given count; with no count the dialog's
        // own choice stays.
        if (count != null) (0 until chips.childCount).map { chips.getChildAt(it) as Chip }.single { it.text.toString() == count }.isChecked = true
        dialog.findViewById<View>(R.id.btnGenerate).performClick()
    }

    /** Idles the main looper and the disc queue in short steps until done() holds (15 s at most). */
    private fun waitUntil(done: () -> Boolean) {
        // Example: with 50 ms sleeps the loop gets about 300 rounds before check fails with "timed
        // out".
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            // Each round also drains the disc queue, since the AI result is saved there before the
            // list reloads.
            TestSupport.settle(1)
        }
    }

    /** A server on the app's AI address giving status and body to every request; counts requests. */
    private fun serve(requests: AtomicInteger, answer: () -> Pair<Int, String>): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 8787), 0).apply {
            // The body is read in full before replying, and each request is counted whatever the
            // reply.
            createContext("/") { ex ->
                ex.requestBody.readBytes()
                requests.incrementAndGet()
                val (status, body) = answer()
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }

    @Test
    fun aiButtonTurnsTopicIntoTestOfChosenSize() {
        // use stops the stub even when waitUntil times out.
        AiServerStub(8787).start().use {
            generate("Solar system", count = "5")
            val rv = main.findViewById<RecyclerView>(R.id.rvTests)
            waitUntil { rv.adapter!!.itemCount == 1 }
        }
        val test = TestSupport.onDisc { dao.testList.single() }
        // The topic becomes the title and the chosen chip sets the question count.
        assertEquals("Solar system" to 5, test.title to test.numberofquestions)
        val questions = TestSupport.onDisc { dao.getQuestionsFromTest(test.id) }
        assertEquals(5, questions.size)
        // The first stored question and its right answer are the ones the stub generates for this
        // topic.
        assertEquals("Question 1 about Solar system?" to 1, questions[0].question to questions[0].rightanswer)
    }

    @Test
    fun topicsInOtherScriptsAndWithHarmlessStemsAreSentAsTyped() {
        // Non-Latin scripts and a topic with a stem that looks harmful but is harmless; each
        // should be saved as typed.
        val topics = listOf("Вакцинация", "Радикалы и корни", "भारत का इतिहास", "Ελληνική ιστορία", "日本の歴史", "Lịch sử")
        val rv = main.findViewById<RecyclerView>(R.id.rvTests)
        AiServerStub(8787).start().use {
            for ((i, topic) in topics.withIndex()) {
                generate(topic, count = "5")
                // Each topic adds one row, so after topic i the list holds i + 1 tests.
                waitUntil { rv.adapter!!.itemCount == i + 1 }
            }
        }
        // Titles come back byte for byte and in the order they were created.
        assertEquals(topics, TestSupport.onDisc { dao.testList.map { it.title } })
    }

    @Test
    fun badTopicsAreRefusedWithoutRequest() {
        val requests = AtomicInteger()
        // Answers 500 so that any request that slipped through would be counted.
        val server = serve(requests) { 500 to "" }
        try {
            // Too short, not words, and digits only give invalid_topic; two blocked themes give
            // blocked_topic.
            val cases = listOf(
                "ab" to R.string.invalid_topic,
                "Brr psst" to R.string.invalid_topic, "123 456" to R.string.invalid_topic,
                "История бомбардировок" to R.string.blocked_topic, "Идеология нацизма" to R.string.blocked_topic)
            for ((topic, message) in cases) {
                generate(topic)
                assertEquals(topic, app.getString(message), ShadowToast.getTextOfLatestToast())
            }
            // Drains pending work first so a late request would still show in the count.
            TestSupport.settle()
            assertEquals(0, requests.get())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun serverFailuresShowTheirMessageAndAddNothing() {
        val aiError = app.getString(R.string.ai_error)
        // Each reply is paired with its toast: an HTTP status, two server error codes, an empty
        // question list and two bodies that fail JSON parsing.
        val cases = listOf(
            (500 to "{}") to "$aiError: HTTP_500",
            (200 to """{"ok":false,"error":"invalid_topic"}""") to app.getString(R.string.invalid_topic),
            (200 to """{"ok":false,"error":"Theme Blocked"}""") to app.getString(R.string.blocked_topic),
            (200 to """{"ok":true,"questions":[]}""") to aiError,
            (200 to "<html>") to "$aiError: PARSE_JSONException",
            (200 to """{"questions":[{"answer1":"a"}, 7]}""") to "$aiError: PARSE_JSONException")
        // The handler runs on the server's thread, so the reply for the current case is shared
        // through an AtomicReference.
        val answer = AtomicReference(cases[0].first)
        val requests = AtomicInteger()
        val server = serve(requests) { answer.get() }
        try {
            for ((reply, message) in cases) {
                answer.set(reply)
                // The toast count before Generate lets the wait end on this case's own toast.
                val toasts = ShadowToast.shownToastCount()
                generate("Solar system")
                waitUntil { ShadowToast.shownToastCount() > toasts }
                assertEquals(reply.second, message, ShadowToast.getTextOfLatestToast())
            }
        } finally {
            server.stop(0)
        }
        // Every case sent exactly one request, and none of them saved a test.
        assertEquals(cases.size, requests.get())
        assertEquals(0, TestSupport.onDisc { dao.testList.size })
    }
}
