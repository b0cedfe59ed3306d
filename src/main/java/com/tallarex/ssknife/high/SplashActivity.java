package com.tallarex.ssknife.high;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.TextView;

import com.analytics.agent.AnalyticsAgent;

/**
 * Splash screen that counts down 5 seconds and then opens FirstActivity. A tap on the layout tries
 * WeChat, and a tap on the countdown skips.
 */
public class SplashActivity extends Activity
        implements View.OnClickListener {


    private TextView countdownText;
    private CountDownTimer countdownTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        initViews();


        countdownTimer = new CountDownTimer(5000, 1000) {
            // l / 1000 truncates, so 4,999 ms left shows 4.
            @Override
            public void onTick(long l) {
                //l倒计时剩余时长（毫秒）
                countdownText.setText("跳过(" + String.valueOf(l / 1000) + ")");
            }

            @Override
            public void onFinish() {
                FirstActivity.start(SplashActivity.this);
                finish();
            }
        };

        countdownTimer.start();


    }

    @Override
    protected void onResume() {
        AnalyticsAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        AnalyticsAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this cancel, a pending timer would still fire onFinish after this activity is
        // destroyed.
        countdownTimer.cancel();
    }

    private void initViews() {
        ConstraintLayout clSplash = findViewById(R.id.cl_splash);
        countdownText = (TextView) findViewById(R.id.tv_countdown);
        clSplash.setOnClickListener(this);
        countdownText.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cl_splash:

                // Returning here leaves the countdown running, so the splash still ends on its
                // own.
                if (!PackageUtil.isAppInstalled(this, "com.tencent.mm")) {//如果微信未安装
                    AnalyticsAgent.onEvent(this, "splashWechatNotInstalled");
                    ToastUtil.makeText(this, "请安装微信", 1000).show();
                    return;
                }
                countdownTimer.cancel();
                // Calling onFinish by hand opens FirstActivity and finishes this screen before the
                // mini program launch below.
                countdownTimer.onFinish();
                AnalyticsAgent.onEvent(this, "splashWechatInstalled");
                com.tencent.b.a.e.a api = com.tencent.b.a.e.c.a(this, "YOUR_WECHAT_APP_ID");

                // opens the mini program identified by its original id
                com.tencent.b.a.c.c.a req = new com.tencent.b.a.c.c.a();
                req.c = "YOUR_MINI_PROGRAM_ID";
                req.e = 0;
                api.a(req);
                break;
            case R.id.tv_countdown:
                AnalyticsAgent.onEvent(this, "skip");
                // Cancel first, so the timer cannot later call onFinish again and open
                // FirstActivity twice.
                countdownTimer.cancel();
                countdownTimer.onFinish();
                break;
            default:
                break;
        }
    }


}
