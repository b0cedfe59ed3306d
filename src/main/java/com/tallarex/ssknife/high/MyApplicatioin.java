/*
 * Application object that runs a startup call in onCreate and then stores itself and a new
 * PrefStore in static fields; their getters return null before that. It also holds a pending count
 * and two double values that other code shares through plain getters and setters. Activities added
 * to a set can all be finished at once by finishAllActivities.
 */
package com.tallarex.ssknife.high;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.a.a_2;

import com.tallarex.ssknife.PrefStore;

public class MyApplicatioin extends Application {
	
	private int pendingCount;
    private double primaryValue;
    private double secondaryValue;
    
    private Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    
    @Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}
	
	public int getPendingCount() {
		return pendingCount;
	}

	public void setPendingCount(int pendingCount) {
		this.pendingCount = pendingCount;
	}

	public double getPrimaryValue() {
		return primaryValue;
	}

	public void setPrimaryValue(double primaryValue) {
		this.primaryValue = primaryValue;
	}

	public double getSecondaryValue() {
		return secondaryValue;
	}

	public void setSecondaryValue(double secondaryValue) {
		this.secondaryValue = secondaryValue;
	}

	private static PrefStore helper = null;
	public static PrefStore getHelper() {
		return helper;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		a_2.a.a(this);
		instance = this;
		helper = new PrefStore(this);
	}
	
	private static MyApplicatioin instance;
	
	public static MyApplicatioin getInstance(){
        return instance;
    }
	
	/**
	 * Holds each added activity weakly, so a destroyed one can still be collected.
	 */
	public void addActivity(Activity activity) {
        activities.add(activity);
    }
	public void finishAllActivities(){
		try{
			// If the loop throws, the error is printed and the loop ends, so activities after the
			// failing one are not finished.
			for(Activity activity:activities){
				 if(activity != null)
					 activity.finish();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
