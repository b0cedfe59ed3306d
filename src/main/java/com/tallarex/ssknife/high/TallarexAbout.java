package com.tallarex.ssknife.high;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * The about screen. Its update button runs a manual update check; UpdateChecker sets the label
 * back when the check ends.
 */
public class TallarexAbout extends Activity {
    public static Button updateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        updateButton = (Button) findViewById(R.id.update_button);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateButton.setText(R.string.update_checking);
                new UpdateChecker(TallarexAbout.this, getString(R.string.app_name), "SwissArmyKnife", true).checkForUpdate();
            }
        });
    }
}
