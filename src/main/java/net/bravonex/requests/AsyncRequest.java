package net.bravonex.requests;

import android.os.AsyncTask;
import android.os.Build;

/**
 * Wraps AsyncTask so that subclasses supply task(), which runs on a background thread, and
 * results(), which receives its return value on the UI thread.
 */
abstract public class AsyncRequest<TT> extends AsyncTask<Void, Integer, TT> {

    abstract protected TT task();
    abstract protected void results(TT result);

    @Override
    protected TT doInBackground(Void... params) { return task(); }

    @Override
    protected void onPostExecute(TT o)
    {
        results(o);
    }

    @Override
    protected void onProgressUpdate(Integer... values) { }

    @SuppressWarnings("ConstantConditions")
    public void execute() {
        // From Honeycomb on, the thread pool executor lets several requests run in parallel
        // instead of one after another.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            execute((Void[])null);
        }
        else {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
        }
    }

    public void cancel(){
        // Passing true interrupts a running task; AsyncTask then skips onPostExecute, so results()
        // is not called.
        this.cancel(true);
    }
}
