/*
 * Picks one ad from a list on a background thread, then builds its on-screen container on the UI
 * thread and reports the outcome to an AdRequestHandler as messages whose what is 5 and whose arg1
 * says which event happened. selectAd fills an AdResult and sets the shared currentAd, and
 * onPostExecute passes it to showAd, which runs layoutAd. layoutAd sizes a RelativeLayout from the
 * parent view, the window and the ad's ratio, then fills it through addBannerContent,
 * addInsertContent or addOpenContent, adds it to parentView and adds a close or skip button. A
 * touch listener records coordinates that the click handler later puts into tracking URLs before
 * it pings them and starts a download, opens an intent, or launches a WeChat mini program. Two
 * CountDownTimers, a two-second image ping and a five-second skip countdown, share state with the
 * close button and with release.
 */
package com.tallarex.ssknife.ad.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.a.c_2;
import com.a.a.g.e;
import com.google.gson.Gson;
import com.tallarex.ssknife.ad.data.AdInfo;
import com.tallarex.ssknife.ad.data.AdResponse;
import com.tallarex.ssknife.ad.data.AdResult;
import com.tallarex.ssknife.ad.data.PositionData;
import com.tallarex.ssknife.ad.data.ScreenUtil;
import com.tallarex.ssknife.ad.util.DisplayUtil;
import com.tallarex.ssknife.ad.util.HttpUtil;
import com.tallarex.ssknife.ad.util.Logger;
import com.tallarex.ssknife.ad.view.CustomAdView;
import com.tallarex.ssknife.high.MyApplicatioin;
import com.tallarex.ssknife.high.R;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Runs only once, as any AsyncTask: execute must be given String arguments, although selectAd
 * ignores them and reads adList instead.
 */
public class AdDisplayTask extends AsyncTask {
	/**
	 * Context for every view, intent and service this task creates; it is also the activity that
	 * startActivity and startService are called on.
	 */
	Activity activity = null;
	/**
	 * Two-second timer created in layoutAd; it is null before layoutAd and after it finishes, and
	 * the close buttons and release test for null before using it.
	 */
	CountDownTimer closeTimer;
	/**
	 * Five-second countdown with one-second ticks; it is started only for the open_screen format,
	 * and its finished flag is what the click handler, the close buttons and release check before
	 * cancelling it.
	 */
	SkipTimer skipTimer;
	/**
	 * When true, an insert_screen container fills its parent and its close button goes on
	 * parentView, not inside the container.
	 */
	Boolean fullScreen;
	AdRequestHandler handler;
	List<AdInfo> adList;
	/**
	 * Written by selectAd on the worker thread and read by every UI method afterwards; layoutAd
	 * and the listeners assume it is non-null, which holds because showAd calls layoutAd only for
	 * a non-null result.
	 */
	AdInfo currentAd = null;
	ViewGroup parentView;
	RelativeLayout adContainer;
	/**
	 * Set only when the ad's package name is not text, image or hybrid; while it is non-null, no
	 * close button is added and showAd sends no arg1 10 message.
	 */
	CustomAdView fallbackView;
	/**
	 * Gates the close button for every format except open_screen.
	 */
	Boolean showExtraClose;

	/**
	 * Width-to-height factor of the container, left at 0 unless a sizing branch in layoutAd sets
	 * it; showAd sends it as the obj of the arg1 10 message.
	 */
	float 			 imageRatio = 0;
	/**
	 * Screen-relative (raw) touch coordinates; only buildPositionJson reads them.
	 */
	float downRawX;
    float downRawY;

    float upRawX;
    float upRawY; 
	
	/**
	 * Set when a download service is started and cleared only through resetDownloading, so
	 * repeated clicks start at most one download until the caller resets it.
	 */
	Boolean downloading = false;
	/**
	 * Tracks whether adContainer is in a window, through its onAttachedToWindow and
	 * onDetachedFromWindow overrides; the two-second timer pings only while it is true.
	 */
	Boolean attached = false;
	
	/**
	 * View-local touch coordinates on the container; replacePositionTokens puts these, not the raw
	 * ones, into URLs.
	 */
	float downX;
    float downY; 
    float upX; 
    float upY;
    
    /**
     * Latest move position; it is only logged.
     */
    float moveX;
    float moveY;
    
	@Override
	protected Object doInBackground(Object[] arg0) {
		// Runs on the worker thread; the varargs array is cast to String[] to match selectAd.
		return selectAd((String[]) arg0);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		// Runs on the UI thread after doInBackground, so every view work in showAd and below
		// happens on the UI thread.
		showAd((AdResult) result);
	}

	public AdDisplayTask(Activity activity, ViewGroup parentView, List<AdInfo> adList , Boolean showExtraClose, Boolean fullScreen,AdRequestHandler handler) {
		this.activity = activity;
		this.parentView = parentView;
		this.showExtraClose = showExtraClose;
		this.fullScreen = fullScreen;
		this.handler = handler;
		this.adList = adList;
		// Five seconds with one-second ticks gives ticks showing 4, 3, 2, 1 (or about that,
		// depending on timing) before onFinish.
		this.skipTimer = new SkipTimer(5000, 1000);
	}

	/**
	 * Walks adList in order and stops at the first usable ad, leaving it in currentAd; the result
	 * is null when the list is empty or the last ad examined was rejected, which showAd turns into
	 * an arg1 4 message.
	 */
	protected AdResult selectAd(String... params) {
		int totalSize = this.adList.size();
		Logger.info("total size:" + totalSize);
		AdResult result = new AdResult();
		for (int i = 0; i < totalSize; i++) {
			currentAd = adList.get(i);
			
			// Only ads whose getDuration is 2 copy their URLs into the result: getAdId becomes
			// imageUrl, getLandingUrl becomes landingUrl unless it is empty or the literal text
			// "null", and getSchemeUrl becomes schemeUrl.
			if(currentAd.getDuration() == 2) {
				if(!TextUtils.isEmpty(currentAd.getAdId())){
					result.imageUrl = currentAd.getAdId();
				}
				
				if (!TextUtils.isEmpty(currentAd.getLandingUrl()) && !currentAd.getLandingUrl().equals("null")){
					result.landingUrl = currentAd.getLandingUrl();
				}
				
				if(!TextUtils.isEmpty(currentAd.getSchemeUrl())) {
					result.schemeUrl = currentAd.getSchemeUrl();
				}
			}
			
			// An image ad is accepted only when some ad has set imageUrl, a text ad only when
			// getImageUrl is non-empty, and html and hybrid ads always; any other ad goes on to
			// the check below.
			if(currentAd.getPackageName().equals("image") && result.imageUrl != null){
				break;
			}else if(currentAd.getPackageName().equals("text")&&!currentAd.getImageUrl().equals("")){
				break;
			}else if(currentAd.getPackageName().equals("html")){
				break;
			}else if(currentAd.getPackageName().equals("hybrid")){
				break;
			}
			
			// An ad with neither getImageUrl nor getDeeplink text is rejected by clearing
			// currentAd; if it is the last one, the loop ends with currentAd null.
			if (TextUtils.isEmpty(currentAd.getImageUrl()) && TextUtils.isEmpty(currentAd.getDeeplink())) {
				currentAd = null;
				continue;
			} 
			
			break;
		}
		
		// Null tells showAd that nothing was chosen.
		if (currentAd == null)
			return null;
		
		return result;
	}

	/**
	 * For a chosen ad, builds and attaches the views, then reports arg1 10 with imageRatio unless
	 * a CustomAdView took over the content; without an ad it reports arg1 4.
	 */
	protected void showAd(AdResult adResult) {
		if (adResult != null) {
            layoutAd(adResult);
            Logger.debug("tttt:TYPESHOW-"+this.currentAd.getDownloadUrl());
            if(this.fallbackView == null){
            	Message m = Message.obtain();
        		m.what = 5;
        		m.arg1 = 10;
        		m.obj = imageRatio;
        		handler.sendMessage(m);
            }
		} else {
			Message m = Message.obtain();
			m.what = 5;
			m.arg1 = 4;
			handler.sendMessage(m);
		}
	}
	
	/**
	 * Lets the handler allow another download click once the DownloadService has reported back.
	 */
	public void resetDownloading() {
		this.downloading = false;
	}

	 /**
	  * Builds adContainer, wires its click and touch listeners, sizes it for the format named by
	  * getDownloadUrl (banner, insert_screen or open_screen), fills it, adds it to parentView and
	  * starts the two-second ping timer. parentView must already be laid out for its getWidth and
	  * getHeight to be used; when they are 0, the window attributes or display helpers are used
	  * instead.
	  */
	 private void layoutAd(AdResult adResult) {
			Logger.debug("para time:"+(this.currentAd.getTimestamp() * 1000L) + "/" +System.currentTimeMillis());
	        // An anonymous subclass, so that attach and detach update the attached field read by
	        // the two-second timer.
	        adContainer = new RelativeLayout(activity) {
	            protected void onAttachedToWindow() {
	                super.onAttachedToWindow();
	                attached = true;
	                Logger.debug("on isAttach:"+ System.currentTimeMillis()); 
	            }
	            protected void onDetachedFromWindow() {
	            	super.onDetachedFromWindow();
	            	attached = false;
	            	Logger.debug("de isAttach:"+ System.currentTimeMillis());
	            }
	        };

			// Each click reports arg1 11 to the handler with the chosen action in arg2, apart from
			// the OneMob type 3 path, which sends arg2 0 and returns early; a download click that
			// is already downloading returns without any message.
			adContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(currentAd.getSource().equals("OneMob")){
						if(currentAd.isSkippable()){
							// Skippable OneMob ads get "&s=" and the raw touch coordinates as JSON
							// added to the brand URL on every click.
							currentAd.setBrand(currentAd.getBrand()+"&s="+buildPositionJson());
						}
						
						// For full-screen OneMob ads, the brand URL and all five URL lists are
						// rebuilt with the SZST_ tokens replaced by the local touch coordinates
						// before anything is pinged or handed to the download service.
						if(currentAd.isFullScreen()){
							currentAd.setBrand(replacePositionTokens(currentAd.getBrand()));
							List<String> tracks = new ArrayList<String>();
							for(int i=0;i<currentAd.getTracks().size();i++){
								String track = replacePositionTokens(currentAd.getTracks().get(i).toString());
								tracks.add(track);
							}
							currentAd.setTracks(tracks);
							
							List<String> clickUrls = new ArrayList<String>();
							for(int i=0;i<currentAd.getClickUrls().size();i++){
								String clickUrl = replacePositionTokens(currentAd.getClickUrls().get(i).toString());
								clickUrls.add(clickUrl);
							}
							currentAd.setClickUrls(clickUrls);
							
							List<String> impressionUrls = new ArrayList<String>();
							for(int i=0;i<currentAd.getImpressionUrls().size();i++){
								String impressionUrl = replacePositionTokens(currentAd.getImpressionUrls().get(i).toString());
								impressionUrls.add(impressionUrl);
							}
							currentAd.setImpressionUrls(impressionUrls);
							
							List<String> closeUrls = new ArrayList<String>();
							for(int i=0;i<currentAd.getCloseUrls().size();i++){
								String closeUrl = replacePositionTokens(currentAd.getCloseUrls().get(i).toString());
								closeUrls.add(closeUrl);
							}
							currentAd.setCloseUrls(closeUrls);
							
							List<String> downloadUrls = new ArrayList<String>();
							for(int i=0;i<currentAd.getDownloadUrls().size();i++){
								String downloadUrl = replacePositionTokens(currentAd.getDownloadUrls().get(i).toString());
								downloadUrls.add(downloadUrl);
							}
							currentAd.setDownloadUrls(downloadUrls);
						}
						
						// Type 3 resolves the brand URL on a background thread in pingClickUrl,
						// which may start the download itself, so the tracking pings and the
						// action dispatch below are skipped.
						if(3 == currentAd.getType()) {
							pingClickUrl(currentAd.getBrand());
							Message m = Message.obtain();
							m.what = 5;
							m.arg1 = 11;
							m.arg2 = 0;
							handler.sendMessage(m);
							return;
						}
						for (int i = 0; i < currentAd.getTracks().size(); i++) {
							HttpUtil.ping(currentAd.getTracks().get(i).toString());
						}
					}else{
						for (int i = 0; i < currentAd.getTracks().size(); i++) {
							HttpUtil.ping(currentAd.getTracks().get(i).toString());
						}
					}

					// getPictureUrl chooses the action: "download" gives 14, "deeplink" gives 17
					// (or 16 if the intent fails), "web" gives 16, and any other value launches a
					// mini program with 18.
					int action = 0;
					if (currentAd.getPictureUrl().equals("download")) {
						// A second tap during a download returns before any message is sent.
						if(downloading){
							Logger.debug("taskDownloading already "+ downloading);
							return;
						}
						downloading = true;
						action = 14;
						AdResponse response = new AdResponse();
						// The AdResponse fields are filled from differently named ad getters:
						// download, click, impression and close URL lists become the active,
						// start, done and install report URLs, and the brand becomes the download
						// URL.
						response.setActiveReportUrls(currentAd.getDownloadUrls());
						response.setStartReportUrls(currentAd.getClickUrls());
						response.setDoneReportUrls(currentAd.getImpressionUrls());
						response.setInstallReportUrls(currentAd.getCloseUrls());
						response.setFileName(currentAd.getIconUrl());
						response.setDisplayName(currentAd.getVideoUrl());
						response.setDownloadUrl(currentAd.getBrand());
						response.setTotalSize(currentAd.getCode());

						Intent intent = new Intent(activity,DownloadService.class);
						intent.putExtra("key", "ok");
						// The Messenger wraps the handler so that the service can send its
						// progress back to the same handler.
						intent.putExtra("messenger", new Messenger(handler));
						Bundle bd = new Bundle();
						bd.putSerializable("ad_domain", response);
						intent.putExtras(bd);
						activity.startService(intent); 
					} else if (currentAd.getPictureUrl().equals("deeplink")) {
						// The countdown is cancelled without onFinish, so no arg1 12 is sent when
						// the user leaves through the ad.
						if (!skipTimer.finished)
							skipTimer.cancel();
						MyApplicatioin.getHelper().setSplashOnResume(true);
						action = 17;
						try {
							// getDescription holds an intent: URI; adding BROWSABLE and clearing
							// the component and selector limits what the parsed intent can target
							// to activities the system resolves for a browsable intent.
							Intent intent = Intent.parseUri(currentAd.getDescription(), Intent.URI_INTENT_SCHEME);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setComponent(null);
							intent.setSelector(null);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);
						}catch(Exception e) {
							// Any parse or start failure falls back to 16, so the handler gets the
							// brand as a URL to open instead.
							action = 16;
						}
					} else if (currentAd.getPictureUrl().equals("web")) {
						if (!skipTimer.finished)
							skipTimer.cancel();
						MyApplicatioin.getHelper().setSplashOnResume(true);
						action = 16;
					}

					else {
						if (!skipTimer.finished)
							skipTimer.cancel();
						MyApplicatioin.getHelper().setSplashOnResume(true);
						// Like deeplink and web, this path marks the application helper with
						// setSplashOnResume(true) before leaving the screen.
						action = 18;

                        IWXAPI api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID");
                        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                        // the brand field holds "<id>&&<path>"
                        int index = currentAd.getBrand().indexOf("&&");
                        // "abc&&pages/x" gives id "abc" and path "pages/x". A brand without "&&"
                        // is the id alone, which opens the mini program's home page.
                        String id = index < 0 ? currentAd.getBrand() : currentAd.getBrand().substring(0, index);
                        String path = index < 0 ? null : currentAd.getBrand().substring(id.length() + 2, currentAd.getBrand().length());
                        req.userName = id;
                        req.path = path;
                        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                        api.sendReq(req);
					}

					Message m = Message.obtain();
					m.what = 5;
					m.arg1 = 11;
					m.arg2 = action;
					// Only action 16 carries data: the brand string under "url", used both for web
					// ads and for a failed deeplink.
					if (action == 16) {
						Bundle b = new Bundle();
						b.putString("url", currentAd.getBrand());
						m.setData(b);
					}
					handler.sendMessage(m);

				}
			});
			// Returning false keeps the event going, so the container's click listener still
			// fires; ACTION_UP is recorded before the click is performed, so the click handler
			// sees this tap's coordinates.
			adContainer.setOnTouchListener(new OnTouchListener() {
				@Override
		        public boolean onTouch(View v, MotionEvent event) {
					Logger.debug("layout:+onTouch");
		            switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		                downRawX = event.getRawX();
		                downRawY = event.getRawY();
		                downX = event.getX();
		                downY = event.getY();
		              
		                Logger.debug("layout:+onTouch-起始位置："+"("+ downX+","+downY+ ";"+ downRawX+","+downRawY );
		                break;   

		            case MotionEvent.ACTION_UP:
		                upRawX = event.getRawX();
		                upRawY = event.getRawY();
		                upX = event.getX();
		                upY = event.getY();
		                Logger.info("layout:+onTouch-结束位置："+"("+ upX+","+upY+";"+ upRawX+","+upRawY+")" );
		                break;

		            case MotionEvent.ACTION_MOVE:
		                moveX = event.getX();
		                moveY = event.getY();
		                Logger.debug("layout:+onTouch-实时位置："+moveX+","+moveY );
		                break;

		            default:
		                break;
		            }

		            return false;
		        }

		    });
			
			float adHeight;
			Logger.debug("SCREEN INFOS:NBH:"+ ScreenUtil.getNavBarHeight(activity)+
					"/SH:"+ScreenUtil.getStatusBarHeight(activity)+
					"/FSSZ:"+ScreenUtil.getFullScreenSize(activity)+
					"/NVSSZ:"+ScreenUtil.getNavViewSize(activity));
			// Available height (screen height minus status bar) per unit of screen width; the
			// banner and insert branches below use it as a height factor when the ad gives no
			// ratio.
			adHeight = (DisplayUtil.getScreenHeight(activity) - ScreenUtil.getStatusBarHeight(activity))
					/ DisplayUtil.getScreenWidth(activity);
			Logger.debug("para0:"+adHeight);
			WindowManager.LayoutParams wl = activity.getWindow().getAttributes();
			Logger.debug("tttt:wl_WH-"+wl.width+":"+wl.height);
			
			int layoutHeight,layoutWidth;
			layoutHeight = parentView.getHeight();
			layoutWidth = parentView.getWidth();

			Logger.debug("tttt:P_WH-"+layoutWidth+":"+layoutHeight);

			// useDefault marks the cases where no usable size came from the parent or window, so
			// each format branch computes its own size from the window width.
			Boolean useDefault = false;
			RelativeLayout.LayoutParams rlp = null;
			// A fully measured parent is filled completely and imageRatio stays 0.
			if(layoutHeight>0&&layoutWidth>0){
				rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			}else if(layoutHeight>0 && layoutWidth==0){
				if(currentAd.getScore() != 0){
					rlp = new RelativeLayout.LayoutParams((int)(layoutHeight/currentAd.getScore()), RelativeLayout.LayoutParams.MATCH_PARENT);
					layoutWidth = (int)(layoutHeight/currentAd.getScore());
					imageRatio = (float)currentAd.getScore();
				}else{
					rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					layoutWidth = 0;
				}
			}else if(layoutHeight==0&&layoutWidth>0){
				if(currentAd.getScore() != 0){
					layoutHeight = (int)(layoutWidth * currentAd.getScore());
					if(currentAd.getDownloadUrl().equals("banner") && currentAd.getScore()>=0.5){
						layoutHeight = layoutWidth/4;
					}
					rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, layoutHeight);
					imageRatio = (float)currentAd.getScore();
				}else {
					useDefault = true;
					layoutHeight = 0;
				}
			}else if(wl.width>0){
				layoutWidth = wl.width;
				if(currentAd.getScore() != 0){
					rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(layoutWidth * currentAd.getScore()));
					layoutHeight = (int)(layoutWidth * currentAd.getScore());
					imageRatio = (float)currentAd.getScore();
				}else {
					useDefault = true;
					layoutHeight = 0;
				}
			}else{
				useDefault = true;
				layoutHeight = 0;
				layoutWidth = 0;
			}
			
			Logger.debug("tttt:C_WH-"+layoutWidth+":"+layoutHeight);
			// Any getDownloadUrl value other than the three formats below leaves the container
			// without content or layout params before it is added.
			if (currentAd.getDownloadUrl().equals("banner")) {
				// A tall screen, factor above 1.33, shrinks the factor to 15% when the result has
				// neither an image nor a scheme URL, and to 50% otherwise.
				if(adHeight>1.33f){
					if(adResult.imageUrl.isEmpty() && adResult.schemeUrl.isEmpty())
						adHeight = adHeight*0.15f;
					else
						adHeight = adHeight*0.5f;
				}
				
				// Without a parent size, the banner is the window width wide and width × factor
				// tall, with the ad's score replacing the factor when set; a score of 0.5 or more
				// again caps the height at a quarter of the width.
				if (useDefault){
					if (currentAd.getScore() != 0) {
						adHeight = (float)currentAd.getScore();
					}
					
					if(layoutWidth > 0){
						layoutHeight = (int) (layoutWidth  * adHeight);
					}else{
						layoutWidth = (int) (DisplayUtil.getWindowWidth(activity));
						layoutHeight = (int) (DisplayUtil.getWindowWidth(activity) * adHeight);
					}
					
					if(currentAd.getScore()>=0.5){

						layoutHeight = layoutWidth/4;
						
					}
					
					imageRatio = adHeight;
					rlp = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
				}
				
				Logger.info("tttt:B containerHeight-" +layoutHeight);
				adContainer.setLayoutParams(rlp);
				adContainer.setBackgroundColor(0xffdfdcdd);
				// The content height must not be 0 because the text layouts divide it into
				// margins; this recomputed value goes to the content only, not to the container's
				// params.
				if(layoutHeight == 0){
					layoutHeight = (int) (DisplayUtil.getWindowWidth(activity) * adHeight);
				}
				addBannerContent(adResult, layoutHeight);
			} else if (currentAd.getDownloadUrl().equals("insert_screen")) {
				if (useDefault) {

					if (currentAd.getScore() != 0) {
						adHeight = (float)currentAd.getScore();
					}
					if (layoutWidth > 0 && currentAd.getScore() != 0){
						layoutHeight = (int) (layoutWidth * adHeight);
					}
					else{
						layoutWidth = (int) (DisplayUtil.getWindowWidth(activity) * 0.875f);
						if(currentAd.getScore() != 0)
							layoutHeight = (int)(layoutWidth * currentAd.getScore());
						else
							layoutHeight = (int) (DisplayUtil.getContentHeight(activity) * 6.0f / 12.0f);
					}
					
					imageRatio = adHeight;
					rlp = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
				}
				
				Logger.info("tttt:I containerHeight-" +layoutHeight);
                rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                
                // Full screen ignores the computed size, but the computed height still goes to the
                // content.
                if(fullScreen){
                	adContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                }else {
                	adContainer.setLayoutParams(rlp); 
                }
				
				adContainer.setBackgroundColor(0xffdfdcdd);
				if(layoutHeight == 0){
					layoutHeight = (int) (DisplayUtil.getScreenHeight(activity) * adHeight * 0.5);
				}
				addInsertContent(adResult, layoutHeight);
			} else if (currentAd.getDownloadUrl().equals("open_screen")) {
				if (useDefault)
					rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				adContainer.setLayoutParams(rlp);
				adContainer.setBackgroundColor(0xffdfdcdd);
				addOpenContent(adResult, (int) (DisplayUtil.getScreenHeight(activity) * 0.5));
			}
			// The container is added to the parent before the close button, because addCloseButton
			// reads its width and may add the button to parentView beside it.
			parentView.addView(adContainer);
			
			// The landing URL, when present, is used as the close icon's image URL, not as a click
			// target.
			if(fallbackView == null){
				addCloseButton(adResult.landingUrl, layoutWidth);
			}

			// After 2 s the getImages URLs are pinged once, but only if the container is still
			// attached to a window. Detaching clears attached and suppresses them.
			closeTimer = new CountDownTimer(2000,
					2000) {
				@Override
				public void onTick(long arg0) {
				}

				@Override
				public void onFinish() {
					if(attached){
						for (int j = 0; j < currentAd.getImages().size(); j++) {
							HttpUtil.ping((String) currentAd.getImages().get(j));
						}
					}
					// Clearing the field lets the close buttons tell that the pings were already
					// sent.
					closeTimer = null;
				}

			};
			closeTimer.start();
		}

	/**
	 * The literal ids 100, 111 and 121 set on the child views are referred to by the RIGHT_OF and
	 * BELOW rules, which is why the ResourceType lint check is suppressed.
	 */
	@SuppressLint("ResourceType")
	public void addBannerContent(AdResult adResult, int containerHeight) {
		// Each child returns false from onTouchEvent so taps pass through to the container and its
		// click listener.
		final ImageView imageView = new ImageView(activity) {
			public boolean onTouchEvent(MotionEvent event) {
				return false;
			}
		};
		final TextView title = new TextView(activity) {
			public boolean onTouchEvent(MotionEvent event) {
				return false;
			}
		};
		final TextView des = new TextView(activity) {
			public boolean onTouchEvent(MotionEvent event) {
				return false;
			}
		};

		// Text banners put a square image of side containerHeight on the left (id 100), the
		// getImageUrl text as a title (id 111) to its right, and the getDeeplink text (id 121)
		// under the title or a quarter down the container.
		if (currentAd.getPackageName().equals("text")) {
			if (!adResult.imageUrl.isEmpty()) {
				RelativeLayout.LayoutParams imageP = new RelativeLayout.LayoutParams(containerHeight,
						LayoutParams.MATCH_PARENT);
				imageP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				imageP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				imageP.leftMargin = 20;
				imageP.bottomMargin = 4;
				imageP.topMargin = 4;

				c_2.b(activity.getApplicationContext())
						.a(adResult.imageUrl)
						.a(imageView);
				imageView.setScaleType(ScaleType.CENTER_CROP);
				imageView.setId(100);
				adContainer.addView(imageView, imageP);
			}
			if (!TextUtils.isEmpty(currentAd.getImageUrl())){
				RelativeLayout.LayoutParams titleP = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				titleP.topMargin = containerHeight/4;
				titleP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				titleP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

				if (!adResult.imageUrl.isEmpty())
					titleP.addRule(RelativeLayout.RIGHT_OF, 100);
				title.setText(currentAd.getImageUrl());
				title.setTextSize(14.0f);
				title.setTextColor(0xff0000ff);
				title.setId(111);
				title.setGravity(Gravity.CENTER);
				adContainer.addView(title, titleP);
			}

			if (!TextUtils.isEmpty(currentAd.getDeeplink())){
				RelativeLayout.LayoutParams desP = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				desP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				if(!TextUtils.isEmpty(currentAd.getImageUrl())){
					desP.addRule(RelativeLayout.BELOW, 111);
				}else{
					desP.topMargin = containerHeight/4;
				}
				if (!adResult.imageUrl.isEmpty())
					desP.addRule(RelativeLayout.RIGHT_OF, 100);

				des.setText(currentAd.getDeeplink());
				des.setTextSize(12.0f);
				des.setTextColor(0xff000000);
				des.setId(121);
				des.setGravity(Gravity.CENTER);
				adContainer.addView(des, desP);
			}
		}else if(currentAd.getPackageName().equals("image")){
			// Image banners use the ad's own pixel size when getWidth is positive, otherwise they
			// fill the container, centred and cropped.
			if(!adResult.imageUrl.isEmpty()){
				RelativeLayout.LayoutParams imageP = null;
				if(currentAd.getWidth()>0){
					imageP = new RelativeLayout.LayoutParams(currentAd.getWidth(),
							currentAd.getHeight());
				}else{
					imageP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
				}
				imageP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				e options = new e();
				options.a(R.drawable.pplets);
				options.g();
				c_2.b(activity.getApplicationContext())
						.a(adResult.imageUrl).a(options)
						.a(imageView);
				imageView.setScaleType(ScaleType.CENTER_CROP);
				imageView.setId(100);
				adContainer.addView(imageView, imageP);
			}
		}else if(currentAd.getPackageName().equals("hybrid")){
			if(!adResult.imageUrl.isEmpty()){
				RelativeLayout.LayoutParams imageP = new RelativeLayout.LayoutParams(containerHeight,
						LayoutParams.MATCH_PARENT);
				imageP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				imageP.leftMargin = 20;
				imageP.bottomMargin = 4;
				imageP.topMargin = 4;

				c_2.b(activity.getApplicationContext())
						.a(adResult.imageUrl)
						.a(imageView);
				imageView.setId(100);
				adContainer.addView(imageView, imageP);
			}
			
			RelativeLayout.LayoutParams titleP = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			titleP.topMargin = containerHeight/8;
			titleP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			titleP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			if (!adResult.imageUrl.isEmpty())
				titleP.addRule(RelativeLayout.RIGHT_OF, 100);
			title.setText(currentAd.getImageUrl());
			title.setTextSize(14.0f);
			title.setTextColor(0xff0000ff);
			title.setId(111);
			title.setGravity(Gravity.CENTER);
			adContainer.addView(title, titleP);

			RelativeLayout.LayoutParams desP = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			desP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			desP.addRule(RelativeLayout.BELOW, 111);
			desP.topMargin = containerHeight/8;
			if (!adResult.imageUrl.isEmpty())
				desP.addRule(RelativeLayout.RIGHT_OF, 100);

			des.setText(currentAd.getDeeplink());
			des.setTextSize(12.0f);
			des.setTextColor(0xff000000);
			des.setId(121);
			des.setGravity(Gravity.CENTER);
			adContainer.addView(des, desP);
		}else{
			adContainer.setBackgroundColor(0x00000000);
			fallbackView = new CustomAdView(activity, adContainer,currentAd.getAdId(),handler);
		}
	}

	/**
	 * Fills an insert_screen container in the same way as addBannerContent, but stacks the views
	 * vertically and scales the image to fit.
	 */
	@SuppressLint("ResourceType")
	public void addInsertContent(AdResult adResult, int containerHeight) {
		final ImageView image = new ImageView(activity) {
			public boolean onTouchEvent(MotionEvent evt) {
				return false;
			}
		};
		final TextView title = new TextView(activity) {
			public boolean onTouchEvent(MotionEvent evt) {
				return false;
			}
		};
		final TextView des = new TextView(activity) {
			public boolean onTouchEvent(MotionEvent evt) {
				return false;
			}
		};
		// Text inserts put a full-width image a third of the height tall at the top, then the
		// title below it, then the description below the title, each a sixth of the height lower.
		if (currentAd.getPackageName().equals("text")) {
			if (!adResult.imageUrl.isEmpty()) {
				RelativeLayout.LayoutParams image_P = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, containerHeight / 3);
				image_P.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

				c_2.b(activity.getApplicationContext())
						.a(adResult.imageUrl).a(image);
				image.setScaleType(ScaleType.FIT_XY);
				image.setId(100);
				adContainer.addView(image, image_P);
			}
			RelativeLayout.LayoutParams title_P = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			title_P.topMargin = containerHeight/6;
			title_P.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

			RelativeLayout.LayoutParams des_P = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			des_P.topMargin = containerHeight/6;
			if (!adResult.imageUrl.isEmpty()){
				title_P.topMargin = containerHeight/6;
				des_P.topMargin = containerHeight/6;
				title_P.addRule(RelativeLayout.BELOW, 100);
			}
			
			title.setText(currentAd.getImageUrl());
			title.setTextSize(14.0f);
			title.setTextColor(0xff0000ff);
			title.setId(111);
			title.setGravity(Gravity.CENTER);
			adContainer.addView(title, title_P);

			des_P.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			des_P.addRule(RelativeLayout.BELOW, 111);

			des.setText(currentAd.getDeeplink());
			des.setTextSize(12.0f);
			des.setTextColor(0xff000000);
			des.setId(121);
			des.setGravity(Gravity.CENTER);
			adContainer.addView(des, des_P);
		}else if(currentAd.getPackageName().equals("image")){
			if(!adResult.imageUrl.isEmpty()){
				RelativeLayout.LayoutParams image_P = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				image_P.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

				c_2.b(activity.getApplicationContext())
						.a(adResult.imageUrl).a(image);
				image.setScaleType(ScaleType.FIT_XY);
				image.setId(100);
				adContainer.addView(image, image_P);
			}
		}else if(currentAd.getPackageName().equals("hybrid")){
			if(!adResult.imageUrl.isEmpty()){
				RelativeLayout.LayoutParams image_P = null;
				// A hybrid insert image takes the ad's size only when both its width and height
				// are positive, and otherwise is full width and a third of the height tall.
				if(currentAd.getWidth()>0&&currentAd.getHeight()>0){
					image_P = new RelativeLayout.LayoutParams(currentAd.getWidth(),
							currentAd.getHeight());
				}else{
					image_P = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, containerHeight / 3);
					image_P.leftMargin = 2;
					image_P.rightMargin = 2;
				}
				
				image_P.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

				c_2.b(activity.getApplicationContext())
						.a(adResult.imageUrl).a(image);
				image.setScaleType(ScaleType.FIT_XY);
				image.setId(100);
				adContainer.addView(image, image_P);
			}
			// The hybrid title sits a sixteenth of the height from the top and the description the
			// same distance from the bottom, leaving the image centred between them.
			RelativeLayout.LayoutParams title_P = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			title_P.topMargin = containerHeight/16;
			title_P.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			title.setText(currentAd.getImageUrl());
			title.setTextSize(14.0f);
			title.setTextColor(0xff0000ff);
			title.setId(111);
			title.setGravity(Gravity.CENTER);
			adContainer.addView(title, title_P);

			RelativeLayout.LayoutParams des_P = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			des_P.bottomMargin = containerHeight/16;
			des_P.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			des_P.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			des.setText(currentAd.getDeeplink());
			des.setTextSize(12.0f);
			des.setTextColor(0xff000000);
			des.setId(121);
			des.setGravity(Gravity.CENTER);
			adContainer.addView(des, des_P);
		}else{
			adContainer.setBackgroundColor(0x00000000);
			fallbackView = new CustomAdView(activity, adContainer,currentAd.getAdId(),handler);
		}
	}

	/**
	 * Fills an open_screen container; the containerHeight passed in is half the screen height.
	 */
	@SuppressLint("ResourceType")
	public void addOpenContent(AdResult adResult, int containerHeight) {
		final ImageView image = new ImageView(activity) {
			public boolean onTouchEvent(MotionEvent evt) {
				return false;
			}
		};
		final TextView title = new TextView(activity) {
			public boolean onTouchEvent(MotionEvent evt) {
				return false;
			}
		};
		final TextView des = new TextView(activity) {
			public boolean onTouchEvent(MotionEvent evt) {
				return false;
			}
		};

		if (currentAd.getPackageName().equals("text")) {
			if (!adResult.imageUrl.isEmpty()) {
				RelativeLayout.LayoutParams image_P = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, containerHeight);

				image_P.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

				c_2.b(activity.getApplicationContext())
						.a(adResult.imageUrl).a(image);
				image.setScaleType(ScaleType.FIT_XY);
				image.setId(100);
				adContainer.addView(image, image_P);
			}
			RelativeLayout.LayoutParams title_P = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			// Without an image, the title starts a third of the height down; with an image both
			// margins shrink to a sixth and the title goes below the image.
			title_P.topMargin = containerHeight/3;
			title_P.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

			RelativeLayout.LayoutParams des_P = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			des_P.topMargin = containerHeight/3;
			if (!adResult.imageUrl.isEmpty()){
				title_P.topMargin = containerHeight/6;
				des_P.topMargin = containerHeight/6;
				title_P.addRule(RelativeLayout.BELOW, 100);
			}
			
			title.setText(currentAd.getImageUrl());
			title.setTextSize(14.0f);
			title.setTextColor(0xff0000ff);
			title.setId(111);
			title.setGravity(Gravity.CENTER);
			adContainer.addView(title, title_P);

			des_P.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			des_P.addRule(RelativeLayout.BELOW, 111);

			des.setText(currentAd.getDeeplink());
			des.setTextSize(12.0f);
			des.setTextColor(0xff000000);
			des.setId(121);
			des.setGravity(Gravity.CENTER);
			adContainer.addView(des, des_P);
		}else if(currentAd.getPackageName().equals("image")){
			if(!adResult.imageUrl.isEmpty()){
				RelativeLayout.LayoutParams image_P = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);

				image.setScaleType(ScaleType.CENTER_CROP);
				image.setId(100);

				e options = new e();
				options.a(R.drawable.jinju);
				options.g();

				c_2.b(activity.getApplicationContext()).a(adResult.imageUrl)
						.a(options).a(image);
				adContainer.addView(image, image_P);
			}
		}else if(currentAd.getPackageName().equals("hybrid")){
			if(!adResult.imageUrl.isEmpty()){
				RelativeLayout.LayoutParams image_P = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, containerHeight);
				image_P.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				image_P.leftMargin = 2;
				image_P.rightMargin = 2;

				c_2.b(activity.getApplicationContext())
						.a(adResult.imageUrl).a(image);
				image.setScaleType(ScaleType.FIT_XY);
				image.setId(100);
				adContainer.addView(image, image_P);
			}
			RelativeLayout.LayoutParams title_P = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			title_P.topMargin = containerHeight/6;
			title_P.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

			title.setText(currentAd.getImageUrl());
			title.setTextSize(14.0f);
			title.setTextColor(0xff0000ff);
			title.setId(111);
			title.setGravity(Gravity.CENTER);
			adContainer.addView(title, title_P);

			RelativeLayout.LayoutParams des_P = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			des_P.bottomMargin = containerHeight/6;
			des_P.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			des_P.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			des.setText(currentAd.getDeeplink());
			des.setTextSize(12.0f);
			des.setTextColor(0xff000000);
			des.setId(121);
			des.setGravity(Gravity.CENTER);
			adContainer.addView(des, des_P);
		}else{
			adContainer.setBackgroundColor(0x00000000);
			fallbackView = new CustomAdView(activity, adContainer,currentAd.getAdId(),handler);
		}
	}

	/**
	 * Adds the close control for the current format; for open_screen it is a blank Button that the
	 * SkipTimer relabels each tick, and for other formats an icon shown only when showExtraClose
	 * is true.
	 */
	public void addCloseButton(String mediaUrl, int adContainerWidth) {
		int width = 0, height = 0;
		View closeButton = null;
		if (currentAd.getDownloadUrl().equals("open_screen")) {
			// The open-screen button is screen width / 6.4 tall and twice that wide, so a
			// 1080-pixel screen gives 168 by 336.
			height = (int) (DisplayUtil.getScreenWidth(activity) / 6.4f);
			width = height * 2;

			closeButton = new Button(activity);
			closeButton.setBackgroundResource(0);
			((Button) closeButton).setText("");
		} else {
			Logger.info("tttt extraCloseFlag:" + showExtraClose);
			if (!showExtraClose)
				return;
			// Other formats get a square a third of that height, so a 1080-pixel screen gives 56
			// by 56.
			height = (int) ((DisplayUtil.getScreenWidth(activity) / 6.4f) / 3);
			width = height;

			closeButton = new ImageView(activity);
			if (!mediaUrl.isEmpty()) {
				c_2.b(activity.getApplicationContext())
						.a(mediaUrl)
						.a((ImageView) closeButton);
			} else {
				// With no media URL, the bundled close_new.png is read from the classpath and
				// decoded into a bitmap.
				InputStream iconStream = getClass().getResourceAsStream("/assets/close_new.png");
				Bitmap icon = BitmapFactory.decodeStream(iconStream);
				try {
					iconStream.close();
				} catch (IOException e) {
				}
				((ImageView) closeButton).setImageBitmap(icon);
				((ImageView) closeButton).setScaleType(ScaleType.CENTER_CROP);
			}
		}
		// The button's click ends both timers early and then sends arg1 13, so the handler sees
		// the timer messages before the close.
		closeButton.setClickable(true);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.e("111","closeButton11111");
				// Within the first two seconds, onFinish is called directly after cancel so the
				// attached check and image pings run at close time; a finished timer is null. The
				// skip timer likewise sends arg1 12 before arg1 13 below.
				if (closeTimer != null){
					closeTimer.cancel();
					closeTimer.onFinish();
				}
				if (!skipTimer.finished) {
					skipTimer.cancel();
					skipTimer.onFinish();
				}

				Message m = Message.obtain();
				m.what = 5;
				m.arg1 = 13;
				handler.sendMessage(m);
			}
		});
		Logger.info("tttt getWidth0:" + parentView.getWidth()+":"+adContainer.getWidth());
		RelativeLayout.LayoutParams closeP = new RelativeLayout.LayoutParams(width, height);
		// The parent's width is used for the open-screen margin when measured, otherwise the
		// screen width.
		int screenWidth = parentView.getWidth()>0?parentView.getWidth():(int)DisplayUtil.getScreenWidth(activity);
		
		if (currentAd.getDownloadUrl().equals("banner")) {
			closeP.rightMargin = 2;
			closeP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			closeP.addRule(RelativeLayout.CENTER_VERTICAL);
		} else if (currentAd.getDownloadUrl().equals("insert_screen")) {
			closeP.rightMargin = 2;
			closeP.topMargin = 2;
			closeP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
			// A full-screen insert puts its button on parentView with 10-pixel margins and returns
			// before the container gets it.
			if(fullScreen) {
				closeP.rightMargin = 10;
				closeP.topMargin = 10;
				parentView.addView(closeButton, closeP);
				return;
			}
		} else if (currentAd.getDownloadUrl().equals("open_screen")) {

			// The button is placed at the top right by its left margin: 1080 − 336 − 2 = 742.
			closeP.leftMargin = screenWidth - width - 2;
			closeP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		adContainer.addView(closeButton, closeP);

		// The skip view is bound before start, because onTick casts it to a Button; finished is
		// cleared so the click handler and release know to cancel it.
		if (currentAd.getDownloadUrl().equals("open_screen")) {
			skipTimer.bindSkipView(closeButton);
			skipTimer.finished = false;
			skipTimer.start();
		}
	}
	
	/**
	 * Same as addCloseButton, except that it takes its inputs from the fields and always uses the
	 * bundled icon for non-open-screen formats.
	 */
	public void addCloseButtonTimed() {
		int width = 0, height = 0;
		View closeButton = null;
		if (currentAd.getDownloadUrl().equals("open_screen")) {
			height = (int) (DisplayUtil.getScreenWidth(activity) / 6.4f);
			width = height * 2;

			closeButton = new Button(activity);
			closeButton.setBackgroundResource(0);
			((Button) closeButton).setText("");
		} else {
			Logger.info("tttt extraCloseFlag:" + showExtraClose);
			if (!showExtraClose)
				return;
			width = (int) ((DisplayUtil.getScreenWidth(activity) / 6.4f) / 3);
			height = width;

			closeButton = new ImageView(activity);
			InputStream iconStream = getClass().getResourceAsStream("/assets/close_new.png");
			Bitmap icon = BitmapFactory.decodeStream(iconStream);
			try {
				iconStream.close();
			} catch (IOException e) {
			}
			((ImageView) closeButton).setImageBitmap(icon);
			((ImageView) closeButton).setScaleType(ScaleType.CENTER_CROP);
		}
		closeButton.setClickable(true);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.e("111","closeButton");
				if (closeTimer != null){
					closeTimer.cancel();
					closeTimer.onFinish();
				}
				if (!skipTimer.finished) {
					skipTimer.cancel();
					skipTimer.onFinish();
				}

				Message m = Message.obtain();
				m.what = 5;
				m.arg1 = 13;
				handler.sendMessage(m);
			}
		});
		Logger.info("tttt getWidth0:" + parentView.getWidth()+":"+adContainer.getWidth());
		RelativeLayout.LayoutParams closeP = new RelativeLayout.LayoutParams(width, height);
		int screenWidth = parentView.getWidth()>0?parentView.getWidth():(int)DisplayUtil.getScreenWidth(activity);
		
		if (currentAd.getDownloadUrl().equals("banner")) {
			closeP.rightMargin = 2;
			closeP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			closeP.addRule(RelativeLayout.CENTER_VERTICAL);
		} else if (currentAd.getDownloadUrl().equals("insert_screen")) {
			closeP.rightMargin = 2;
			closeP.topMargin = 2;
			closeP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
			if(fullScreen) {
				closeP.rightMargin = 10;
				closeP.topMargin = 10;
				parentView.addView(closeButton, closeP);
				return;
			}
		} else if (currentAd.getDownloadUrl().equals("open_screen")) {

			closeP.leftMargin = screenWidth - width - 2;
			closeP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		adContainer.addView(closeButton, closeP);

		if (currentAd.getDownloadUrl().equals("open_screen")) {
			skipTimer.bindSkipView(closeButton);
			skipTimer.finished = false;
			skipTimer.start();
		}
	}

	/**
	 * Counts down on the open-screen button and reports arg1 12 when it ends, either by running
	 * out or through a close click that calls onFinish.
	 */
	class SkipTimer extends CountDownTimer{
		public SkipTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		public View skipView;
		/**
		 * True until addCloseButton starts the timer, and true again after onFinish; cancel alone
		 * does not set it.
		 */
		public Boolean finished = true;
		

		public void bindSkipView(View v){
			this.skipView = v;
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 4999 ms left shows 4, followed by a fixed text
			// suffix.
			String message = millisUntilFinished/1000 + "秒跳过";
			((Button) skipView).setText(message);
			((Button) skipView).setTextColor(0xffffffff);
		}
		
		@Override 
		public void onFinish() {
			finished = true;
			Message m = Message.obtain();
            m.what = 5;
            m.arg1 = 12;
            handler.sendMessage(m);
		}
	};
	
	/**
	 * Serializes the raw screen coordinates of the last press and release as strings into a JSON
	 * object, the form appended as "&s=" on OneMob clicks.
	 */
	private String buildPositionJson(){
		PositionData pdata = new PositionData();
		pdata.downX = String.valueOf(this.downRawX);
		pdata.downY = String.valueOf(this.downRawY);
		pdata.upX = String.valueOf(this.upRawX);
		pdata.upY = String.valueOf(this.upRawY);
		
		Gson gson = new Gson(); 
		String result = gson.toJson(pdata);
		Logger.info("Position check Status: " + result);
		return result;
	}
	
	/**
	 * Replaces every occurrence of the four SZST_ tokens with the view-local press and release
	 * coordinates, so "x=SZST_DX" with downX 12.5 becomes "x=12.5".
	 */
	public String replacePositionTokens(String url){
		String result = url.replace("SZST_DX", String.valueOf(this.downX));
		result = result.replace("SZST_DY", String.valueOf(this.downY));
		result = result.replace("SZST_UX", String.valueOf(this.upX));
		result = result.replace("SZST_UY", String.valueOf(this.upY));
		Logger.info("Position check Status: " + result);
		return result;
	}
	
	/**
	 * Fetches the URL on a new thread; when the JSON reply has ret 0, its data object supplies a
	 * destination link for the download and a click id that is added to the click, impression and
	 * close URLs.
	 */
	public void pingClickUrl(final String url){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String result = HttpUtil.fetch(url);
				// An empty reply ends the thread with no message and no download.
				if(result.equals("")) {
					return;
				}
				try{
					Logger.info("pingUrlClickSpecial check Status: " + result);
					// Any JSON or other failure inside this block is swallowed, so a bad reply
					// just means no download starts.
					JSONObject json = new JSONObject(result);	
					int ret = json.getInt("ret");
					if(ret == 0) {	
						String data = json.getString("data");
						JSONObject jsonData = new JSONObject(data);
						String dstlink = jsonData.getString("dstlink");
						String clickId = jsonData.getString("clickid");

						List<String> clickUrls = new ArrayList<String>();
						for(int i=0;i<currentAd.getClickUrls().size();i++){
							String clickUrl = DisplayUtil.addClickId(currentAd.getClickUrls().get(i).toString(),clickId);
							clickUrls.add(clickUrl);
						}
						currentAd.setClickUrls(clickUrls);
						List<String> impressionUrls = new ArrayList<String>();
						for(int i=0;i<currentAd.getImpressionUrls().size();i++){
							String impressionUrl = DisplayUtil.addClickId(currentAd.getImpressionUrls().get(i).toString(),clickId);
							impressionUrls.add(impressionUrl);
						}
						currentAd.setImpressionUrls(impressionUrls);
						List<String> closeUrls = new ArrayList<String>();
						for(int i=0;i<currentAd.getCloseUrls().size();i++){
							String closeUrl = DisplayUtil.addClickId(currentAd.getCloseUrls().get(i).toString(),clickId);
							closeUrls.add(closeUrl);
						}
						currentAd.setCloseUrls(closeUrls);
						AdResponse response = new AdResponse();
						response.setActiveReportUrls(currentAd.getDownloadUrls());
						response.setStartReportUrls(currentAd.getClickUrls());
						response.setDoneReportUrls(currentAd.getImpressionUrls());
						response.setInstallReportUrls(currentAd.getCloseUrls());
						response.setFileName(currentAd.getIconUrl());
						response.setDisplayName(currentAd.getVideoUrl());
						// The download comes from the fetched destination link, not from the brand
						// URL as in the plain download click.
						response.setDownloadUrl(dstlink);
						response.setTotalSize(currentAd.getCode());
						
						Intent intent = new Intent(activity,DownloadService.class);
						intent.putExtra("key", "ok");
						intent.putExtra("messenger", new Messenger(handler));
						Bundle bd = new Bundle();
						bd.putSerializable("ad_domain", response);
						intent.putExtras(bd);
						activity.startService(intent); 
					}
				}catch(Exception e){
					
				}
			}
		});
		thread.start();
    }
	
	/**
	 * Stops the fallback view and any running timers; cancelling without onFinish means neither
	 * arg1 12 nor the image pings are sent. The views are left in parentView.
	 */
	public void release() {
		if(fallbackView != null)
			fallbackView.release();
		if (!skipTimer.finished)
			skipTimer.cancel();
		if (closeTimer != null)
			closeTimer.cancel();
	}
}
