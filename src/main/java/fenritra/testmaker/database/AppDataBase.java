/*
 * Room database over the question, test and link tables, opened once per process as "testmaker.db"
 * and shared by every caller of getInstance.
 */
package fenritra.testmaker.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {Question.class, Test.class, TestQuestion.class}, version = 4, exportSchema = false)
public abstract class AppDataBase extends RoomDatabase {

    private static AppDataBase instance;

    public abstract QuestionDAO questionDAO();

    public static synchronized AppDataBase getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding the activity that asked
            // first, and synchronized keeps two threads from building two instances.
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDataBase.class, "testmaker.db").build();
        }
        return instance;
    }
}
