package fenritra.testmaker

import android.os.Looper
import fenritra.testmaker.database.AppDataBase
import fenritra.testmaker.database.AppExecuter
import fenritra.testmaker.database.Question
import fenritra.testmaker.database.Test
import fenritra.testmaker.database.TestQuestion
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Shared by the tests: a fresh database per test, and waiting for the app's executors. */
object TestSupport {

    /** Drops the database singleton, so the next getInstance opens this test's own file. */
    fun resetDatabase() {
        val field = AppDataBase::class.java.getDeclaredField("instance")
        field.isAccessible = true
        (field.get(null) as AppDataBase?)?.let { db -> onDisc { db.close() } }
        field.set(null, null)
    }

    /** Runs block on AppExecuter's discIO (Room refuses the main thread) and returns its result. */
    fun <T> onDisc(block: () -> T): T {
        var result: Result<T>? = null
        val done = CountDownLatch(1)
        AppExecuter.getInstance().discIO.execute { result = runCatching(block); done.countDown() }
        check(done.await(20, TimeUnit.SECONDS)) { "discIO did not finish" }
        return result!!.getOrThrow()
    }

    /** Lets queued disc work and the main looper settle, rounds times over. */
    fun settle(rounds: Int = 4) = repeat(rounds) {
        onDisc { }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Saves a test as the editors do (test, questions, links); each question's right answer is "a". */
    fun seed(title: String, vararg questions: String): Test = onDisc {
        val dao = AppDataBase.getInstance(RuntimeEnvironment.getApplication()).questionDAO()
        dao.insertTest(Test(title, "---", questions.size))
        val test = dao.testList.last()
        for (q in questions) {
            dao.insertQuestion(Question(q, "a", "b", "c", "d", 0))
            dao.insertTestQuestion(TestQuestion(test.id, dao.questionList.last().id))
        }
        test
    }
}
