/*
 * Keeps three values for the task screen behind plain getters and setters: the current task, and
 * the view and request code of a barcode scan. Each getter returns exactly what its setter last
 * stored; before any set, the task and view are null and the code is 0.
 */
package com.obvalin.activities;

import android.view.View;

import com.obvalin.listener.CustomViewListener;
import com.obvalin.model.Task;
import com.obvalin.structure.BaseActivity;

/**
 * The members of TaskDetailsActivity that its callers read both as properties and as getters or
 * setters (currentTask / getCurrentTask(), barcodeRequestCode and barcodeView with the
 * CustomViewListener setters). Java, so that Kotlin sees them either way.
 */
public abstract class TaskDetailsBase extends BaseActivity implements CustomViewListener {

    private Task currentTask;
    private int barcodeRequestCode;
    private View barcodeView;

    @Override
    public Task getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(Task currentTask) {
        this.currentTask = currentTask;
    }

    public int getBarcodeRequestCode() {
        return barcodeRequestCode;
    }

    /**
     * Reached through CustomViewListener, so code that holds only the listener can record which
     * request code the screen reads back later.
     */
    @Override
    public void setBarcodeRequestCode(int barcodeRequestCode) {
        this.barcodeRequestCode = barcodeRequestCode;
    }

    public View getBarcodeView() {
        return barcodeView;
    }

    @Override
    public void setBarcodeView(View barcodeView) {
        this.barcodeView = barcodeView;
    }
}
