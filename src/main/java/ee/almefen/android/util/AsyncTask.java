package ee.almefen.android.util;

/**
 * The app's own AsyncTask type. It behaves exactly as android.os.AsyncTask.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
