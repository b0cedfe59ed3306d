/*
 * Builds a titleless dialog from a layout. Builder only gathers the texts and listeners. create
 * inflates the layout, fills the title and message, and gives each of the three buttons a click
 * handler that passes the dialog and the matching DialogInterface button constant to its listener.
 */
package com.tallarex.ssknife.high;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A dialog with a title, a message, a positive and a negative button, and a neutral button in the
 * corner that shows a close mark when it has no text of its own.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * Setters return the builder so that calls chain. Nothing is inflated until create.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private String neutralText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener neutralListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
            neutralText = text;
            neutralListener = listener;
            return this;
        }

        public CustomDialog create() {
            // Each create makes a new dialog, so one builder can produce several dialogs with the
            // same contents.
            CustomDialog dialog = new CustomDialog(context);
            // Window features must be requested before the content view is set, otherwise the
            // platform throws AndroidRuntimeException.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_custom);
            ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
            ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
            // All three buttons get a click handler whether or not their text or listener was set,
            // so each one needs a listener from the builder before create.
            bind(dialog, R.id.dialog_positive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            bind(dialog, R.id.dialog_negative, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            bind(dialog, R.id.dialog_neutral, neutralText, neutralListener, DialogInterface.BUTTON_NEUTRAL);
            return dialog;
        }

        /**
         * An empty or null text keeps the label from the layout, which is how the neutral button
         * keeps its close mark.
         */
        private void bind(final CustomDialog dialog, int id, String text, final DialogInterface.OnClickListener listener, final int which) {
            Button button = (Button) dialog.findViewById(id);
            if (!TextUtils.isEmpty(text)) {
                button.setText(text);
            }
            // A click does not dismiss the dialog; the listener has to do that itself if it should
            // close.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(dialog, which);
                }
            });
        }
    }
}
