/*
 * Keeps a single pair of executors that callers chain: work goes to discIO and its result is
 * handed to mainIO.
 */
package fenritra.testmaker.database;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * discIO runs database work off the main thread; mainIO posts back to the main thread.
 */
public class AppExecuter {

    private static AppExecuter instance;
    /**
     * One thread, so disk tasks run one at a time in the order they were queued; a write queued
     * before a read is finished before the read starts.
     */
    private final Executor discIO = Executors.newSingleThreadExecutor();
    private final Executor mainIO = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // Posting means the command runs later on the main looper, even when execute is called
            // from the main thread.
            handler.post(command);
        }
    };

    public static synchronized AppExecuter getInstance() {
        if (instance == null) {
            instance = new AppExecuter();
        }
        return instance;
    }

    public Executor getDiscIO() {
        return discIO;
    }

    public Executor getMainIO() {
        return mainIO;
    }
}
