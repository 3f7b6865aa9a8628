/*
 * The custom-field views call back into their screen through this interface for what they cannot
 * do alone: activity results, barcode entry, deleting attachments, the audio player and a deleted
 * task.
 */
package com.obvalin.listener;

import android.view.View;

import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.model.Task;

import java.util.ArrayList;

/**
 * The screen that hosts the custom-field views of a task (task details, edit task). Java, because
 * Kotlin callers read the task both as currentTask and as getCurrentTask().
 */
public interface CustomViewListener {

    /** The task whose fields are shown. */
    Task getCurrentTask();

    void deleteCustomFieldImage(int position);

    void deleteCustomFieldDocument(int position);

    /** Opens the caption screen for the given images; the result comes back under requestCode. */
    void openAddCaptionsActivity(ArrayList<ImageListItem> imageListItems, int requestCode);

    /** Remembers the field whose activity result (camera, scanner, picker) is awaited. */
    void setCustomFieldPosition(CustomField customField);

    /** Stops any audio field that is playing. */
    void stopPlayer();

    /** The server says the task no longer exists; message is its explanation. */
    void onTaskDeleted(String message);

    void setBarcodeRequestCode(int barcodeRequestCode);

    void setBarcodeView(View view);

    /**
     * increaseHitCount takes a message and a field type, but decreaseHitCount takes only the
     * uniqueId, so the host must map that id back to what the increase recorded.
     */
    void increaseHitCount(String message, String uniqueId, int fieldType);

    void decreaseHitCount(String uniqueId);

    /** Asks how to add a barcode (scan or type), with message as the title. */
    void scanBarcodePopup(String message);
}
