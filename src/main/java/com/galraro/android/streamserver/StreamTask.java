/*
 * A Thread with an AsyncTask-like shape: the new thread runs doInBackground, then on that same
 * thread calls onCancelled() if cancel() came before the work returned, or onPostExecute with the
 * result otherwise.
 */
package com.galraro.android.streamserver;

import java.util.concurrent.Executor;

public abstract class StreamTask extends Thread {
    private boolean cancelled = false;

    @Override
    public void run() {
        Boolean result = doInBackground();
        if (isCancelled()) {
            onCancelled();
        } else {
            onPostExecute(result);
        }
    }

    public void executeOnExecutor(Executor executor) {
        setPriority(Thread.MAX_PRIORITY);
        start();
    }

    protected abstract Boolean doInBackground(Void... voids);

    protected void onPostExecute(Boolean b) {
        // Nothing by default
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Sets the flag under the lock isCancelled reads, then interrupts so blocking waits inside
     * doInBackground can end early; the return value is always true.
     */
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        interrupt();
        return cancelled;
    }

    protected void onCancelled(Void unused) {
        // Nothing by default
    }

    protected void onCancelled() {
        // Nothing by default
    }
}
