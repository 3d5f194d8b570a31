/*
 * Builds a MySecondDBAccess off the main thread, with a one-second pause before and after it, then
 * tells the delegate on the main thread. If a pause is interrupted, the stack trace is printed and
 * the work goes on.
 */
package jp.zallalix.android.birthday.update;

import android.app.Activity;
import android.os.AsyncTask;

import jp.zallalix.android.birthday.MySecondDBAccess;

public class UpdateWork extends AsyncTask<Void, Void, Void> {

    private Activity activity;
    private UpdateFragment fragment;
    public AsyncResponse delegate = null;

    public UpdateWork(Activity context, UpdateFragment fragment) {
        this.activity = context;
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Creating the object is all the work done here; the reference is not kept or returned.
        MySecondDBAccess mySecondDBAccess = new MySecondDBAccess(activity);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // delegate must be assigned before execute.
        delegate.processFinish();
    }
}
