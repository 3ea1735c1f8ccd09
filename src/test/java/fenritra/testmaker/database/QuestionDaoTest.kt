/*
 * Checks QuestionDAO directly against Room, with every statement run on the disc executor through
 * TestSupport.onDisc. The first test builds two tests with interleaved question ids, then checks
 * the join, the link lookups and the cascading delete. The second test stores one test and one
 * question with every field set, and compares their Gson JSON before and after the round trip.
 */
package fenritra.testmaker.database

import com.google.gson.Gson
import fenritra.testmaker.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.junit.Test as JTest

/** QuestionDAO's queries on the real Room database. */
@RunWith(RobolectricTestRunner::class)
class QuestionDaoTest {
    /**
     * A getter, so it always uses the database that setUp has just reset.
     */
    private val dao get() = AppDataBase.getInstance(RuntimeEnvironment.getApplication()).questionDAO()

    @Before
    fun setUp() = TestSupport.resetDatabase()

    @JTest
    fun joinAndLinkQueriesAndDeleteAll() = TestSupport.onDisc {
        // Ids: tests 1, 2; questions 1..4, so a join on the wrong column pairs other rows.
        dao.insertTest(Test("A", "---", 3))
        dao.insertTest(Test("B", "---", 1))
        val (a, b) = dao.testList
        for (q in listOf("a1", "b1", "a2", "a3")) dao.insertQuestion(Question(q, "1", "2", "3", "4", 0))
        val qs = dao.questionList
        // Links each question to test A or B by its text's first letter, giving A three questions
        // and B one.
        dao.insertTestQuestions(qs.map { TestQuestion(if (it.question.startsWith("a")) a.id else b.id, it.id) })

        assertEquals(listOf("a1", "a2", "a3"), dao.getQuestionsFromTest(a.id).map { it.question }.sorted())
        assertEquals(listOf("b1"), dao.getQuestionsFromTest(b.id).map { it.question })
        // qs[3] is "a3", whose link must point to test A.
        assertEquals(a.id, dao.getTestQuestionwithquestionid(qs[3].id).testid)
        assertEquals(listOf(qs[0].id, qs[2].id, qs[3].id), dao.getTestQuestionwithtestid(a.id).map { it.id }.sorted())

        // Deletes A's links, questions and test row in one call.
        dao.deleteTESTALLQUESTIONS(dao.getTestQuestionwithtestid(a.id), dao.getQuestionsFromTest(a.id), a)
        assertEquals(listOf("B"), dao.testList.map { it.title })
        assertEquals(listOf("b1"), dao.questionList.map { it.question })
        // Concatenating B's links with A's shows that B's single link survives and A has none
        // left.
        assertEquals(listOf(qs[1].id), dao.getTestQuestionwithtestid(b.id).map { it.id } +
            dao.getTestQuestionwithtestid(a.id).map { it.id })
    }

    @JTest
    fun entityFieldsRoundTrip() = TestSupport.onDisc {
        val test = Test("T", "50%", 2, "7", 120, 0, 0, 2).apply { testkey = "key1" }
        // Every field is set to a value other than its default, including answered and both image
        // URIs.
        val question = Question("q", "1", "2", "3", "4", "5", "6", "7", 95, "why", "file:/img", "http://x/img")
            .apply { setAnswered(true) }
        dao.insertTest(test)
        dao.insertQuestion(question)
        // The generated ids are copied back, so the JSON comparison also covers id.
        test.id = dao.testList.single().id
        question.id = dao.questionList.single().id
        // Comparing the Gson output compares every serialized field at once.
        assertEquals(Gson().toJson(test), Gson().toJson(dao.getTestfromlist(test.id)))
        assertEquals(Gson().toJson(question), Gson().toJson(dao.getQuestionfromlist(question.id)))
    }
}
