package com.tallarex.ssknife.ad.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the "installed" notification or the activation broadcast with "pkg": launches that
 * app and finishes.
 */
public class NoteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getIntent().getStringExtra("pkg"));
        if (launch != null) {
            startActivity(launch);
        }
        finish();
    }
}
