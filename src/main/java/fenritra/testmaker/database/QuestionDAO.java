/*
 * Declares the Room data access methods for the question, test and testquestion tables, and Room
 * generates their SQL-backed implementation. A testquestion row links a test to a question: its id
 * holds the question's id and its testid holds the test's id, as the join query shows. A test's
 * contents can therefore be read either as link rows or as joined questions.
 */
package fenritra.testmaker.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import java.util.List;

@Dao
public interface QuestionDAO {

    @Insert
    void insertQuestion(Question question);
    @Insert
    void insertQuestionS(List<Question> questionList);
    @Query("SELECT * FROM question")
    List<Question> getQuestionList();
    //Question
    @Delete
    void deleteQuestion(Question question);
    @Update
    void updateQuestion(Question question);
    @Query("SELECT * FROM question where id = :id")
    Question getQuestionfromlist(int id);
//Tests
    @Insert
    void insertTest(Test test1);
    @Insert
    void insertTestQuestion(TestQuestion testQuestion);
    @Insert
    void insertTestQuestions(List<TestQuestion> testQuestionList);
    @Query("SELECT * FROM test")
    List<Test> getTestList();
    /**
     * Matches testquestion.id, which holds a question id, so it returns a link of that question,
     * and Room returns null when no row matches.
     */
    @Query("SELECT * FROM testquestion where id = :id")
    TestQuestion getTestQuestionwithquestionid(int id);
    @Query("SELECT * FROM testquestion where testid = :testid")
    List<TestQuestion> getTestQuestionwithtestid(int testid);
    @Query("SELECT * FROM test where id = :id")
    Test getTestfromlist(int id);
    /**
     * Returns one question per link row of the given test, so a question linked twice appears
     * twice.
     */
    @Query("SELECT * FROM question JOIN testquestion ON question.id = testquestion.id WHERE testid = :testid")
    List<Question> getQuestionsFromTest(int testid);
    @Update
    void updateTest(Test test1);
    @Delete
    void deleteTest(Test test1);
    @Delete
    void deleteQuestionsFromTestAll(List<Question> questions);
    @Delete
    void deleteTestQuestion(TestQuestion testQuestion);
    @Delete
    void deleteTestQuestionAll(List<TestQuestion> testQuestionlist);
    /**
     * Deletes, by primary key, every link row, every question and the test passed in, all within
     * one transaction.
     */
    @Transaction
    @Delete
    void deleteTESTALLQUESTIONS(List<TestQuestion> testQuestions, List<Question> questions, Test test);


}
