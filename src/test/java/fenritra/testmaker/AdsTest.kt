/*
 * Robolectric checks that the purchase flag in the "ad" prefs switches off each ad point checked.
 * These are the interstitial before a test starts and after it is left, the banner on the test
 * screen and the banner in the question editor. Each case seeds one test with one question, then
 * drives the screens by clicks. It builds each next activity from the intent the previous one
 * started.
 */
package fenritra.testmaker

import android.content.Context.MODE_PRIVATE
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.yandex.mobile.ads.banner.BannerAdView
import fenritra.testmaker.TestSupport.onDisc
import fenritra.testmaker.TestSupport.settle
import fenritra.testmaker.database.AppDataBase
import fenritra.testmaker.database.Question
import fenritra.testmaker.database.TestQuestion
import fenritra.testmaker.ui.test.TestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Ads appear only while prefs "ad" hold no adpurchased. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * The Robolectric application, used both for the database and for the prefs the activities
     * read.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The database is emptied first so each test sees only the test it seeds.
        TestSupport.resetDatabase()
        AdManager.destroy() // the singleton keeps a loaded ad between tests
    }

    private fun mainWithOneTest(): MainActivity {
        // Inserts run on the disc thread, as the app's own writes do.
        onDisc {
            val dao = AppDataBase.getInstance(app).questionDAO()
            dao.insertTest(fenritra.testmaker.database.Test("Quiz", "---", 1))
            dao.insertQuestion(Question("2+2?", "3", "4", "5", "6", 1))
            // The link row takes the ids of the test and question just inserted, read back as the
            // last entries.
            dao.insertTestQuestion(TestQuestion(dao.testList.last().id, dao.questionList.last().id))
        }
        // settle lets loadTests finish so the row exists before pressStart looks for it.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
    }

    /**
     * Clicks the start button of the first row; the !! fails the test if that row was not laid
     * out.
     */
    private fun MainActivity.pressStart() = findViewById<RecyclerView>(R.id.rvTests)
        .findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.start_test).performClick()

    /**
     * Builds the test screen from the intent MainActivity started; reading nextStartedActivity
     * consumes it.
     */
    private fun MainActivity.openTest() =
        Robolectric.buildActivity(TestActivity::class.java, shadowOf(this).nextStartedActivity).setup().get().also { settle() }

    /** Back twice: the test ends at once, before any interstitial is shown. */
    private fun TestActivity.leave() = repeat(2) { onBackPressed() }

    /** New test, a title, "add question": the question editor as the app opens it; returns its ad frame. */
    private fun MainActivity.questionEditorAdFrame(): FrameLayout {
        // Follows the app's own path: the add button opens AddTestActivity, which needs a title
        // before it opens the question editor.
        findViewById<View>(R.id.bAddTest).performClick()
        val addTest = Robolectric.buildActivity(AddTestActivity::class.java, shadowOf(this).nextStartedActivity).setup().get()
        addTest.findViewById<EditText>(R.id.edTitle).setText("New")
        addTest.findViewById<View>(R.id.addQuestion).performClick()
        return Robolectric.buildActivity(AddQuestionActivity::class.java, shadowOf(addTest).nextStartedActivity)
            .setup().get().findViewById(R.id.framead)
    }

    @Test
    fun adsShowWhileNotPurchased() {
        val main = mainWithOneTest()
        // onCreate preloaded an interstitial because the flag is absent.
        assertTrue(AdManager.hasAd())                               // preloaded by onCreate
        main.pressStart()
        // No intent yet: the start waits behind the interstitial.
        assertNull(shadowOf(main).peekNextStartedActivity())        // the interstitial shows first
        settle()
        val test = main.openTest()                                  // opened once it is dismissed
        val frame = test.findViewById<FrameLayout>(R.id.framead)
        assertTrue(frame.getChildAt(0) is BannerAdView && frame.isShown)
        test.leave()
        assertFalse(test.isFinishing)                               // its own interstitial first
        settle()
        assertTrue(test.isFinishing)
        val banner = main.questionEditorAdFrame().getChildAt(0) as AdView
        // 100 ms of main-looper time lets the banner load and lay out before its height is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(banner.height > 0)                               // an ad was loaded into it
    }

    @Test
    fun noAdsOncePurchased() {
        // commit writes synchronously, so the flag is in place before MainActivity's onCreate
        // reads it.
        app.getSharedPreferences("ad", MODE_PRIVATE).edit().putBoolean("adpurchased", true).commit()
        val main = mainWithOneTest()
        assertFalse(AdManager.hasAd())
        main.pressStart()
        // With the flag set, the tap starts the test screen directly, so the intent is already
        // there.
        val test = main.openTest()                                  // at once
        // No banner view is added to the frame at all.
        assertEquals(0, test.findViewById<FrameLayout>(R.id.framead).childCount)
        test.leave()
        assertTrue(test.isFinishing)
        assertEquals(0, main.questionEditorAdFrame().childCount)
    }
}
