/*
 * Holds one question's answer choices, the right answer and an int question type, as a Parcelable
 * so Android can pass it between components. The Parcel constructor and writeToParcel must handle
 * the same three fields in the same order. If that order changes in only one of them, a rebuilt
 * object gets wrong values.
 */
package fenritra.testmaker.utils;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

public class Answer implements Parcelable {

    private List<String> listOfAnswers;
    private String rightanswer;
    private int questionType;

    /**
     * Reads the string list, then the string, then the int, which matches the order writeToParcel
     * writes them.
     */
    protected Answer(Parcel in) {
        this.listOfAnswers = in.createStringArrayList();
        this.rightanswer = in.readString();
        this.questionType = in.readInt();
    }

    /**
     * Android rebuilds Answer objects from a Parcel through this static field, and newArray gives
     * typed arrays of them.
     */
    public static final Creator<Answer> CREATOR = new Creator<Answer>() {
        @Override
        public Answer createFromParcel(Parcel in) {
            return new Answer(in);
        }

        @Override
        public Answer[] newArray(int size) {
            return new Answer[size];
        }
    };

    public List<String> getListOfAnswers() {
        return listOfAnswers;
    }

    public void setListOfAnswers(List<String> listOfAnswers) {
        this.listOfAnswers = listOfAnswers;
    }

    public String getRightanswer() {
        return rightanswer;
    }

    public void setRightanswer(String rightanswer) {
        this.rightanswer = rightanswer;
    }

    public int getQuestionType() {
        return questionType;
    }

    public void setQuestionType(int questionType) {
        this.questionType = questionType;
    }

    public Answer(List<String> listOfAnswers, String rightanswer, int questionType) {
        this.listOfAnswers = listOfAnswers;
        this.rightanswer = rightanswer;
        this.questionType = questionType;
    }



    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {

        // A null list is written as a marker, and createStringArrayList turns it back into null.
        dest.writeStringList(listOfAnswers);
        dest.writeString(rightanswer);
        dest.writeInt(questionType);
    }
}
