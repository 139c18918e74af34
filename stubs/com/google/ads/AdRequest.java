package com.google.ads;

/** Stand-in for the old AdMob SDK: an ad request that is never sent. */
public class AdRequest {
}
