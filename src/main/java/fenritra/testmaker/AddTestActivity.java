/*
 * Lets the user name a test, edit its title and manage its questions, shown in a two-column list
 * that is reloaded from the database on every resume. Three flags drive the screen. newtest marks
 * a test with no stored row yet. done marks the title field as locked. edittitle holds the last
 * title written for an existing test. Title writes, inserts and question deletions run on the disk
 * executor, and adapter updates are posted back to the main executor. Adding and editing questions
 * are handed to AddQuestionActivity, whose result can turn a new test into an existing one by
 * supplying its id.
 */
package fenritra.testmaker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import fenritra.testmaker.database.AppDataBase;
import fenritra.testmaker.database.AppExecuter;
import fenritra.testmaker.database.Question;
import fenritra.testmaker.database.QuestionAdapter;
import fenritra.testmaker.database.Test;
import fenritra.testmaker.database.TestQuestion;

public class AddTestActivity extends AppCompatActivity
{
    /**
     * Request code for the add-question launch; onActivityResult handles only this code.
     */
    private static final int REQUEST_CODE_ADD_QUESTION = 0;

        /**
         * Extra key written into the AddQuestionActivity intent and read from this activity's own
         * launch intent.
         */
        public static final String IsNEWTEST = "isnewtest";
        /**
         * Extra key read from the result intent to learn the id of a test that had no id yet.
         */
        public static final String RETURNINGTESTID = "returningtestid";
        /**
         * True while the test has no stored row; it is cleared in onActivityResult once an id
         * comes back.
         */
        private boolean newtest = false;
        private QuestionAdapter adapter;
        private List<Question> listQuestion;
        /**
         * Database id of the test; it is 0 when the launch intent has no "testid" extra.
         */
        private int test_id;
        private EditText edTestTitle;
        private AppDataBase myDb;
        /**
         * Current test row; onResume and the delete task replace it from the disk thread.
         */
        private Test test;
        /**
         * True while the title field is locked (no key listener, edit icon shown); false while the
         * user is typing a title.
         */
        private boolean done;
        private ImageButton titleButton;
        /**
         * Last title written for an existing test; it is null for a new test, because only the
         * !newtest branches set it.
         */
        private String edittitle;

    /**
     * Hides the soft keyboard for whichever view currently holds focus in the given activity.
     */
    void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if ((view != null)&&(imm != null))
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so newtest and test_id keep their values.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CODE_ADD_QUESTION) {
            if (data == null) {
                return;
            }
            // Only a new test takes over the returned id and test object; later adds then go
            // through the existing-test paths.
            if (newtest) {
                newtest = false;
                test_id = data.getIntExtra(RETURNINGTESTID,0);
                test = (Test) data.getSerializableExtra("SERIALIZABLE_TEST");
            }
        }
    }

    @Override
    public void onBackPressed() {

        // With an empty title nothing is written, but the screen still locks the field and
        // finishes.
        if (!TextUtils.isEmpty(edTestTitle.getText()))
        {
            if (!newtest)
            {
                final String editedtitle = edTestTitle.getText().toString();
                // The comparison is against the last saved title, so an unchanged title causes no
                // write.
                if (!TextUtils.equals(edittitle,editedtitle)) {
                    AppExecuter.getInstance().getDiscIO().execute(new Runnable() {
                        @Override
                        public void run() {
                            // The row is read again by id and only its title changed, so the
                            // stored question count is kept as it is.
                            Test t = myDb.questionDAO().getTestfromlist(test_id);
                            t.setTitle(editedtitle);
                            myDb.questionDAO().updateTest(t);
                        }
                    });
                }
            }
            else
            {
                // A new test is inserted only when leaving while newtest is still true, with "---"
                // and 0 as its other two constructor arguments.
                final Test test = new Test(edTestTitle.getText().toString(),"---",0);

                AppExecuter.getInstance().getDiscIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        myDb.questionDAO().insertTest(test);
                    }
                });
            }
        }
        // The title field is locked and the edit icon restored before finish(), the same end state
        // as the other save paths.
        done = true;
        edTestTitle.setKeyListener(null);
        titleButton.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_edit));

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_main2);
        // Fetches the app database instance used by every DAO call here.
        myDb = AppDataBase.getInstance(getApplicationContext()); //DB

        // Handles taps and delete requests from the question grid; the position always indexes the
        // current listQuestion.
        final QuestionAdapter.AdapterOnItemClicked itemClickListener = new QuestionAdapter.AdapterOnItemClicked() {
            @Override
            public void onAdapterItemClicked(int position) {
                // Opening a question needs a non-empty title; otherwise only a toast is shown.
                if (!TextUtils.isEmpty(edTestTitle.getText())){
                    final String editedtitle = edTestTitle.getText().toString();
                    if (!TextUtils.equals(edittitle,editedtitle)) {
                        AppExecuter.getInstance().getDiscIO().execute(new Runnable() {
                            @Override
                            public void run() {
                                // Unlike the back and navigate-up paths, this writes through the
                                // in-memory test object rather than a freshly read row.
                                test.setTitle(editedtitle);
                                myDb.questionDAO().updateTest(test);
                            }
                        });
                        // The new title counts as saved at once on the main thread, before the
                        // disk task runs, so a second tap does not queue the same write again.
                        edittitle = editedtitle;
                    }

                    done = true;
                    edTestTitle.setKeyListener(null);
                    titleButton.setBackground(ContextCompat.getDrawable(AddTestActivity.this, R.drawable.ic_edit));

                    // Opens the question for editing with startActivity, so no result comes back;
                    // onResume reloads the list on return.
                    Intent intent = new Intent(AddTestActivity.this,AddQuestionActivity.class);
                    intent.putExtra("PARCELABLE_QUESTION", listQuestion.get(position));
                    intent.putExtra("edditing",true);
                    intent.putExtra("testid",test_id);
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(AddTestActivity.this, R.string.enter_test_name, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onDeleteItem(final int position) {
                // The question is taken when the dialog opens, on the main thread, from the list
                // the position belongs to.
                final Question question = listQuestion.get(position);
                // Asks for confirmation; "no" or a cancel leaves the question and the count
                // untouched.
                AlertDialog.Builder builder = new AlertDialog.Builder(AddTestActivity.this);
                builder.setMessage(R.string.wanna_del_q);
                builder.setCancelable(true);
                builder.setPositiveButton(
                        R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AppExecuter.getInstance().getDiscIO().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs on the disk thread. The link row is deleted first,
                                        // then the question itself.
                                        TestQuestion testQuestion = myDb.questionDAO().getTestQuestionwithquestionid(question.getId());
                                        myDb.questionDAO().deleteTestQuestion(testQuestion);
                                        myDb.questionDAO().deleteQuestion(question);
                                        // The test row is read again, since the title may have
                                        // been saved since, and its count written back one lower,
                                        // e.g. 5 becomes 4.
                                        test = myDb.questionDAO().getTestfromlist(test_id);
                                        int n = test.getNumberofquestions();
                                        test.setNumberofquestions(n - 1);
                                        myDb.questionDAO().updateTest(test);
                                        listQuestion = myDb.questionDAO().getQuestionsFromTest(test_id);
                                        // The reloaded list is handed to the adapter on the main
                                        // thread, since RecyclerView views may only be touched
                                        // there.
                                        AppExecuter.getInstance().getMainIO().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(adapter != null)
                                                    adapter.updateAdapter(listQuestion);
                                            }
                                        });
                                    }
                                });

                            }
                        });

                builder.setNegativeButton(
                        R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                 dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        };

        edTestTitle = findViewById(R.id.edTitle);
        final Button btn = findViewById(R.id.addQuestion);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Launches AddQuestionActivity for a new question and waits for a result, so that a new
        // test can receive its id.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is already locked, so the launch goes ahead without any save.
                if (!TextUtils.isEmpty(edTestTitle.getText()) && done) {
                    Intent intent = new Intent(AddTestActivity.this,AddQuestionActivity.class);
                    intent.putExtra("idtest", test_id);
                    // The current newtest value is passed on together with the title text, so
                    // AddQuestionActivity knows whether a test row exists yet.
                    intent.putExtra(IsNEWTEST,newtest);
                    intent.putExtra("title",edTestTitle.getText().toString());
                    intent.putExtra("edditing",false);
                    startActivityForResult(intent,REQUEST_CODE_ADD_QUESTION);
                }
                else if (!TextUtils.isEmpty(edTestTitle.getText())){
                    if (!newtest)
                    {
                        final String editedtitle = edTestTitle.getText().toString();
                        if (!TextUtils.equals(edittitle,editedtitle)) {
                            AppExecuter.getInstance().getDiscIO().execute(new Runnable() {
                                @Override
                                public void run() {
                                    test.setTitle(editedtitle);
                                    myDb.questionDAO().updateTest(test);
                                }
                            });
                            edittitle = editedtitle;
                        }
                    }
                    done = true;
                    edTestTitle.setKeyListener(null);
                    titleButton.setBackground(ContextCompat.getDrawable(AddTestActivity.this, R.drawable.ic_edit));

                    Intent intent = new Intent(AddTestActivity.this,AddQuestionActivity.class);
                    intent.putExtra("idtest", test_id);
                    intent.putExtra(IsNEWTEST,newtest);
                    intent.putExtra("title",edTestTitle.getText().toString());
                    intent.putExtra("edditing",false);
                    startActivityForResult(intent,REQUEST_CODE_ADD_QUESTION);

                }
                else
                {
                    Toast.makeText(AddTestActivity.this, R.string.enter_test_name, Toast.LENGTH_SHORT).show();
                }


            }
        });

        RecyclerView rVQuestionsList = findViewById(R.id.rVQuestions);
        // Questions are laid out in a two-column grid.
        rVQuestionsList.setLayoutManager(new GridLayoutManager(this, 2));

        myDb = AppDataBase.getInstance(getApplicationContext()); //DB
        // The adapter starts on an empty list; onResume fills it after onCreate.
        listQuestion = new ArrayList<>();
        adapter = new QuestionAdapter(listQuestion, itemClickListener, this);
        rVQuestionsList.setAdapter(adapter);

        Intent intent = getIntent();
        // The launch intent supplies the test object, the new-test flag, the id and the title to
        // show.
        test = (Test)intent.getSerializableExtra("SERIALIZABLE_TEST");
        newtest = intent.getBooleanExtra(IsNEWTEST, false);
        test_id = intent.getIntExtra("testid",0);
        String titleOfTest = intent.getStringExtra("titlenameoftest");
        edTestTitle.setText(titleOfTest);
        // keep the original key listener so editing can be re-enabled later
        edTestTitle.setTag(edTestTitle.getKeyListener());

        titleButton = findViewById(R.id.buttonTitle);
        // An existing test opens with a locked title and its current text as the saved baseline. A
        // new test opens editable with done false, so its first button tap takes the save-and-lock
        // branch.
        if (!newtest) {
            edittitle = edTestTitle.getText().toString();
            done = true;
            edTestTitle.setKeyListener(null);
            titleButton.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_edit));
        }
        // Toggles between editing and locked; locking requires a non-empty title.
        titleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlocks the field by restoring the key listener saved in the tag, switches to
                // the accept icon, shows the keyboard and puts the cursor after the last
                // character.
                if (done) {
                    done = false;
                    edTestTitle.setKeyListener((KeyListener) edTestTitle.getTag());

                    titleButton.setBackground(ContextCompat.getDrawable(AddTestActivity.this, R.drawable.ic_accept));
                    edTestTitle.requestFocus();

                    InputMethodManager inputMgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMgr.showSoftInput(edTestTitle, InputMethodManager.SHOW_IMPLICIT);
                    edTestTitle.setSelection(edTestTitle.getText().length());
                }
                else if (!TextUtils.isEmpty(edTestTitle.getText()))
                {
                    done = true;
                    edTestTitle.setKeyListener(null);
                    titleButton.setBackground(ContextCompat.getDrawable(AddTestActivity.this, R.drawable.ic_edit));
                    hideKeyboard(AddTestActivity.this);
                    // For a new test nothing is written here; the title is only kept in the field.
                    if (!newtest)
                    {
                        final String editedtitle = edTestTitle.getText().toString();
                        if (!TextUtils.equals(edittitle,editedtitle)) {
                            AppExecuter.getInstance().getDiscIO().execute(new Runnable() {
                                @Override
                                public void run() {
                                    Test t = myDb.questionDAO().getTestfromlist(test_id);
                                    t.setTitle(editedtitle);
                                    myDb.questionDAO().updateTest(t);
                                }
                            });
                            edittitle = editedtitle;
                        }
                    }
                }
                else
                {
                    Toast.makeText(AddTestActivity.this, R.string.enter_test_name, Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the return from AddQuestionActivity, so additions and
        // edits made there show up.
        AppExecuter.getInstance().getDiscIO().execute(new Runnable() {
            @Override
            public void run() {
                // A new test has no stored id yet, so the list and the test row (whose count
                // AddQuestionActivity may have raised) are only reloaded for existing tests.
                // Otherwise the current list is just pushed to the adapter again.
                if(!newtest)
                {
                    listQuestion =  myDb.questionDAO().getQuestionsFromTest(test_id);
                    test = myDb.questionDAO().getTestfromlist(test_id);
                }

                // Posts the list to the adapter on the main thread; when newtest is true this is
                // the same list as before.
                AppExecuter.getInstance().getMainIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        if(adapter != null) {
                            adapter.updateAdapter(listQuestion);
                        }
                    }
                });
            }
        });

    }

    /**
     * Mirrors onBackPressed for the toolbar up arrow. It saves or inserts under the same
     * conditions, locks the field and finishes, and returning true marks the navigation as
     * handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (!TextUtils.isEmpty(edTestTitle.getText()))
        {
            if (!newtest)
            {
                final String editedtitle = edTestTitle.getText().toString();
                if (!TextUtils.equals(edittitle,editedtitle)) {
                    AppExecuter.getInstance().getDiscIO().execute(new Runnable() {
                        @Override
                        public void run() {
                            Test t = myDb.questionDAO().getTestfromlist(test_id);
                            t.setTitle(editedtitle);
                            myDb.questionDAO().updateTest(t);
                        }
                    });
                }
            }
            else
            {
                final Test test = new Test(edTestTitle.getText().toString(),"---",0);

                AppExecuter.getInstance().getDiscIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        myDb.questionDAO().insertTest(test);
                    }
                });
            }
        }
        done = true;
        edTestTitle.setKeyListener(null);
        titleButton.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_edit));

        finish();
        // close this activity and return to previous activity (if there is any)
        return true;
    }
}
