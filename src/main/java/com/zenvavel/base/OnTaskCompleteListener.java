/*
 * Callback receiving the AsyncTask that has just finished.
 */
package com.zenvavel.base;

import android.os.AsyncTask;

public interface OnTaskCompleteListener {

    public void onTaskComplete(AsyncTask<?,?,?> task);

}
