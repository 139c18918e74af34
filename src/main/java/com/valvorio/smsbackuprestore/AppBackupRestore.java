/*
 * Sets up the app process and hands out Google Analytics trackers. onCreate registers a process
 * policy callback that answers false to both of its checks. getTracker builds each tracker type
 * the first time it is asked for, then caches it in trackers so later calls get the same instance.
 */
package com.valvorio.smsbackuprestore;

import android.app.Application;

import com.common.process.policy.ProcessPolicy;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AppBackupRestore extends Application {
	public static int counter = 0;
	
	public static enum TrackerType {APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER}
	/**
	 * Cache holding at most one tracker per TrackerType. It is filled lazily by getTracker.
	 */
	HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	    ProcessPolicy.register(new ProcessPolicy.Callback() {
	    	@Override
	    	public boolean isPrimaryEnabled() {
	    		return false;
	    	}
	    	@Override
	    	public boolean isSecondaryEnabled() {
	    		return false;
	    	}					
	    });
	}
			
	/**
	 * Synchronized so that two callers asking for the same type at once cannot both miss the cache
	 * and create two trackers. The app and ecommerce trackers come from XML configurations, and
	 * the global tracker comes from a tracking id string.
	 */
	public synchronized Tracker getTracker(TrackerType trackerId) {
	   if (!trackers.containsKey(trackerId)) {
	      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	      // The value is in seconds, so queued hits are sent every 1800 seconds, which is 30
	      // minutes.
	      analytics.setLocalDispatchPeriod(1800);
	      Tracker t;
	      if(trackerId == TrackerType.APP_TRACKER) {
	    	  t = analytics.newTracker(R.xml.app_tracker);
	      } else if(trackerId == TrackerType.GLOBAL_TRACKER){
	    	  t = analytics.newTracker("UA-00000000-0");
	      }else {
	    	  t = analytics.newTracker(R.xml.ecommerce_tracker);
	      }
	      // Enable extra tracking features.
	      t.enableExceptionReporting(true);
	      t.enableAdvertisingIdCollection(true);
	      trackers.put(trackerId, t);
	   }
	   return trackers.get(trackerId);
	}
}
