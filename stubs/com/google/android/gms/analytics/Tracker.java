package com.google.android.gms.analytics;

/** Stand-in for Google Analytics: a tracker that records nothing. */
public class Tracker {
    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }
}
