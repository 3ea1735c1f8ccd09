/*
 * Screen for writing one multiple-choice question with four answers, one of which is marked
 * correct with check boxes that act as a single choice. onCreate reads the intent extras to pick
 * edit mode, where it prefills the fields from a passed Question, or add mode. The save button
 * runs the database work on the disk executor. In edit mode it updates the question. Otherwise it
 * inserts the question and links it either to a newly inserted test, which goes back to the
 * caller, or to an existing test whose question count it raises. A banner ad is shown unless a
 * stored preference marks ads as purchased.
 */
package fenritra.testmaker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import fenritra.testmaker.database.AppDataBase;
import fenritra.testmaker.database.AppExecuter;
import fenritra.testmaker.database.Question;
import fenritra.testmaker.database.Test;
import fenritra.testmaker.database.TestQuestion;

public class AddQuestionActivity extends AppCompatActivity {

    private AppDataBase myDb;
    private EditText edQuestion, edAnswer1, edAnswer2, edAnswer3, edAnswer4;
    private CheckBox chFirstAnswer, chSecondAnswer, chThirdAnswer, chFourthAnswer;
    /**
     * correctanswer is the 0–3 index of the checked box, set by getCorrectAnswerFromCh just before
     * a save; test_id comes from the intent and question_id from the question being edited.
     */
    private int correctanswer = 0, test_id, question_id;
    private String title_test;
    /**
     * Indexes the boxes by answer position, so a stored right-answer index can check its box
     * directly.
     */
    private final CheckBox[] chBArray = new CheckBox[4];
    /**
     * Both lists are reloaded on save, and only their last element is read, to find the row just
     * inserted.
     */
    private List<Question> listQuestion;
    private List<Test> listTest;
    /**
     * newtest is overwritten from the intent in onCreate; iseditting decides between update and
     * insert on save.
     */
    private boolean newtest = false, iseditting;
    /**
     * Created only when ads are not purchased, so it stays null otherwise.
     */
    private AdView adView;

    /**
     * Turns the screen width from pixels into density-independent units for the adaptive banner,
     * e.g. 1080 px at density 2.75 gives 392.7, truncated to 392.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Needs adView to exist, so it is only called after onCreate has created the view and attached
     * it.
     */
    private void loadBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();

        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    public void hideKeyboardWhenNoFocus(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Takes the first checked box in order; if none is checked, correctanswer keeps its previous
     * value, which starts at 0.
     */
    private void getCorrectAnswerFromCh() {
        if (chFirstAnswer.isChecked()) {
            correctanswer = 0;
        } else if (chSecondAnswer.isChecked()) {
            correctanswer = 1;
        } else if (chThirdAnswer.isChecked()) {
            correctanswer = 2;
        } else if (chFourthAnswer.isChecked()) {
            correctanswer = 3;
        }
    }

    /**
     * Each of the four handlers checks its own box and clears the other three, so after any click
     * exactly one answer is marked correct.
     */
    public void onClickCh1(View view) {
        chFirstAnswer.setChecked(true);
        chSecondAnswer.setChecked(false);
        chThirdAnswer.setChecked(false);
        chFourthAnswer.setChecked(false);
    }

    public void onClickCh2(View view) {
        chFirstAnswer.setChecked(false);
        chSecondAnswer.setChecked(true);
        chThirdAnswer.setChecked(false);
        chFourthAnswer.setChecked(false);
    }

    public void onClickCh3(View view) {
        chFirstAnswer.setChecked(false);
        chSecondAnswer.setChecked(false);
        chThirdAnswer.setChecked(true);
        chFourthAnswer.setChecked(false);
    }

    public void onClickCh4(View view) {
        chFirstAnswer.setChecked(false);
        chSecondAnswer.setChecked(false);
        chThirdAnswer.setChecked(false);
        chFourthAnswer.setChecked(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_question);
        // Ads load only when the stored adpurchased flag is false or absent.
        SharedPreferences reader = getSharedPreferences("ad", MODE_PRIVATE);
        boolean ad_purchase = reader.getBoolean("adpurchased", false);
        if (!ad_purchase) {
            // The banner is requested right after this call, without waiting for this callback.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            FrameLayout adContainerView = findViewById(R.id.framead);
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.adaptive_banner_ad_unit_id));
            adContainerView.addView(adView);
            loadBanner();
        }
        myDb = AppDataBase.getInstance(getApplicationContext());

        edQuestion = findViewById(R.id.edQuestion);
        edAnswer1 = findViewById(R.id.Answer1);
        edAnswer2 = findViewById(R.id.Answer2);
        edAnswer3 = findViewById(R.id.Answer3);
        edAnswer4 = findViewById(R.id.Answer4);

        chFirstAnswer = findViewById(R.id.checkBox1);
        chSecondAnswer = findViewById(R.id.checkBox2);
        chThirdAnswer = findViewById(R.id.checkBox3);
        chFourthAnswer = findViewById(R.id.checkBox4);

        // Hides the soft keyboard whenever one of the five text fields loses focus.
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b)
                    hideKeyboardWhenNoFocus(view);
            }
        };

        edQuestion.setOnFocusChangeListener(focusChangeListener);
        edAnswer1.setOnFocusChangeListener(focusChangeListener);
        edAnswer2.setOnFocusChangeListener(focusChangeListener);
        edAnswer3.setOnFocusChangeListener(focusChangeListener);
        edAnswer4.setOnFocusChangeListener(focusChangeListener);

        // Must be filled before the edit-mode prefill below, which indexes this array with the
        // stored right answer.
        chBArray[0] = chFirstAnswer;
        chBArray[1] = chSecondAnswer;
        chBArray[2] = chThirdAnswer;
        chBArray[3] = chFourthAnswer;

        FloatingActionButton fb = findViewById(R.id.fb_save);

        Intent i = getIntent();
        // If the extra is missing, q is null; it is only dereferenced in edit mode.
        Question q = (Question) i.getSerializableExtra("PARCELABLE_QUESTION");

        // When the extras are missing, test_id is 0 and newtest is true, so a save in add mode
        // then takes the new-test path.
        test_id = i.getIntExtra("idtest", 0);
        newtest = i.getBooleanExtra("isnewtest", true);
        title_test = i.getStringExtra("title");

        iseditting = i.getBooleanExtra("edditing", false);
        if (iseditting) {
            edQuestion.setText(q.getQuestion());
            edAnswer1.setText(q.getAnswer1());
            edAnswer2.setText(q.getAnswer2());
            edAnswer3.setText(q.getAnswer3());
            edAnswer4.setText(q.getAnswer4());
            // The stored right answer must be 0–3, or indexing chBArray throws.
            chBArray[q.getRightanswer()].setChecked(true);
            question_id = q.getId();
        } else {
            // A new question starts with the first answer marked correct.
            chFirstAnswer.setChecked(true);
        }

        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the question text is required, and answers may be empty strings.
                // Whitespace-only text passes this check because isEmpty tests only for null or
                // zero length.
                if (!TextUtils.isEmpty(edQuestion.getText())) {
                    if (iseditting) {
                        // The database calls run on the disk executor, and the texts and check
                        // boxes are read inside the task when it runs. finish() is also called
                        // from there, after the write.
                        AppExecuter.getInstance().getDiscIO().execute(new Runnable() {
                            @Override
                            public void run() {
                                getCorrectAnswerFromCh();
                                // Passing question_id makes this an update of the existing row
                                // rather than a new one.
                                Question question = new Question(question_id, edQuestion.getText().toString(),
                                        edAnswer1.getText().toString(),
                                        edAnswer2.getText().toString(),
                                        edAnswer3.getText().toString(),
                                        edAnswer4.getText().toString(),
                                        correctanswer);
                                myDb.questionDAO().updateQuestion(question);
                                finish();
                            }
                        });

                    } else {

                        AppExecuter.getInstance().getDiscIO().execute(new Runnable() {
                            @Override
                            public void run() {

                                getCorrectAnswerFromCh();

                                if (newtest) {

                                    Test test = new Test(title_test, "---", 1);

                                    Question question = new Question(edQuestion.getText().toString(),
                                            edAnswer1.getText().toString(),
                                            edAnswer2.getText().toString(),
                                            edAnswer3.getText().toString(),
                                            edAnswer4.getText().toString(),
                                            correctanswer);

                                    // The test is inserted before the question, and both are
                                    // inserted before the lists are reread, so the last entry of
                                    // each list is taken as the new row.
                                    myDb.questionDAO().insertTest(test);
                                    myDb.questionDAO().insertQuestion(question);


                                    listQuestion = myDb.questionDAO().getQuestionList();
                                    // This relies on getQuestionList returning rows in insertion
                                    // order, since the last element's id is linked as the new
                                    // question's id.
                                    Question lastquestion = listQuestion.get(listQuestion.size() - 1);

                                    listTest = myDb.questionDAO().getTestList();
                                    Test lasttest = listTest.get(listTest.size() - 1);

                                    // The join row ties the new test to the new question by their
                                    // ids.
                                    TestQuestion testQuestion = new TestQuestion(lasttest.getId(), lastquestion.getId());
                                    myDb.questionDAO().insertTestQuestion(testQuestion);

                                    // The new test's id and object go back to the caller with
                                    // RESULT_OK.
                                    Intent intent = new Intent();
                                    intent.putExtra("returningtestid", lasttest.getId());
                                    intent.putExtra("SERIALIZABLE_TEST", lasttest);
                                    setResult(RESULT_OK, intent);
                                    finish();

                                } else {
                                    Question question = new Question(edQuestion.getText().toString(),
                                            edAnswer1.getText().toString(),
                                            edAnswer2.getText().toString(),
                                            edAnswer3.getText().toString(),
                                            edAnswer4.getText().toString(),
                                            correctanswer);

                                    // The existing test's question count is raised before the
                                    // question is inserted, e.g. a test holding 4 questions is
                                    // stored with 5.
                                    Test test = myDb.questionDAO().getTestfromlist(test_id);
                                    test.setNumberofquestions(test.getNumberofquestions() + 1);
                                    myDb.questionDAO().updateTest(test);

                                    myDb.questionDAO().insertQuestion(question);

                                    // The same last-element lookup as in the new-test branch finds
                                    // the id of the question just inserted.
                                    listQuestion = myDb.questionDAO().getQuestionList();
                                    Question lastquestion = listQuestion.get(listQuestion.size() - 1);

                                    TestQuestion testQuestion = new TestQuestion(test_id, lastquestion.getId());
                                    myDb.questionDAO().insertTestQuestion(testQuestion);
                                    // An empty result intent with RESULT_OK reports the addition,
                                    // since the caller already knows the test.
                                    Intent intent = new Intent();
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }
                        });
                    }
                } else {
                    // With no question text nothing is saved and the screen stays open.
                    Toast.makeText(AddQuestionActivity.this, R.string.enter_data, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
}
