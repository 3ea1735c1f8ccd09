package fenritra.testmaker.utils;

/**
 * One picker item: its label, whether it is the current question, and 0 unanswered, 1 wrong, 2
 * right.
 */
public class NumberOfQuestions {

    private final String number;
    private boolean selected;
    private int isRightAnswered;

    public NumberOfQuestions(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getIsRightAnswered() {
        return isRightAnswered;
    }

    public void setIsRightAnswered(int isRightAnswered) {
        this.isRightAnswered = isRightAnswered;
    }
}
