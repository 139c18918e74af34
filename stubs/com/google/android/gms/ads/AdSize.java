package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads: the banner size the export screen asks for. */
public class AdSize {
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
}
