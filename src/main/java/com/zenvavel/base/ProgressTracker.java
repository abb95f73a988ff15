/*
 * Callback receiving progress text and a final completion signal.
 */
package com.zenvavel.base;

public interface ProgressTracker {

    public void onProgress(String message);
    public void onComplete();

}
