/*
 * Room entity holding a test's title, result, question count and settings. MainActivity also sends
 * it whole as a Serializable extra when it opens the editor. Its fields become the extras that
 * start TestActivity.
 */
package fenritra.testmaker.database;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * A saved test. Password " " means unlocked, testkey "none" unpublished, timer 9999 no timer.
 */
@Entity(tableName = "test")
public class Test implements Serializable {

    /**
     * 0 until Room assigns a key on insert; none of the constructors set it.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String title;
    private String result;
    private int numberofquestions;
    private String testkey = "none";
    private String password = " ";
    private int timer = 9999;
    /**
     * mixed_questions and mixed_answers are 1 by default and reach TestActivity as the
     * is_shuffle_questions and is_shuffle_answers extras.
     */
    private int mixed_questions = 1;
    private int mixed_answers = 1;
    private int attempts = 1;

    public Test() {
    }

    /**
     * Keeps the defaults for testkey, password, timer, shuffling and attempts.
     */
    @Ignore
    public Test(String title, String result, int numberofquestions) {
        this.title = title;
        this.result = result;
        this.numberofquestions = numberofquestions;
    }

    @Ignore
    public Test(String title, String result, int numberofquestions, String password, int timer, int mixed_questions,
                int mixed_answers, int attempts) {
        // Delegates first, so testkey stays "none" even in the full form; only the settings passed
        // in are replaced.
        this(title, result, numberofquestions);
        this.password = password;
        this.timer = timer;
        this.mixed_questions = mixed_questions;
        this.mixed_answers = mixed_answers;
        this.attempts = attempts;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getNumberofquestions() {
        return numberofquestions;
    }

    public void setNumberofquestions(int numberofquestions) {
        this.numberofquestions = numberofquestions;
    }

    public String getTestkey() {
        return testkey;
    }

    public void setTestkey(String testkey) {
        this.testkey = testkey;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getTimer() {
        return timer;
    }

    public void setTimer(int timer) {
        this.timer = timer;
    }

    public int getMixed_questions() {
        return mixed_questions;
    }

    public void setMixed_questions(int mixed_questions) {
        this.mixed_questions = mixed_questions;
    }

    public int getMixed_answers() {
        return mixed_answers;
    }

    public void setMixed_answers(int mixed_answers) {
        this.mixed_answers = mixed_answers;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }
}
