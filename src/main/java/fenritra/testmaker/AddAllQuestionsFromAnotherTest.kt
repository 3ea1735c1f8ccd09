/*
 * Lists every test and, after a yes/no dialog, copies all questions of the chosen test either into
 * a new test or onto the end of an existing one, depending on the intent extras. The test list is
 * read on the disk executor and handed to DataMergeAdapter on the main executor. On confirmation
 * the copy also runs on the disk executor. Each question is duplicated, inserted and linked to the
 * target test through a TestQuestion row. A result intent is then set and the activity finishes.
 */
package fenritra.testmaker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fenritra.testmaker.database.AppDataBase
import fenritra.testmaker.database.AppExecuter
import fenritra.testmaker.database.DataMergeAdapter
import fenritra.testmaker.database.Question
import fenritra.testmaker.database.Test
import fenritra.testmaker.database.TestQuestion

class AddAllQuestionsFromAnotherTest : AppCompatActivity() {


    /**
     * Starts empty and is replaced by the full test list once loading finishes. The click handler
     * indexes it with the adapter position, and the new-test branch reloads it to find the
     * inserted test.
     */
    private lateinit var listTest : List<Test>
     private var adapter: DataMergeAdapter? = null
    private var tvFirstTest: TextView? = null
    private lateinit var listQuestion : List <Question>
    private lateinit var myDb : AppDataBase
    /**
     * Target test for appending, read from "idtest" with default 0. It is used only when newtest
     * is false.
     */
    private var test_id = 0
    /**
     * Collects the fresh copies before insertion; its size sets the question count of the target
     * test.
     */
    private lateinit var listOfCopiedQuestions : MutableList<Question>
     private var title_test: String? = null
    /**
     * Defaults to true when the "isnewtest" extra is absent, so a new test is created unless the
     * caller says otherwise.
     */
    private var newtest = false
    private var position =0
    private var recyclerView: RecyclerView? = null
    private var progressBarLoading: ProgressBar? = null






    /**
     * Passes the base context through LocaleConfigurationUtil.adjustFontSize before attaching, so
     * the activity works with the returned context.
     */
    override fun attachBaseContext(newBase: Context) {
        val newContext = LocaleConfigurationUtil.adjustFontSize(newBase)
        super.attachBaseContext(newContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_all_questions_from_test)

        val context: Context = this@AddAllQuestionsFromAnotherTest
        // Применяем трансформированный контекст
        LocaleConfigurationUtil.adjustFontSize(context)



         tvFirstTest= findViewById(R.id.tvFirstTest2)
        progressBarLoading = findViewById(R.id.progressBarLoading)


        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        //  Обработка интента
        // ***************************************************************************************************************************************************************************************************************************************
        val receivingIntent = intent
        // Intent contract: "idtest" names the test to append to, "isnewtest" picks the branch, and
        // "title" names a newly created test.
        test_id = receivingIntent.getIntExtra("idtest",0)
        position = receivingIntent.getIntExtra("position", 0)
        newtest = receivingIntent.getBooleanExtra("isnewtest", true)
        title_test = receivingIntent.getStringExtra("title")

        myDb = AppDataBase.getInstance(applicationContext)

        // ***************************************************************************************************************************************************************************************************************************************
        // Настраем RecyclerView с адаптером DataMergeAdapter
        val clicked = DataMergeAdapter.AdapterOnItemClicked { i: Int ->
            //Объект, который обрабатывает событие на нажатие элемента списка
            val alertDialogBuilder = AlertDialog.Builder(context)
            // The handler gets the clicked position i and only asks for confirmation; nothing is
            // copied until the positive button is pressed.
            alertDialogBuilder.setMessage(getString(R.string.copy_and_paste_all_questions_in))
            alertDialogBuilder.setCancelable(true)
            alertDialogBuilder.setPositiveButton(R.string.yes) { _, _ ->
                if (progressBarLoading != null){progressBarLoading!!.visibility = View.VISIBLE}
                // Hiding the list and disabling Up while the copy runs stops the user from picking
                // another test or leaving midway, while the spinner shows progress.
                if (recyclerView != null){recyclerView!!.visibility = View.INVISIBLE}
                if (supportActionBar != null) {
                    supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                }
                // Every read and write of the copy runs on the disk executor, off the main thread.
                AppExecuter.getInstance().discIO.execute {
                    // i must index the same list the adapter shows, so listTest is not reloaded
                    // before this read.
                    val questionsFromTest = myDb.questionDAO().getQuestionsFromTest(listTest[i].id)
                    for (question in questionsFromTest) {
                        // Each copy is built from field values only, with no id passed, so
                        // inserting it adds a new row and leaves the source question untouched.
                        // For example, a source test of 5 questions yields 5 new rows.
                        listOfCopiedQuestions.add(
                            Question(
                                question.question,
                                question.answer1,
                                question.answer2,
                                question.answer3,
                                question.answer4,
                                question.answer5,
                                question.answer6,
                                question.answer7,
                                question.rightanswer,
                                question.explanation,
                                question.localImageUri,
                                question.remoteImageUrl
                            )
                        )
                    }
                    // Создаем тест
                    if (newtest) {
                        // The question count is set at creation, so 5 copied questions give
                        // numberofquestions 5. The description is the fixed text "---".
                        val newTest = Test(title_test, "---", listOfCopiedQuestions.size)
                        myDb.questionDAO().insertTest(newTest)
                        listTest = myDb.questionDAO().testList
                        // The inserted test is taken to be the last element of the refreshed test
                        // list.
                        val insertedTest = listTest[listTest.size - 1]
                        for (copiedQuestion in listOfCopiedQuestions) {
                            myDb.questionDAO().insertQuestion(copiedQuestion)
                            // After each insert, the new question's id is read from the last
                            // element of the full question list and then linked to the target
                            // test.
                            listQuestion = myDb.questionDAO().questionList
                            val lastQuestion = listQuestion[listQuestion.size - 1]
                            val testQuestion = TestQuestion(insertedTest.id, lastQuestion.id)
                            myDb.questionDAO().insertTestQuestion(testQuestion)
                        }

                        // The caller receives the new test's id with isnewtest false, so later
                        // edits treat it as an existing test.
                        val resultIntent = Intent()
                        resultIntent.putExtra("returningtestid", insertedTest.id)
                        resultIntent.putExtra("isnewtest", false) // Теперь тест уже существует
                        Log.d("omg", "t1.id: " + insertedTest.id)
                        Log.d("omg", "newtest: $newtest")
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    } else {
                        // Добавляем вопросы в тест
                        val test = myDb.questionDAO().getTestfromlist(test_id)
                        // The stored count grows by the number copied, so a test of 10 questions
                        // receiving 4 becomes 14. The count is saved before the questions are
                        // inserted.
                        test.numberofquestions += listOfCopiedQuestions.size
                        myDb.questionDAO().updateTest(test)
                        for (copiedQuestion in listOfCopiedQuestions) {
                            myDb.questionDAO().insertQuestion(copiedQuestion)
                            listQuestion = myDb.questionDAO().questionList
                            val lastQuestion = listQuestion[listQuestion.size - 1]
                            val testQuestion = TestQuestion(test_id, lastQuestion.id)
                            myDb.questionDAO().insertTestQuestion(testQuestion)
                        }

                        val resultIntent = Intent()
                        // scrollToBottom lets the caller jump to the appended questions.
                        resultIntent.putExtra("scrollToBottom", true)
                        resultIntent.putExtra("returningtestid", test_id)
                        resultIntent.putExtra("isnewtest", false)
                        Log.d("omg", "test_id: test_id")
                        Log.d("omg", "IsNEWTEST: false")
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    }
                }
            }
            // Cancelling only closes the dialog; no data has been changed at that point.
            alertDialogBuilder.setNegativeButton(R.string.no) { dialog, _ -> dialog.cancel() }
            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
        }


            recyclerView =
                findViewById(R.id.recyclerView)
            val mLayoutManager = LinearLayoutManager(context)
            // reverseLayout together with stackFromEnd draws item 0 at the bottom and starts the
            // list scrolled to the end.
            mLayoutManager.reverseLayout = true
            mLayoutManager.stackFromEnd = true
            recyclerView?.layoutManager = mLayoutManager
            // Both lists are initialised before the adapter is built, so the adapter starts with
            // an empty list and the lateinit fields are set before any click can happen.
            listTest = ArrayList()
            listOfCopiedQuestions = ArrayList()

            adapter = DataMergeAdapter(listTest, clicked, context)
            recyclerView?.adapter = adapter

            // ***************************************************************************************************************************************************************************************************************************************
            AppExecuter.getInstance().discIO.execute {
                // tvFirstTest is shown only when the loaded list is empty. When the list is empty,
                // the adapter still receives it.
                listTest = myDb.questionDAO().testList
                AppExecuter.getInstance().mainIO.execute{
                    adapter?.let {
                        it.updateAdapter(listTest)
                        if (listTest.isEmpty()){
                            tvFirstTest!!.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }


    /**
     * Up closes the activity without setting a result.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish() // Закрываем текущее Activity
        return super.onSupportNavigateUp()
    }



}
