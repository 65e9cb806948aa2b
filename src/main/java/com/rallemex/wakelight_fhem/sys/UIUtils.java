/*
 * Shows toasts and an OK dialog from any thread. Each entry point checks whether it runs on the
 * main looper and, if not, posts the same call to a main-thread Handler, so the view work happens
 * on the UI thread. Every toast is logged through SysUtils.LogInfo, and error toasts also forward
 * their text with level LogError to WorkerService.sendClients.
 */
package com.rallemex.wakelight_fhem.sys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rallemex.wakelight_fhem.R;
import com.rallemex.wakelight_fhem.WorkerService;

public class UIUtils {

    public static void showErrorToast(Context ctx, Exception e) {
        // Shows the exception's localized message.
        showErrorToast(ctx, e.getLocalizedMessage());
    }

    public static void showErrorToast(Context ctx, String text) {
        showToast(ctx, R.layout.toast_exception, text);
        // The error text also goes to WorkerService clients with level LogError and an empty
        // second argument.
        WorkerService.sendClients(
                SysUtils.LogError, "", text);
    }

    public static void showInfoToast(Context ctx, String text) {
        showToast(ctx, R.layout.toast_info, text);
    }

    /**
     * nLayout must contain a TextView with id text, because the message is placed there.
     */
    static void showToast(final Context ctx, final int nLayout, final String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SysUtils.LogInfo(ctx, UIUtils.class, "showToast(" + text + ")");
            // Inflated without a parent, because the toast owns the view.
            View toastView = LayoutInflater.from(ctx).inflate(nLayout, null);
            Toast toast = new Toast(ctx);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            final TextView txtView = toastView.findViewById(R.id.text);
            txtView.setText(text);
                toast.setView(toastView);
                toast.show();
        } else {
            SysUtils.LogInfo(ctx, UIUtils.class, "showToast(" + text + "), posted");
            // Posts the same call to the main thread, where it takes the first branch; the text is
            // then logged twice, once marked "posted".
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    showToast(ctx, nLayout, text);
                }
            });
        }
    }

    /**
     * Receives AlertDialog.BUTTON_POSITIVE when OK is pressed.
     */
    public interface OnGetDialogAction {
        void OnButtonPressed(int which);
    }

    /**
     * Both ids are string resources; ctx must be able to host a window, such as an Activity.
     */
    public static void showDialogOK(final Context ctx, final int nResTitle, final int nResText, final OnGetDialogAction onGetDialogAction) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            String sText = ctx.getString(nResText);
            SysUtils.LogInfo(ctx, UIUtils.class, "showDialog(" + sText + ")");
            final AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
            // setup the alert builder
            final AlertDialog dlg = adb.create();
            dlg.setTitle(ctx.getString(nResTitle));
            dlg.setMessage(ctx.getString(nResText));
            dlg.setIcon(R.drawable.ic_launcher);
            dlg.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The callback runs before the dialog is dismissed and may be null.
                    if (onGetDialogAction != null) onGetDialogAction.OnButtonPressed(AlertDialog.BUTTON_POSITIVE);
                    dialog.dismiss();
                }
            });
            // Cancelling with back or a tap outside closes the dialog without calling the
            // callback.
            dlg.setCancelable(true);
            dlg.show();
        } else {
            // Posted again to the main thread like showToast, so the dialog is built there.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    showDialogOK(ctx, nResTitle, nResText, onGetDialogAction);
                }
            });
        }
    }

}
