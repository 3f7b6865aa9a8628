/*
 * Builder fills a private OptionsDialog field by field, and build adds defaults for any text left
 * null, then calls init. init makes the dialog, fills its views and wires the buttons, catching
 * any exception. show then displays it only if the activity is still open. The listener gets the
 * purpose code so one listener can tell apart several dialogs it opened.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.obvalin.R;
import com.obvalin.appdata.Restring;

/**
 * A question with two answers. Neither back nor a touch outside closes it; each button dismisses
 * it and then tells the listener, with the purpose code given to the Builder and an empty bundle.
 * Without texts it asks "are you sure" with yes and no; the title shows only when one is set.
 */
public class OptionsDialog {

    /**
     * Set only through Builder, since the constructor is private.
     */
    private Activity activity;
    private Dialog dialog;
    private int purpose;
    private Listener listener;
    private String title;
    private String message;
    private String positiveButton;
    private String negativeButton;

    private OptionsDialog() {
    }

    public interface Listener {
        void performPositiveAction(int purpose, Bundle backpack);

        void performNegativeAction(int purpose, Bundle backpack);
    }

    /**
     * Does nothing when there is no activity or the dialog could not be made.
     */
    public void show() {
        // Skipping a finishing activity keeps the dialog from being shown on a screen that is
        // closing.
        if (activity != null && !activity.isFinishing() && dialog != null) {
            dialog.show();
        }
    }

    /**
     * Called once, from build, after the default texts are in place.
     */
    private OptionsDialog init() {
        try {
            dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(R.layout.dialog_confirmation);
            Window window = dialog.getWindow();
            // Dims what lies behind the dialog to 0.6.
            window.getAttributes().dimAmount = 0.6f;
            window.getAttributes().windowAnimations = R.style.CustomDialogStyle;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            TextView tvTitle = dialog.findViewById(R.id.tvTitle);
            TextView tvMessage = dialog.findViewById(R.id.tvMessage);
            Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
            Button btnCancel = dialog.findViewById(R.id.btnCancel);
            tvTitle.setText(title);
            // Only null hides the title; an empty string still shows an empty title row.
            tvTitle.setVisibility(title == null ? View.GONE : View.VISIBLE);
            // The message is read as HTML, so tags such as <b> are rendered and plain text shows
            // as it is.
            tvMessage.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
            btnConfirm.setText(positiveButton);
            btnCancel.setText(negativeButton);
            btnConfirm.setOnClickListener(v -> {
                // The dialog is dismissed before the listener runs, so the listener can open
                // another dialog. The bundle is always new and empty.
                dialog.dismiss();
                if (listener != null) listener.performPositiveAction(purpose, new Bundle());
            });
            btnCancel.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) listener.performNegativeAction(purpose, new Bundle());
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public static class Builder {
        /**
         * Each Builder owns a single dialog instance, and each setter writes straight into it.
         */
        private final OptionsDialog optionsDialog = new OptionsDialog();

        public Builder(Activity activity) {
            optionsDialog.activity = activity;
        }

        public Builder purpose(int purpose) {
            optionsDialog.purpose = purpose;
            return this;
        }

        public Builder listener(Listener listener) {
            optionsDialog.listener = listener;
            return this;
        }

        public Builder title(String title) {
            optionsDialog.title = title;
            return this;
        }

        public Builder message(@StringRes int resourceId) {
            return message(getString(resourceId));
        }

        public Builder message(String message) {
            optionsDialog.message = message;
            return this;
        }

        public Builder positiveButton(@StringRes int resourceId) {
            return positiveButton(getString(resourceId));
        }

        public Builder positiveButton(String buttonText) {
            optionsDialog.positiveButton = buttonText;
            return this;
        }

        public Builder negativeButton(@StringRes int resourceId) {
            return negativeButton(getString(resourceId));
        }

        public Builder negativeButton(String buttonText) {
            optionsDialog.negativeButton = buttonText;
            return this;
        }

        public OptionsDialog build() {
            // Defaults replace null only, so an empty string given to message or a button stays
            // empty. The title has no default.
            if (optionsDialog.message == null) optionsDialog.message = getString(R.string.are_you_sure_text);
            if (optionsDialog.positiveButton == null) optionsDialog.positiveButton = getString(R.string.yes_text);
            if (optionsDialog.negativeButton == null) optionsDialog.negativeButton = getString(R.string.no_text);
            return optionsDialog.init();
        }

        private String getString(@StringRes int resourceId) {
            // Strings resolve through Restring with the dialog's activity, as does every
            // resource-id overload.
            return Restring.getString(optionsDialog.activity, resourceId);
        }
    }
}
