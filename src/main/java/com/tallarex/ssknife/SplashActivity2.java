/*
 * Runs the launch screen: until the terms are agreed to it shows a terms dialog, then asks for
 * phone-state and storage permissions and, unless one is denied, builds the splash and banner ads
 * and starts update checks. The splash ad's status callback either jumps straight to FirstActivity
 * or, for statuses 0 to 5, stops the ad and shows a skip countdown. The countdown's end or a skip
 * tap leads to FirstActivity, and so does a layout tap when the com.tencent.mm package is
 * installed. Each exit passes the foreground flag kept by onResume and onPause, then finishes this
 * activity.
 */
package com.tallarex.ssknife;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.sdk.StatsAgent;
import com.a.a.c_2;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tallarex.ssknife.ad.control.AdController;
import com.tallarex.ssknife.ad.listener.AdStatusListener;
import com.tallarex.ssknife.ad.view.SplashAdView;
import com.tallarex.ssknife.ad.view.TermsDialog;
import com.tallarex.ssknife.high.FirstActivity;
import com.tallarex.ssknife.high.MyApplicatioin;
import com.tallarex.ssknife.high.PackageUtils;
import com.tallarex.ssknife.high.R;
import com.tallarex.ssknife.high.ToastHelper;
import com.tallarex.ssknife.high.UpdateChecker;
import com.tallarex.ssknife.high.UpdateDownloadService;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity2 extends Activity {
    private CountDownTimer countDownTimer;
    private SplashAdView splashAd;
    private TextView countdownView;
    private RelativeLayout splashLayout;
    /**
     * True between onResume and onPause, and copied into every FirstActivity intent as the
     * isForeground extra.
     */
    private boolean foreground;

    /**
     * Rebuilt by each checkPermissions call with the required permissions not yet granted.
     */
    List<String> pendingPermissions = new ArrayList<>();
    String[] requiredPermissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Latches true on the first denied result for request 1001.
     */
    boolean permissionDenied = false;

    private PrefStore prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        splashLayout = (RelativeLayout) findViewById(R.id.cl_splash);
        countdownView = (TextView) findViewById(R.id.tv_countdown);
        prefs = MyApplicatioin.getHelper();
        // Clears any banner string stored earlier, on each creation of this screen.
        prefs.setBannerAdString("");
        // Once the terms were accepted in an earlier run, the dialog is skipped and permissions
        // are checked directly.
        if (prefs.isTermsShown()) {
            checkPermissions();
        } else {
            showTermsDialog();
        }
    }

    private void showTermsDialog() {
        final TermsDialog termsDialog = new TermsDialog(this);
        termsDialog.setOnAgreeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissions();
                termsDialog.dismiss();
                // The flag is stored only on agree, so declining, which just finishes, shows the
                // dialog again on the next launch.
                prefs.setTermsShown(true);
            }
        });
        termsDialog.setOnDeclineClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        termsDialog.show();
    }

    /**
     * Reached from checkPermissions when nothing is pending, or from the permission result when
     * nothing was denied.
     */
    private void initAds() {
        splashAd = new SplashAdView(this, splashLayout, new AdStatusListener() {
            @Override
            public void onAdStatus(int status, Boolean isBanner) {
                Log.e("1111","status:"+status);
                // Statuses 10 and 11 are ignored, 12 and 14 leave for FirstActivity, 0 through 5
                // switch to the skip countdown, and any other value does nothing.
                if (status == 10 || status == 11) {

                } else if (status == 12) {
                    Intent intent = new Intent(SplashActivity2.this, FirstActivity.class);

                    intent.putExtra("isForeground", foreground);
                    startActivity(intent);
                    finish();
                } else if (status == 14) {
                    Intent intent = new Intent(SplashActivity2.this, FirstActivity.class);
                    intent.putExtra("isForeground", foreground);
                    startActivity(intent);
                    finish();
                } else if (status == 0 || status == 1 || status == 2 || status == 3 || status == 4 || status == 5) {
                    showSkipButton();
                }
            }
        }, "high_ut1");

        AdController banner = new AdController(SplashActivity2.this, "banner", "high_ut2");
        banner.pause();

        UpdateChecker updateChecker = new UpdateChecker(
                SplashActivity2.this
                , getResources().getString(R.string.app_name)
                , "SwissArmyKnife"
                , false);
        updateChecker.checkForUpdate();
        startUpdateService();

    }

    private void showSkipButton() {
        if (splashAd != null)
            splashAd.stop();
        // startCountdown must run before the listeners below are set, because both click paths use
        // countDownTimer, which is null until then.
        startCountdown();
        countdownView.setVisibility(View.VISIBLE);
        splashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                splashLayout.setClickable(false);
                openWechatMiniProgram();
                splashLayout.setClickable(true);
            }
        });

        countdownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsAgent.onEvent(SplashActivity2.this,"skip");
                // Cancelling first stops the timer from firing onFinish a second time, and calling
                // onFinish directly then leaves for FirstActivity at once.
                countDownTimer.cancel();
                countDownTimer.onFinish();
            }
        });
    }

    private void startCountdown() {
        // 5500 ms with 1000 ms ticks: integer division shows a remaining 5500 as 5 and 1500 as 1,
        // so the label counts down from 5.
        countDownTimer = new CountDownTimer(5500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdownView.setText("跳过(" + String.valueOf(millisUntilFinished / 1000) + ")");
            }

            @Override
            public void onFinish() {
                Intent intent = new Intent(SplashActivity2.this, FirstActivity.class);
                intent.putExtra("isForeground", foreground);
                startActivity(intent);
                finish();
            }
        };
        countDownTimer.start();
    }

    /**
     * If the package is present, the countdown is cancelled and its onFinish moves on to
     * FirstActivity before the mini-program request is sent. Otherwise a toast asks for the
     * install and the countdown keeps running.
     */
    private void openWechatMiniProgram() {
        if (PackageUtils.isPackageInstalled(SplashActivity2.this, "com.tencent.mm")) {
            StatsAgent.onEvent(SplashActivity2.this,"splashWechatInstalled");
            countDownTimer.cancel();
            countDownTimer.onFinish();
            sendWechatRequest();
        } else {
            StatsAgent.onEvent(SplashActivity2.this,"splashWechatNotInstalled");
            ToastHelper.showToast(this, "请安装微信", 1000);
        }
    }

    /**
     * The mini-program id comes from PrefStore, which returns its literal default when none is
     * stored, and the request targets the release build at the fixed path.
     */
    private void sendWechatRequest() {
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = prefs.getSmallProgramAppid();
        req.path = "pages/index/index?ch=ssk1&aldad=37ac146d";
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        api.sendReq(req);
    }

    private void checkPermissions() {
        /**
         * 逐个判断是否还有未通过的权限
         */
        pendingPermissions.clear();
        for (int i = 0; i < requiredPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(requiredPermissions[i]);
            }
        }
        // An empty list means all three are already granted, so ads start without a prompt;
        // otherwise the flow resumes in onRequestPermissionsResult under code 1001.
        if (pendingPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, pendingPermissions.toArray(new String[pendingPermissions.size()]), 1001);
        } else {
            initAds();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            // An empty grantResults, as when the request is interrupted, finds no denial and so
            // falls through to initAds.
            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permissionDenied = true;
                    break;
                }
            }
        }
        // The flag is tested whatever the request code. On denial a background thread waits one
        // second after the toast, then posts finish back to the UI thread.
        if (permissionDenied) {
            Toast.makeText(SplashActivity2.this, R.string.no_permission_info, Toast.LENGTH_SHORT).show();
            //do not init ad, finish this activity
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }).start();
        } else {
            initAds();
        }
    }

    public void startUpdateService() {
        Intent intent = new Intent(SplashActivity2.this, UpdateDownloadService.class);
        startService(intent);
    }

    @Override
    protected void onResume() {
        StatsAgent.onResume(this);
        foreground = true;
        // foreground is set before this check so the forwarded intent carries true; when the
        // stored flag is set, the screen forwards straight to FirstActivity.
        if(prefs.isSplashOnResume()){
            Intent intent = new Intent(SplashActivity2.this, FirstActivity.class);
            intent.putExtra("isForeground", foreground);
            startActivity(intent);
            finish();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        foreground = false;
        StatsAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        c_2.b(getApplicationContext()).a();
        // Clearing the resume flag lets the next onResume run the splash flow; the timer and ad
        // are stopped only if they were created, since both stay null when initAds or the
        // countdown never ran.
        prefs.setSplashOnResume(false);
        if (countDownTimer != null)
            countDownTimer.cancel();
        if (splashAd != null)
            splashAd.stop();
    }
}
