/*
 * Shows a five-second splash screen that moves on to FirstActivity when the countdown ends or when
 * the countdown label is tapped. Tapping the background first checks that the WeChat package is
 * installed. If it is, the background tap ends the countdown the same way and then asks the WeChat
 * SDK to open a mini program. Both click paths cancel the shared timer before calling its finish
 * handler directly, so the timer cannot trigger navigation again later.
 */
package com.tallarex.ssknife.high;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.RelativeLayout;
import android.view.View;
import android.widget.TextView;

import com.analytics.sdk.StatsAgent;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class SplashActivity extends Activity
        implements View.OnClickListener {


    private TextView countdownText;
    /**
     * Set in onCreate and used by onClick and onDestroy, so those rely on onCreate having run
     * first.
     */
    private CountDownTimer countdownTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        initViews();


        // Runs for 5,000 ms with a tick every 1,000 ms; ticks update the label, and onFinish
        // leaves the screen.
        countdownTimer = new CountDownTimer(5000, 1000) {
            // millisUntilFinished / 1000 truncates, so 4,999 ms left shows 4.
            @Override
            public void onTick(long millisUntilFinished) {
                //millisUntilFinished倒计时剩余时长（毫秒）
                countdownText.setText("跳过(" + String.valueOf(millisUntilFinished / 1000) + ")");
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
        StatsAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        StatsAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a pending onFinish from starting FirstActivity after this activity
        // is gone.
        countdownTimer.cancel();
    }

    private void initViews() {
        RelativeLayout clSplash = findViewById(R.id.cl_splash);
        countdownText = (TextView) findViewById(R.id.tv_countdown);
        clSplash.setOnClickListener(this);
        countdownText.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cl_splash:

                if (!PackageUtils.isPackageInstalled(this, "com.tencent.mm")) {//如果微信未安装
                    StatsAgent.onEvent(this, "splashWechatNotInstalled");
                    ToastHelper.showToast(this, "请安装微信", 1000);
                    // Returning keeps the countdown running, so the screen still moves on by
                    // itself when time is up.
                    return;
                }
                countdownTimer.cancel();
                // Calling onFinish directly navigates and finishes at once; the launch request
                // below is still sent afterward from the finishing activity.
                countdownTimer.onFinish();
                StatsAgent.onEvent(this, "splashWechatInstalled");
                IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

                // opens the mini program identified by its original id
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = "YOUR_MINI_PROGRAM_ID";
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                api.sendReq(req);
                break;
            case R.id.tv_countdown:
                StatsAgent.onEvent(this, "skip");
                countdownTimer.cancel();
                countdownTimer.onFinish();
                break;
            default:
                break;
        }
    }


}
