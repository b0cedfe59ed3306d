package com.tallarex.ssknife.high;

import android.content.Context;
import android.content.Intent;

/**
 * The home page under the name that the splash screens and UpdateChecker hand over to.
 */
public class FirstActivity extends HomePage {

    public static void start(Context context) {
        context.startActivity(new Intent(context, FirstActivity.class));
    }

    /**
     * Called by UpdateChecker when an update is about to be offered: the about button names it.
     */
    public void onUpdateFound() {
        aboutButton.setText(R.string.update);
    }
}
