package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads: no ad ever loads, so only onAdFailedToLoad is called (by AdView.loadAd). */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
