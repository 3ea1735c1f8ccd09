package fenritra.testmaker.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * Links a question to its test; the row's id is the question's own id.
 */
@Entity(tableName = "testquestion")
public class TestQuestion implements Serializable {

    @PrimaryKey
    private final int id;
    private final int testid;

    public TestQuestion(int testid, int id) {
        this.testid = testid;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getTestid() {
        return testid;
    }
}
