/*
 * Shows the saved tests in a list and routes each row action. A tap opens the test screen, after
 * an interstitial ad unless the "ad" prefs record a purchase; edit reopens the editor; delete,
 * lock and share change the stored test. Database reads and writes run on AppExecuter's single
 * disc thread and post their result back to the main thread. loadTests is the path that refreshes
 * the adapter, and it runs on resume and after each change made here. tvProgress is shared by the
 * AI creator callbacks and sharing, which show it with a message and hide it when done.
 */
package fenritra.testmaker

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.launch
import fenritra.testmaker.database.AppDataBase
import fenritra.testmaker.database.AppExecuter
import fenritra.testmaker.database.DataAdapter
import fenritra.testmaker.database.Test
import fenritra.testmaker.fenritra.testmaker.AiTestCreator
import fenritra.testmaker.ui.test.TestActivity

/**
 * The launcher: lists the saved tests and starts, edits, deletes, locks and shares them.
 */
class MainActivity : AppCompatActivity(), DataAdapter.AdapterOnItemClicked {

    /**
     * Handed to the adapter at creation; the row callbacks below index it by adapter position, so
     * it has to match the rows on screen.
     */
    private val listTest = ArrayList<Test>()
    private lateinit var adapter: DataAdapter
    private lateinit var myDb: AppDataBase
    private lateinit var tvProgress: TextView

    override fun attachBaseContext(newBase: Context) {
        // Resource lookups of this activity go through the context returned by
        // LocaleConfigurationUtil.adjustFontSize, so the base context is wrapped before it is
        // attached.
        super.attachBaseContext(LocaleConfigurationUtil.adjustFontSize(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // myDb and tvProgress are set before the AI creator is built, because its DAO argument and
        // its progress callbacks use them.
        myDb = AppDataBase.getInstance(applicationContext)
        tvProgress = findViewById(R.id.tvProgress)

        adapter = DataAdapter(listTest, this, this)
        val recyclerView = findViewById<RecyclerView>(R.id.rvTests)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        findViewById<View>(R.id.bAddTest).setOnClickListener {
            startActivity(Intent(this, AddTestActivity::class.java).putExtra(AddTestActivity.IsNEWTEST, true))
        }
        val bAiTest = findViewById<View>(R.id.bAiTest)
        // The callbacks let the creator drive this screen: progress text through tvProgress, a
        // reload through loadTests, and the AI button handed over as fabView.
        val aiTestCreator = AiTestCreator(this, lifecycleScope, myDb.questionDAO(), getString(R.string.ai_server_url),
            object : AiTestCreator.UiCallbacks {
                override fun showProgress(msgRes: Int) = showProgress(getString(msgRes))
                override fun hideProgress() {
                    tvProgress.visibility = View.GONE
                }
                override fun onDataChanged() = loadTests()
                override val fabView: View = bAiTest
            })
        bAiTest.setOnClickListener { aiTestCreator.showAiTopicDialog() }

        // An interstitial is preloaded only when the purchase flag is absent, so the first row tap
        // has one ready.
        if (!isAdPurchased()) AdManager.loadInterstitialAd(this)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every return to this screen, so tests added or changed in other activities
        // show up.
        loadTests()
    }

    private fun loadTests() {
        // The single disc thread runs this read after any write queued before it; the list is then
        // given to the adapter on the main thread.
        AppExecuter.getInstance().discIO.execute {
            val tests = myDb.questionDAO().testList
            AppExecuter.getInstance().mainIO.execute { adapter.updateAdapter(tests) }
        }
    }

    /**
     * A missing prefs file or key reads as false, so ads are on by default.
     */
    private fun isAdPurchased() = getSharedPreferences("ad", MODE_PRIVATE).getBoolean("adpurchased", false)

    private fun showProgress(message: String) {
        tvProgress.text = message
        tvProgress.visibility = View.VISIBLE
    }

    /**
     * The write is queued first and the reload only after it finishes, so the reload's read sees
     * the new value.
     */
    private fun updateTest(test: Test) {
        AppExecuter.getInstance().discIO.execute {
            myDb.questionDAO().updateTest(test)
            AppExecuter.getInstance().mainIO.execute { loadTests() }
        }
    }

    override fun onAdapterItemClicked(adapterPosition: Int) {
        val test = listTest[adapterPosition]
        val intent = Intent(this, TestActivity::class.java)
            .putExtra("idtest", test.id)
            .putExtra("test_title", test.title)
            .putExtra("is_shuffle_questions", test.mixed_questions)
            .putExtra("is_shuffle_answers", test.mixed_answers)
            .putExtra("attempts", test.attempts)
            .putExtra("timer", test.timer)
        // With ads on, the test screen starts from the interstitial's callback instead of at once.
        if (isAdPurchased()) startActivity(intent)
        else AdManager.showInterstitialAd(this) { startActivity(intent) }
    }

    override fun edit(adapterPosition: Int) {
        val test = listTest[adapterPosition]
        // The whole test travels as a Serializable extra, with its id and title also sent
        // separately and IsNEWTEST set to false.
        startActivity(
            Intent(this, AddTestActivity::class.java)
                .putExtra("SERIALIZABLE_TEST", test)
                .putExtra(AddTestActivity.IsNEWTEST, false)
                .putExtra("testid", test.id)
                .putExtra("titlenameoftest", test.title)
        )
    }

    override fun delete(adapterPosition: Int) {
        val test = listTest[adapterPosition]
        AlertDialog.Builder(this)
            .setMessage(R.string.wanna_del_test)
            .setPositiveButton(R.string.yes) { _, _ ->
                AppExecuter.getInstance().discIO.execute {
                    // The link rows and questions are read on the disc thread just before the DAO
                    // call that receives them together with the test; the list reloads afterwards.
                    val dao = myDb.questionDAO()
                    dao.deleteTESTALLQUESTIONS(dao.getTestQuestionwithtestid(test.id), dao.getQuestionsFromTest(test.id), test)
                    AppExecuter.getInstance().mainIO.execute { loadTests() }
                }
            }
            .setNegativeButton(R.string.no) { dialog, _ -> dialog.cancel() }
            .show()
    }

    /**
     * An unlocked test (password " ") takes a new 1-4 digit password; a locked one is unlocked by
     * typing the same password.
     */
    override fun lock(adapterPosition: Int) {
        val test = listTest[adapterPosition]
        // A test counts as unlocked only when its password is exactly the one-space sentinel.
        val unlocked = test.password == " "
        val edPassword = EditText(this)
        edPassword.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        AlertDialog.Builder(this)
            .setMessage(if (unlocked) R.string.set_password else R.string.enter_password)
            .setView(edPassword)
            .setPositiveButton(R.string.confirm) { _, _ ->
                val typed = edPassword.text.toString()
                // Example: "7" or "0420" becomes the password, while "12345", "" or "12a" fall
                // through to the toast. A digit-only password can never equal the " " sentinel.
                if (unlocked && typed.matches(Regex("^\\d{1,4}$"))) {
                    test.password = typed
                    updateTest(test)
                } else if (!unlocked && typed == test.password) {
                    // Unlocking restores the sentinel, so the next call asks for a new password.
                    test.password = " "
                    updateTest(test)
                } else {
                    // An invalid new password repeats the set_password text, and a wrong guess
                    // shows wrong_password; the stored test is left as it was.
                    Toast.makeText(this, if (unlocked) R.string.set_password else R.string.wrong_password, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.no) { dialog, _ -> dialog.cancel() }
            .show()
    }

    override fun share(adapterPosition: Int) {
        val test = listTest[adapterPosition]
        // Without a signed-in user the test is published under "anon".
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: "anon"
        // lifecycleScope stops the collection when the activity is destroyed.
        lifecycleScope.launch {
            TestPublisher(this@MainActivity).publishTest(test, uid).collect { state ->
                when (state) {
                    is PublishState.Started -> showProgress(state.testName)
                    is PublishState.InProgress -> showProgress(state.message)
                    is PublishState.Success -> {
                        tvProgress.visibility = View.GONE
                        // The published key is sent as plain text through a chooser titled with
                        // the test name.
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, state.testKey)
                        startActivity(Intent.createChooser(send, state.testName))
                        loadTests()
                    }
                    is PublishState.Error -> {
                        // On failure the progress line is hidden and the exception's message is
                        // shown in a long toast.
                        tvProgress.visibility = View.GONE
                        Toast.makeText(this@MainActivity, state.exception.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
