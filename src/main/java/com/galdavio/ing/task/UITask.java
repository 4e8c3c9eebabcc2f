/*
 * Narrows AsyncTask to a parameterless background step and a result callback; the final overrides
 * route the framework calls to them, so subclasses implement only the two abstract methods.
 */
package com.galdavio.ing.task;

import android.os.AsyncTask;

/**
 * A piece of work whose result goes to the UI: doInBackground runs off the main thread and
 * postExecute gets its result on the main thread. Start it with execute(); a cancelled task
 * never reaches postExecute.
 */
public abstract class UITask<T> extends AsyncTask<Void, Void, T> {

    protected abstract T doInBackground();

    protected abstract void postExecute(T result);

    @Override
    protected final T doInBackground(Void... params) {
        return doInBackground();
    }

    @Override
    protected final void onPostExecute(T result) {
        postExecute(result);
    }
}
