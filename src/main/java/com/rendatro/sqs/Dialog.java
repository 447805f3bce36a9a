/*
 * Shows a yes/no alert titled with the app name and sends the button press to optional callbacks.
 * The three show overloads all end in the full one, so passing no Cancel also drops the negative
 * button and leaves a single positive button.
 */
package com.rendatro.sqs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Dialog {
    public interface Ok {
        void onClick();
    }

    public interface Cancel {
        void onClick();
    }

    private final Context context;

    public Dialog(Context context) {
        this.context = context;
    }

    public void show(String message, Ok ok, Cancel cancel) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // One listener serves both buttons: any button other than positive goes to cancel,
                // and a null callback just lets the dialog close.
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    if (null != ok) {
                        ok.onClick();
                    }
                } else {
                    if (null != cancel) {
                        cancel.onClick();
                    }
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, onClickListener);
        if (null != cancel) {
            builder.setNegativeButton(android.R.string.no, onClickListener);
        }
        builder.show();
    }

    public void show(String message, Ok ok) {
        show(message, ok, null);
    }

    public void show(String message) {
        show(message, null);
    }
}
