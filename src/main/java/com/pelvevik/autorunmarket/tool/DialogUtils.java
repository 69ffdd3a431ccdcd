package com.pelvevik.autorunmarket.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * AlertDialog helpers. The button listeners get the clicked button and the dialog and decide
 * themselves whether to dismiss it.
 */
public class DialogUtils {

    public interface ConfirmListener {
        void onConfirm(View v, AlertDialog dialog);
    }

    public interface ConfirmCancelListener {
        void onConfirm(View v, AlertDialog dialog);

        void onCancel(View v, AlertDialog dialog);
    }

    public static AlertDialog showConfirmDialog(Activity activity, String message, ConfirmCancelListener listener) {
        // No title; the platform's Cancel and OK labels are used.
        return showConfirmDialog(activity, null, message, activity.getString(android.R.string.cancel),
                activity.getString(android.R.string.ok), listener);
    }

    public static AlertDialog showConfirmDialog(Activity activity, int titleId, int messageId, ConfirmCancelListener listener) {
        return showConfirmDialog(activity, activity.getString(titleId), activity.getString(messageId),
                activity.getString(android.R.string.cancel), activity.getString(android.R.string.ok), listener);
    }

    public static AlertDialog showConfirmDialog(Activity activity, String title, String message, String cancelText,
                                                String confirmText, final ConfirmCancelListener listener) {
        // Buttons get null listeners and are replaced after show(). getButton returns null until
        // the dialog is shown, and a listener set this way stops the automatic dismiss on click.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(cancelText, null)
                .setPositiveButton(confirmText, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener must not be null. Neither button closes the dialog by itself, though
                // the back key still cancels it without calling onCancel.
                listener.onCancel(v, dialog);
            }
        });
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirm(v, dialog);
            }
        });
        return dialog;
    }

    public static AlertDialog showMessageDialog(Activity activity, String title, int messageId, ConfirmListener listener) {
        return showMessageDialog(activity, title, activity.getString(messageId), listener);
    }

    /**
     * One-button dialog; without a listener the button just closes it.
     */
    public static AlertDialog showMessageDialog(Activity activity, String title, String message,
                                                final ConfirmListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm(v, dialog);
                } else {
                    // With no listener the button simply closes the dialog.
                    dismissDialog(dialog);
                }
            }
        });
        return dialog;
    }

    public static AlertDialog showLoadingDialog(Activity activity) {
        return showLoadingDialog(activity, 0);
    }

    /**
     * A spinner that the user cannot close, with the text messageId beside it (none when 0).
     */
    public static AlertDialog showLoadingDialog(Activity activity, int messageId) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // 20dp padding around the spinner, and between the spinner and the text.
        int padding = AppUtils.dpToPx(activity, 20);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(activity));
        if (messageId != 0) {
            TextView text = new TextView(activity);
            text.setText(messageId);
            text.setPadding(padding, 0, 0, 0);
            layout.addView(text);
        }
        return new AlertDialog.Builder(activity)
                .setView(layout)
                .setCancelable(false)
                .show();
    }

    public static void dismissDialog(AlertDialog dialog) {
        try {
            // A null or hidden dialog is ignored. The catch lets a dismiss that arrives after the
            // activity's window is gone pass without crashing.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
