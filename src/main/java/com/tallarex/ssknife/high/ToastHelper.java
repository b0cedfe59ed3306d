/*
 * Shows toast messages from any thread by posting the work to the main looper. One shared Toast is
 * reused, so a new message replaces the text of the toast on screen instead of queueing another.
 */
package com.tallarex.ssknife.high;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastHelper {
    private static Toast toast;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Object toastLock = new Object();


    public static void showToast(final Context context, final String message, final int duration) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (toastLock) {
                            if (toast != null) {
                                toast.setText(message);
                                toast.setDuration(duration);
                            } else {
                                // Built from the application context so the long-lived static
                                // Toast does not keep the caller's Activity alive.
                                toast = Toast.makeText(context.getApplicationContext(), message, duration);
                            }
                            toast.show();
                        }
                    }
                });
            }
        }).start();
    }
}
