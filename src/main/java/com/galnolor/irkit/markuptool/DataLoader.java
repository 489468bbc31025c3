/*
 * Wraps AsyncDataLoader with a non-cancelable progress dialog, shown in onPreExecute and dismissed
 * in onPostExecute. Subclasses that override these must call super to keep the dialog in step.
 */
package com.galnolor.irkit.markuptool;

import android.app.Dialog;
import android.content.Context;

public abstract class DataLoader<Result> extends AsyncDataLoader<Result> {

    private final Dialog progress;

    public DataLoader(Context context) {
        super(context);
        progress = new Dialog(context, R.style.DataLoader_Dialog);
        progress.setContentView(R.layout.dialog_progress);
        progress.setCancelable(false);
    }

    @Override protected void onPreExecute() {
        progress.show();
    }

    @Override protected void onPostExecute(Result result) {
        progress.dismiss();
    }

}
