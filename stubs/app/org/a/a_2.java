package org.a;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the SDK that the application starts in onCreate (a_2.a.a(context)), which is not
 * served. Starting it writes one log line.
 */
public class a_2 {
    public static final a_2 a = new a_2();

    public void a(Context context) {
        Log.i("a_2", "SDK started for " + context.getPackageName());
    }
}
