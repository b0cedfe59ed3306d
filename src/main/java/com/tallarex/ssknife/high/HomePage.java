/*
 * Launcher screen that shows twelve tool tiles, each tied to a separate app package, and places an
 * ad view in its root layout. onCreate inflates the layout and then calls initViews, which finds
 * every tile and gives installed tools a down-state icon. It then calls bindClickListeners, which
 * makes each tile either start that package's SplashActivity2 and close this screen, or open an
 * install dialog. Last it calls initAd, whose ad status callback may turn the root layout into a
 * WeChat mini program launcher and adds a floating about icon. The targetPackage field passes the
 * last tapped tool from the tile handlers to the dialog's positive button.
 */
package com.tallarex.ssknife.high;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.a.a.c_2;
import com.analytics.sdk.StatsAgent;
import com.tallarex.ssknife.ad.listener.AdStatusListener;
import com.tallarex.ssknife.ad.view.AdViewManager;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HomePage extends Activity {

    /**
     * Root container for three things: the ad manager draws into it, setupMiniProgram puts a click
     * handler on it, and addAboutIcon adds a view to its top right corner.
     */
    private RelativeLayout rootLayout;
    LinearLayout torchLayout;
    LinearLayout compassLayout;
    LinearLayout gradienterLayout;
    LinearLayout pictureLayout;
	LinearLayout heavyVerticalLayout;
	LinearLayout rulerLayout;
	LinearLayout magnifierLayout;
	LinearLayout highLayout;
	LinearLayout alarmLayout;
	LinearLayout noiseLayout;
	LinearLayout heartLayout;
	LinearLayout protractorLayout;
	
	Button aboutButton;
	Button torchButton;
	Button compassButton;
	Button gradienterButton;
	Button pictureButton;
	Button heavyVerticalButton;
	Button rulerButton;
	Button magnifierButton;
	Button highButton;
	Button alarmButton;
	Button noiseButton;
	Button heartButton;
	Button protractorButton;
	ScrollView scrollView;
	
	 Context context;
	 /**
	  * Package of the tile tapped most recently. Each tile sets it before checking whether the
	  * package is installed, so the dialog's positive button can build the market link for Chinese
	  * locales from it.
	  */
	 String targetPackage;
    AdViewManager adController;
    
	
     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set first, because every findViewById in initViews and
        // bindClickListeners reads from it.
        setContentView(R.layout.activity_homepage);
        // context has to be assigned before initViews, because refreshInstallStatus, which
        // initViews calls, passes it to isPackageInstalled.
        this.context = this;
        initViews();
        // bindClickListeners uses the views that initViews assigned without checking them, so
        // these two calls cannot swap places. initAd runs last because it needs rootLayout.
        bindClickListeners();
        initAd();
       
    }

    private void initAd() {

        // The values 1 and "" are passed to AdViewManager as they stand. The listener is called
        // back with a status code and a flag, and the flag is not used here.
        adController = new AdViewManager(this, rootLayout, new AdStatusListener() {
            @Override
            public void onAdStatus(int status, Boolean isAdOfGDT) {
                Log.e("111", "status:" + status);
                // Only a status from 0 to 5 takes the mini program path. For example, status 3
                // releases the ad and makes the root layout open the mini program, while 10, 11 or
                // any other value leaves the ad in place.
                if (status != 10 && status != 11 && (status == 0 || status == 1 || status == 2
                        || status == 3 || status == 4 || status == 5)) {
                    setupMiniProgram();
                }
                // Runs on every callback, whatever the status, so each callback adds another about
                // icon to the root layout.
                addAboutIcon();
            }
        }, 1, "");

    }

    private void setupMiniProgram() {
        // The ad is released before the root layout is reused as a tap target. The null check
        // matters because the field stays null until the AdViewManager constructor in initAd
        // returns.
        if (adController != null) {
            adController.release();
        }
        // From now on, a tap on the root layout that no child consumes tries to open the mini
        // program.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records one event for every attempt, then a second event telling whether the
                // WeChat package com.tencent.mm is installed.
                StatsAgent.onEvent(HomePage.this, "launchMiniProgram2");
                if (PackageUtils.isPackageInstalled(HomePage.this, "com.tencent.mm")) {
                    StatsAgent.onEvent(HomePage.this, "wechatInstalled2");
                    // 初始化api接口
                    IWXAPI api = WXAPIFactory.createWXAPI(HomePage.this, "YOUR_WECHAT_APP_ID");

                // 调用api接口 拉起小程序
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = "YOUR_MINI_PROGRAM_ID"; // 填小程序原始id
                req.path = "pages/index/index?ch=ssk1&aldad=37ac146d";//拉起的小程序的路径
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; // 可选打开 开发版，体验版和正式版
                    // The SDK hands the request to the WeChat app. A new api object is created on
                    // every tap.
                    api.sendReq(req);

                } else {
                    StatsAgent.onEvent(HomePage.this, "wechatNotInstalled2");
                    // The 1000 is passed to ToastHelper as it stands, as that helper's duration
                    // argument.
                    ToastHelper.showToast(HomePage.this,"请安装微信",1000);
                }


            }
        });
    }

    private void addAboutIcon() {
        // The icon is 150 by 150 pixels, aligned to the parent's right edge with 30 pixel right
        // and top margins. It has no vertical rule, so it sits at the top.
        RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(150, 150);
        btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        btnLayoutParams.rightMargin = 30;
        btnLayoutParams.topMargin = 30;
        ImageView iconBtn = new ImageView(this);
        iconBtn.setImageResource(R.drawable.btn_about_n);
        // FIT_XY stretches the drawable to fill the whole 150 by 150 box, whatever its own aspect
        // ratio.
        iconBtn.setScaleType(ImageView.ScaleType.FIT_XY);
        rootLayout.addView(iconBtn, btnLayoutParams);
        iconBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomePage.this, TallarexAbout.class);
                HomePage.this.startActivity(intent);
            }
        });

    }

    private void bindClickListeners() {

        // This button is looked up here, not in initViews. It opens the same TallarexAbout screen
        // as the floating icon.
        aboutButton=(Button) findViewById(R.id.uiabout);
        aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomePage.this, TallarexAbout.class);
				HomePage.this.startActivity(intent);
			}
		});
        // Swaps the background between the pressed and the normal drawable by hand. Returning
        // false lets the click listener above still get the tap.
        aboutButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					aboutButton.setBackgroundResource(R.drawable.btn_about_s);
					break;
					case MotionEvent.ACTION_UP:
					aboutButton.setBackgroundResource(R.drawable.btn_about_n);
					break;
				}
				return false;
			}
		});

		// Each tool button is made non-clickable so taps fall through to its enclosing layout,
		// whose listener does the work. The same pattern is repeated for all twelve tiles.
		torchButton.setClickable(false);
		torchLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    // Marks the tile as selected, records its package for the dialog, then starts the
			    // tool's splash activity by explicit component name.
			    torchLayout.setBackgroundResource(R.drawable.bgswitch);
			    targetPackage = "com.tallarex.ssknife.torch";
			    if(isPackageInstalled(context, "com.tallarex.ssknife.torch")){
			    	// Only the torch tile sets its icon again at this point. It uses the same
			    	// drawable that refreshInstallStatus gives an installed torch.
			    	torchButton.setBackgroundResource(R.drawable.sdt_icon_down);
			    	Intent intent = new Intent();
			        ComponentName comp = new ComponentName("com.tallarex.ssknife.torch", "com.tallarex.ssknife.SplashActivity2");
			        intent.setComponent(comp); 
			        // RESULT_OK is -1, so the request code is negative and, under the Activity
			        // contract, no result is delivered. finish then removes this screen, so Back
			        // from the tool does not return here.
			        HomePage.this.startActivityForResult(intent, RESULT_OK);
			        HomePage.this.finish();	
			    }
				else{
					  // The localized name goes into the dialog message. The short suffix "torch"
					  // is used only to build the Play Store web link for locales other than zh-CN
					  // and zh-TW.
					  String str = getString(R.string.torch);
					  showInstallDialog(str, "torch");
					}
			}
		});
		
		compassButton.setClickable(false);
		compassLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				compassLayout.setBackgroundResource(R.drawable.bgswitch);
				targetPackage = "com.tallarex.ssknife.compass";
                // Same flow as the torch tile, without the extra icon change.
                if(isPackageInstalled(context, "com.tallarex.ssknife.compass"))
				{
                   	Intent intent = new Intent();
                   	ComponentName comp = new ComponentName("com.tallarex.ssknife.compass", "com.tallarex.ssknife.SplashActivity2");
                   	intent.setComponent(comp); 
                   	HomePage.this.startActivityForResult(intent, RESULT_OK);
                   	HomePage.this.finish();
				}
				else
				{
						String str = getString(R.string.compass);
						showInstallDialog(str, "compass");
				}
			}
		});

		gradienterButton.setClickable(false);
		gradienterLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gradienterLayout.setBackgroundResource(R.drawable.bgswitch);
				targetPackage="com.tallarex.ssknife.gradienter";
				if(isPackageInstalled(context, "com.tallarex.ssknife.gradienter"))
				{
					Intent intent = new Intent();
				    ComponentName comp = new ComponentName("com.tallarex.ssknife.gradienter", "com.tallarex.ssknife.SplashActivity2");
				    intent.setComponent(comp); 
				    HomePage.this.startActivityForResult(intent,RESULT_OK);
				    HomePage.this.finish();
				}
				else
				{
						String str = getString(R.string.gradienter);
						showInstallDialog(str, "gradienter");
				}
			}
		});
		
		pictureButton.setClickable(false);
		pictureLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pictureLayout.setBackgroundResource(R.drawable.bgswitch);
				// The picture tile maps to the handlepaint package and to the string resource
				// handingpaint.
				targetPackage = "com.tallarex.ssknife.handlepaint";
				if(isPackageInstalled(context, "com.tallarex.ssknife.handlepaint"))
				{
					 Intent intent = new Intent();
			         ComponentName comp = new ComponentName("com.tallarex.ssknife.handlepaint", "com.tallarex.ssknife.SplashActivity2");
			         intent.setComponent(comp); 
			         HomePage.this.startActivityForResult(intent, RESULT_OK);
			         HomePage.this.finish();
				}
				else
				{
						String str = getString(R.string.handingpaint);
						showInstallDialog(str, "handlepaint");
				}
				
			}
		});
		
		
		heavyVerticalButton.setClickable(false);
		heavyVerticalLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				heavyVerticalLayout.setBackgroundResource(R.drawable.bgswitch);
				targetPackage = "com.tallarex.ssknife.heavyvertical";
				if(isPackageInstalled(context, "com.tallarex.ssknife.heavyvertical"))
				{
					 Intent intent = new Intent();
			         ComponentName comp = new ComponentName("com.tallarex.ssknife.heavyvertical", "com.tallarex.ssknife.SplashActivity2");
			         intent.setComponent(comp); 
			         HomePage.this.startActivityForResult(intent, RESULT_OK);
			         HomePage.this.finish();
				}
				else
				{
						String str = getString(R.string.heavyvertical);
						showInstallDialog(str, "heavyvertical");
				}
			}
		});
		
		rulerButton.setClickable(false);
		rulerLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rulerLayout.setBackgroundResource(R.drawable.bgswitch);
				targetPackage = "com.tallarex.ssknife.ruler";
				if(isPackageInstalled(context, "com.tallarex.ssknife.ruler"))
				{
					 Intent intent = new Intent();
			         ComponentName comp = new ComponentName("com.tallarex.ssknife.ruler", "com.tallarex.ssknife.SplashActivity2");
			         intent.setComponent(comp); 
			         HomePage.this.startActivityForResult(intent, RESULT_OK);
			         HomePage.this.finish();
				}
				else
				{
						String str = getString(R.string.ruler);
					    showInstallDialog(str, "ruler");
				}
			}
		});
		
		magnifierButton.setClickable(false);
		magnifierLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				magnifierLayout.setBackgroundResource(R.drawable.bgswitch);
				targetPackage = "com.tallarex.ssknife.magnifier";
				if(isPackageInstalled(context, "com.tallarex.ssknife.magnifier"))
				{
					Intent intent = new Intent();
			        ComponentName comp = new ComponentName("com.tallarex.ssknife.magnifier", "com.tallarex.ssknife.SplashActivity2");
			        intent.setComponent(comp); 
			        HomePage.this.startActivityForResult(intent, RESULT_OK);
			        HomePage.this.finish();
				}
				else
				{
						// The string resource name mangnifier is used exactly as it stands, while
						// the link suffix is magnifier.
						String str = getString(R.string.mangnifier);
					    showInstallDialog(str, "magnifier");
				}
			}
		});
		
		highButton.setClickable(false);
		highLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				highLayout.setBackgroundResource(R.drawable.bgswitch);
				targetPackage="com.tallarex.ssknife.high";
				if(isPackageInstalled(context, "com.tallarex.ssknife.high"))
				{
				    Intent intent = new Intent();
			        ComponentName comp = new ComponentName("com.tallarex.ssknife.high", "com.tallarex.ssknife.SplashActivity2");
			        intent.setComponent(comp); 
			        HomePage.this.startActivityForResult(intent, RESULT_OK);
			        HomePage.this.finish();
				}
				else
				 {
					   String str = getString(R.string.high);
					   showInstallDialog(str, "high");
				 }
			}
		});

		alarmButton.setClickable(false);
		alarmLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alarmLayout.setBackgroundResource(R.drawable.bgswitch);
				targetPackage="com.tallarex.ssknife.alarm";
				if(isPackageInstalled(context, "com.tallarex.ssknife.alarm"))
				{
				    Intent intent = new Intent();
			        ComponentName comp = new ComponentName("com.tallarex.ssknife.alarm", "com.tallarex.ssknife.SplashActivity2");
			        intent.setComponent(comp); 
			        HomePage.this.startActivityForResult(intent, RESULT_OK);
			        HomePage.this.finish();
				}
				else
				{
					   String str = getString(R.string.alarm);
					   showInstallDialog(str, "alarm");
				}
			}
		});
		
		noiseButton.setClickable(false);
		noiseLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				noiseLayout.setBackgroundResource(R.drawable.bgswitch);
				targetPackage="com.tallarex.ssknife.noise";
				if(isPackageInstalled(context, "com.tallarex.ssknife.noise"))
				{
				    Intent intent = new Intent();
			        ComponentName comp = new ComponentName("com.tallarex.ssknife.noise", "com.tallarex.ssknife.SplashActivity2");
			        intent.setComponent(comp); 
			        HomePage.this.startActivityForResult(intent, RESULT_OK);
			        HomePage.this.finish();
				}
				else
				{
					
						String str = getString(R.string.noise);
						showInstallDialog(str, "noise");
					
				}
			}
		});
		
		heartButton.setClickable(false);
		heartLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				heartLayout.setBackgroundResource(R.drawable.bgswitch);
				targetPackage="com.tallarex.ssknife.heartbeat";
				if(isPackageInstalled(context, "com.tallarex.ssknife.heartbeat"))
				{
				    Intent intent = new Intent();
			        ComponentName comp = new ComponentName("com.tallarex.ssknife.heartbeat", "com.tallarex.ssknife.SplashActivity2");
			        intent.setComponent(comp); 
			        HomePage.this.startActivityForResult(intent, RESULT_OK);
			        HomePage.this.finish();
				}
				else
				{
						String str = getString(R.string.heartbeat);
						showInstallDialog(str, "heartbeat");
				}
			}
		});
		
		protractorButton.setClickable(false);
		protractorLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				protractorLayout.setBackgroundResource(R.drawable.bgswitch);
				targetPackage="com.tallarex.ssknife.protractor";
				if(isPackageInstalled(context, "com.tallarex.ssknife.protractor"))
				{
				    Intent intent = new Intent();
			        ComponentName comp = new ComponentName("com.tallarex.ssknife.protractor", "com.tallarex.ssknife.SplashActivity2");
			        intent.setComponent(comp); 
			        HomePage.this.startActivityForResult(intent, RESULT_OK);
			        HomePage.this.finish();
				}
				else
				{
						String str = getString(R.string.protractor);
						showInstallDialog(str, "protractor");
				}
			}
		});
		
	}

	private void initViews() {
        // The about button is not looked up here; bindClickListeners looks it up. Every id below
        // must exist in activity_homepage, because later code uses these fields without checking
        // them.
        rootLayout = (RelativeLayout)findViewById(R.id.relativeLayout1);
        scrollView = (ScrollView)findViewById(R.id.scrollView1);
		torchLayout=(LinearLayout) findViewById(R.id.torchlayout);
		compassLayout=(LinearLayout) findViewById(R.id.compasslayout);
		gradienterLayout=(LinearLayout) findViewById(R.id.gradienterlayout);
		pictureLayout=(LinearLayout) findViewById(R.id.picturelayout);
		heavyVerticalLayout=(LinearLayout)findViewById(R.id.heavyverticallayout);
		rulerLayout=(LinearLayout) findViewById(R.id.rulerlayout);
		magnifierLayout=(LinearLayout) findViewById(R.id.magnifierlayout);
		highLayout=(LinearLayout) findViewById(R.id.highlayout);
		alarmLayout=(LinearLayout) findViewById(R.id.alarmlayout);
		noiseLayout=(LinearLayout) findViewById(R.id.noiselayout);
		heartLayout=(LinearLayout) findViewById(R.id.heartlayout);
		protractorLayout=(LinearLayout) findViewById(R.id.protractorlayout);
		torchButton=(Button) findViewById(R.id.torchbtn);
		compassButton=(Button) findViewById(R.id.compassbtn);
		gradienterButton=(Button) findViewById(R.id.gradienterbtn);
		pictureButton=(Button) findViewById(R.id.picturebtn);
		heavyVerticalButton=(Button) findViewById(R.id.heavyverticalbtn);
		rulerButton=(Button) findViewById(R.id.rulerbtn);
		magnifierButton=(Button) findViewById(R.id.magnifierbtn);
		highButton=(Button) findViewById(R.id.highbtn);
		alarmButton=(Button) findViewById(R.id.alarmbtn);
		noiseButton=(Button) findViewById(R.id.noisebtn);
		heartButton=(Button) findViewById(R.id.heartbtn);
		protractorButton=(Button) findViewById(R.id.protractorbtn);
		
		 // Install state is checked only here, at creation, and not in onResume. A tool installed
		 // while this screen is open keeps its old icon until the activity is created again.
		 this.refreshInstallStatus();
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back finishes the activity directly and returns false, so super's default handling never
    	// runs for this key.
    	if(keyCode==KeyEvent.KEYCODE_BACK){
    		finish();
    		return false;
    	}

		return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Builds a three-button dialog for a tool that is not installed. The message is message1, the
	 * name and message2 joined by spaces, with message3 added directly after; message4 is the
	 * title. Both store buttons branch on getLocaleTag.
	 */
	public void showInstallDialog(String name,final String packName) {

		CustomDialog.Builder builder = new CustomDialog.Builder(this);

		String part1 = getString(R.string.message1);
		String part2 = getString(R.string.message2);
		String part3 = getString(R.string.message3);
		String part4 = getString(R.string.message4);
		String part5 = getString(R.string.message5);
		String part6 = getString(R.string.message6);
		builder.setMessage(part1 + " " + name + " " + part2+part3);
		builder.setTitle(part4);
		// For zh-CN or zh-TW, opens the market page for targetPackage if some activity can handle
		// it. For any other locale, it opens a Play Store web URL built from packName; for
		// example, "noise" gives an id ending in ".noise".
		builder.setPositiveButton(part5, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String tag = getLocaleTag();
				if(tag != null && (tag.trim().equals("zh-CN") || tag.trim().equals("zh-TW"))){
					Intent intent = HomePage.buildMarketIntent(HomePage.this, targetPackage);
					// When no activity resolves the market intent, nothing is started and the
					// dialog is simply gone, so no ActivityNotFoundException is thrown.
					if (!HomePage.isIntentUnresolvable(HomePage.this, intent))
						HomePage.this.startActivity(intent);
				}else{
					Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.tallarex.ssknife." + packName);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					HomePage.this.startActivity(intent);					        
				}
			}
			
		});
		// Opens the page of a bundle app instead of the single tool. The Chinese-locale branch and
		// the other branch use two different package ids.
		builder.setNegativeButton(part6, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String tag = getLocaleTag();
				if(tag != null && (tag.trim().equals("zh-CN") || tag.trim().equals("zh-TW"))){
				    Intent intent = HomePage.buildMarketIntent(HomePage.this, "com.tallarex.android.knife.free");
					if (!HomePage.isIntentUnresolvable(HomePage.this, intent))
						HomePage.this.startActivity(intent);
				}else{
					Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.tallarex.ssknife.all");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					HomePage.this.startActivity(intent);					        
				}
				
			}

			});
		// Only closes the dialog and opens nothing.
		builder.setNeutralButton("", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

			});
		builder.create().show();
    
		
	}
	
	
	
	
    /**
     * Gathers the name of every installed package and checks whether the list contains pName. A
     * null list counts as nothing installed and gives false. The full package list is fetched on
     * every call, so refreshInstallStatus fetches it twelve times.
     */
    private boolean isPackageInstalled(Context ctx, String pName){
		PackageManager pm = ctx.getPackageManager();
	    List<PackageInfo> packages = pm.getInstalledPackages(0);
	    List<String> names = new ArrayList<String>();
			
		if (packages != null) {
		    for (int i=0; i<packages.size(); i++){
			    PackageInfo info = packages.get(i);
			    names.add(info.packageName);
			}
		}
		return names.contains(pName);
	}	
	
	/**
	 * Gives each installed tool's button its own down-state drawable. Tools that are not installed
	 * keep the icon set in the layout.
	 */
	public void refreshInstallStatus(){
		if(isPackageInstalled(context,"com.tallarex.ssknife.torch"))
			torchButton.setBackgroundResource(R.drawable.sdt_icon_down);
		if(isPackageInstalled(context,"com.tallarex.ssknife.compass"))
			compassButton.setBackgroundResource(R.drawable.znz_icon_down);
		if(isPackageInstalled(context,"com.tallarex.ssknife.gradienter"))
			gradienterButton.setBackgroundResource(R.drawable.spy_icon_down);
		if(isPackageInstalled(context,"com.tallarex.ssknife.handlepaint"))
			pictureButton.setBackgroundResource(R.drawable.gh_icon_down);
		if(isPackageInstalled(context,"com.tallarex.ssknife.heavyvertical"))
			heavyVerticalButton.setBackgroundResource(R.drawable.qc_icon_down);
		if(isPackageInstalled(context,"com.tallarex.ssknife.ruler"))
			rulerButton.setBackgroundResource(R.drawable.zc_icon_down);
		if(isPackageInstalled(context,"com.tallarex.ssknife.magnifier"))
			magnifierButton.setBackgroundResource(R.drawable.fdj_icon_down);
		if(isPackageInstalled(context,"com.tallarex.ssknife.high"))
			highButton.setBackgroundResource(R.drawable.gdcl_icon_down);
		if(isPackageInstalled(context,"com.tallarex.ssknife.alarm"))
			alarmButton.setBackgroundResource(R.drawable.jl_icon_down);
		if(isPackageInstalled(context,"com.tallarex.ssknife.noise"))
			noiseButton.setBackgroundResource(R.drawable.zycs_icon_down);
		if(isPackageInstalled(context,"com.tallarex.ssknife.heartbeat"))
			heartButton.setBackgroundResource(R.drawable.xl_icon_down);
		if(isPackageInstalled(context,"com.tallarex.ssknife.protractor"))
			protractorButton.setBackgroundResource(R.drawable.ljq_icon_down);
	}
	
	/**
	 * Builds a tag from the default locale and lowercases the country before comparing it. Chinese
	 * gives zh-CN in CN and zh-TW in TW, and Portuguese gives pt-BR in BR and pt-PT in PT. Any
	 * other case returns the bare language, so zh in HK gives "zh", which sends the dialog down
	 * the Play Store web branch.
	 */
	private String getLocaleTag(){
		Locale locale = Locale.getDefault();
		String lan = locale.getLanguage();
		String country = locale.getCountry().toLowerCase(); 
		if("zh".equals(lan)){
			if("cn".equals(country)){
				return "zh-CN";
			}
			if("tw".equals(country)){
				return "zh-TW";
			}
			return lan;
		}
		if("pt".equals(lan)){
			if("br".equals(country)){
				return "pt-BR";
			}
			if("pt".equals(country)){
				return "pt-PT";
			}
			return lan;
		}
		return lan;
	}

	/**
	 * 
	 * @param context
	 * 		The context of the caller
	 * @param packageName
	 * 		The package name of the application to show in the market
	 * @return
	 * 		A view intent for the market details page of the application
	 */
	public static Intent buildMarketIntent(Context context, String packageName) {
		// Any app that registers for the market scheme can handle this intent. Callers use
		// isIntentUnresolvable to check that one exists before starting it.
		Uri uri = Uri.parse("market://details?id=" + packageName);
		return new Intent(Intent.ACTION_VIEW, uri);
	}
	
	public static boolean isIntentUnresolvable(Context context, Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		// Returns true when no activity matches, and also when the list is null. The
		// GET_INTENT_FILTERS flag only adds filter data to each match and does not change how many
		// match.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
		return list == null || list.size() <= 0;
	}

    @Override
    public void onResume() {
        super.onResume();
        // The stats library's onResume here and onPause below are paired calls that cover the time
        // this screen is in the foreground.
        StatsAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatsAgent.onPause(this);
    }
	 @Override
	    protected void onDestroy() {
	        super.onDestroy();

        c_2.b(getApplicationContext()).a();

	        // Releases the ad only if adController is set. setupMiniProgram may already have
	        // released it, in which case release is called a second time here.
	        if (adController != null) {
	            adController.release();
	        }
	    }


}
