/*
 * Room entity for one stored question. Room builds rows through the no-argument constructor and
 * the setters. The @Ignore constructors are for code that creates questions, either with four
 * answers or with the full set of fields. The fields default to "" rather than null, so the short
 * forms leave them blank.
 */
package fenritra.testmaker.database;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * A question of a test. Answers 5 to 7, the explanation and the image fields are "" when unused.
 */
@Entity(tableName = "question")
public class Question implements Serializable {

    /**
     * Left at 0 by the constructors without an id, so Room assigns a new key on insert; the
     * seven-argument constructor keeps the id it is given.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String question;
    /**
     * Room names each column after its field, so renaming a field here changes the table's schema.
     */
    private String answer1 = "";
    private String answer2 = "";
    private String answer3 = "";
    private String answer4 = "";
    private String answer5 = "";
    private String answer6 = "";
    private String answer7 = "";
    /**
     * Stored exactly as given; nothing here checks it against which answers are filled.
     */
    private int rightanswer;
    private String explanation = "";
    private String localImageUri = "";
    private String remoteImageUrl = "";
    private boolean isAnswered;

    public Question() {
    }

    /**
     * Four-answer form: answers 5 to 7, the explanation and both image fields keep their ""
     * defaults, and id stays 0.
     */
    @Ignore
    public Question(String question, String answer1, String answer2, String answer3, String answer4, int rightanswer) {
        this.question = question;
        this.answer1 = answer1;
        this.answer2 = answer2;
        this.answer3 = answer3;
        this.answer4 = answer4;
        this.rightanswer = rightanswer;
    }

    /**
     * Sets the id after delegating, so a question built this way carries that key instead of a
     * generated one.
     */
    @Ignore
    public Question(int id, String question, String answer1, String answer2, String answer3, String answer4, int rightanswer) {
        this(question, answer1, answer2, answer3, answer4, rightanswer);
        this.id = id;
    }

    /**
     * Delegates to the four-answer form first, then overwrites the remaining fields; a null passed
     * here replaces the "" default.
     */
    @Ignore
    public Question(String question, String answer1, String answer2, String answer3, String answer4, String answer5,
                    String answer6, String answer7, int rightanswer, String explanation, String localImageUri,
                    String remoteImageUrl) {
        this(question, answer1, answer2, answer3, answer4, rightanswer);
        this.answer5 = answer5;
        this.answer6 = answer6;
        this.answer7 = answer7;
        this.explanation = explanation;
        this.localImageUri = localImageUri;
        this.remoteImageUrl = remoteImageUrl;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer1() {
        return answer1;
    }

    public void setAnswer1(String answer1) {
        this.answer1 = answer1;
    }

    public String getAnswer2() {
        return answer2;
    }

    public void setAnswer2(String answer2) {
        this.answer2 = answer2;
    }

    public String getAnswer3() {
        return answer3;
    }

    public void setAnswer3(String answer3) {
        this.answer3 = answer3;
    }

    public String getAnswer4() {
        return answer4;
    }

    public void setAnswer4(String answer4) {
        this.answer4 = answer4;
    }

    public String getAnswer5() {
        return answer5;
    }

    public void setAnswer5(String answer5) {
        this.answer5 = answer5;
    }

    public String getAnswer6() {
        return answer6;
    }

    public void setAnswer6(String answer6) {
        this.answer6 = answer6;
    }

    public String getAnswer7() {
        return answer7;
    }

    public void setAnswer7(String answer7) {
        this.answer7 = answer7;
    }

    public int getRightanswer() {
        return rightanswer;
    }

    public void setRightanswer(int rightanswer) {
        this.rightanswer = rightanswer;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public String getLocalImageUri() {
        return localImageUri;
    }

    public void setLocalImageUri(String localImageUri) {
        this.localImageUri = localImageUri;
    }

    public String getRemoteImageUrl() {
        return remoteImageUrl;
    }

    public void setRemoteImageUrl(String remoteImageUrl) {
        this.remoteImageUrl = remoteImageUrl;
    }

    public boolean isAnswered() {
        return isAnswered;
    }

    public void setAnswered(boolean isAnswered) {
        this.isAnswered = isAnswered;
    }
}
