package cloud.torviria.mahmudshahatanwer;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells its listener, on the main thread, whether the
 * file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told the outcome of the delete.
     */
    public interface Listener {
        void onDeleted(boolean result);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onDeleted(result);
    }
}
