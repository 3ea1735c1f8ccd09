/*
 * Checks the share button's publishing flow with connectivity controlled through Robolectric
 * shadows. Test rows are inserted first, then the first row's share button is clicked on a real
 * MainActivity. waitFor polls the main looper in real time while the publishing work runs. The
 * firebase.stub.dir property points the publisher's storage at the temporary folder, where
 * database.json and a storage directory hold what was published. The test then compares those
 * files, the chooser intent and the local rows. The failure test also calls TestPublisher directly
 * and checks that it emits no Success state and writes nothing.
 */
package fenritra.testmaker

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fenritra.testmaker.database.AppDataBase
import fenritra.testmaker.database.Question
import fenritra.testmaker.database.Test
import fenritra.testmaker.database.TestQuestion
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PublishTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val dao get() = AppDataBase.getInstance(app).questionDAO()
    /**
     * Published tests are expected to appear in this file under the temporary root.
     */
    private val database get() = File(tmp.root, "database.json")

    @Before fun setUp() {
        TestSupport.resetDatabase()
        // Cleared in tearDown, so the path does not leak into later tests in the same JVM.
        // StartMain keeps any value that is already set.
        System.setProperty("firebase.stub.dir", tmp.root.path)
    }

    @After fun tearDown() { System.clearProperty("firebase.stub.dir") }

    /** Robolectric's default network lacks NET_CAPABILITY_INTERNET: give it or take it away. */
    private fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Offline means the active network has capabilities without INTERNET, not that there is no
        // network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Each question has rightanswer 1. The last two strings are the local and remote image URIs.
     */
    private fun question(text: String, local: String = "", remote: String = "") =
        Question(text, "a", "b", "c", "d", "", "", "", 1, "", local, remote)

    private fun insert(test: Test, vararg questions: Question) = TestSupport.onDisc {
        dao.insertTest(test)
        // Takes the newest row's id, relying on last() being the row just inserted.
        val testId = dao.testList.last().id
        for (q in questions) {
            dao.insertQuestion(q)
            dao.insertTestQuestion(TestQuestion(testId, dao.questionList.last().id))
        }
    }

    /** Opens the main screen and clicks the share button of its first row. */
    private fun shareFirstRow(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.settle()
        val rv = activity.findViewById<RecyclerView>(R.id.rvTests)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.share_button).performClick()
        return activity
    }

    /** Idles the main looper in short steps until value gives non-null (10 s at most). */
    private fun <T> waitFor(value: () -> T?): T {
        // Real time and sleeping are needed because publishing also runs off the main thread.
        // After 10 s, check throws IllegalStateException.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    @org.junit.Test
    fun shareButtonPublishesTestWithItsImageAndOffersTheKey() {
        setOnline(true)
        val image = tmp.newFile("bird.webp").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        insert(Test("Birds", "---", 2, "12", 30, 0, 1, 2),
            question("Q1", local = Uri.fromFile(image).toString()),
            question("Q2", local = "file:///none.webp", remote = "https://example.com/q2.png"))

        val activity = shareFirstRow()
        val progress = activity.findViewById<TextView>(R.id.tvProgress)
        val shown = mutableSetOf<String>()
        // The progress text is sampled on every poll, because it may change before the chooser is
        // started.
        val chooser = waitFor {
            if (progress.isShown) shown += progress.text.toString()
            shadowOf(activity).nextStartedActivity
        }
        TestSupport.settle()

        assertTrue(app.getString(R.string.publication_starting) in shown)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The published key is the text of the share intent that the chooser wraps.
        val key = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The expected layout of database.json is tests, then the key, then the test node.
        val node = JsonParser.parseString(database.readText()).asJsonObject["tests"].asJsonObject[key].asJsonObject
        fun JsonObject.str(name: String) = this[name].asString
        // Numeric settings are stored as strings, and ownerId is the owner passed by the main
        // screen.
        assertEquals(listOf("Birds", "12", "30", "0", "1", "2", "anon"),
            listOf("name", "password", "timer", "mixed_questions", "mixed_answers", "attempts", "ownerId").map(node::str))
        // Questions are stored under their position in the test, "0" and "1".
        val q1 = node["0"].asJsonObject
        val q2 = node["1"].asJsonObject
        // Q2 keeps its existing remote URL instead of being uploaded.
        assertEquals(listOf("Q1", "Q2", "https://example.com/q2.png"), listOf(q1.str("question"), q2.str("question"), q2.str("remoteImageUrl")))
        // Q1's remote URL must be a file URI under storage that holds the same three bytes.
        val uploaded = File(Uri.parse(q1.str("remoteImageUrl")).path!!)
        assertTrue(uploaded.path.startsWith(File(tmp.root, "storage").path))
        assertArrayEquals(byteArrayOf(1, 2, 3), uploaded.readBytes())

        val test = TestSupport.onDisc { dao.testList.single() }
        // The key and Q1's new remote URL must also be written back to the local rows.
        assertEquals(key, test.testkey)
        val saved = TestSupport.onDisc { dao.getQuestionsFromTest(test.id) }
        assertEquals(q1.str("remoteImageUrl"), saved[0].remoteImageUrl)
    }

    @org.junit.Test
    fun offlineOrFailedImageUploadGivesErrorAndStoresNothing() {
        setOnline(false)
        insert(Test("Birds", "---", 1), question("Q1", local = Uri.fromFile(File(tmp.root, "missing.webp")).toString()))

        shareFirstRow()
        // Offline sharing must stop with the no_internet toast.
        assertEquals(app.getString(R.string.no_internet), waitFor { ShadowToast.getTextOfLatestToast() })

        setOnline(true)
        val test = TestSupport.onDisc { dao.testList.single() }
        // Called directly while online, with an image file that does not exist, and every emitted
        // state is collected.
        val states = runBlocking { TestPublisher(app).publishTest(test, "anon").toList() }
        assertTrue(states.last() is PublishState.Error)
        assertFalse(states.any { it is PublishState.Success })
        // A failed upload must not write the database file or change the default testkey "none".
        assertFalse(database.exists())
        assertEquals("none", TestSupport.onDisc { dao.testList.single() }.testkey)
    }
}
