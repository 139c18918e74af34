package com.valvorio.smsbackuprestore;

import android.graphics.Typeface;
import android.net.Uri;

/**
 * Shared SMS provider URIs, the app typeface and state handed between screens, kept as mutable
 * statics. Fields without initializers start at Java defaults until assigned.
 */
public class SmsConstants {
	//the 'content://sms' content provider
	public static final Uri SMS_URI =
	        Uri.parse("content://sms");
	
	protected static final Uri CONVERSATIONS_URI =
	        Uri.parse("content://sms/conversations");

	public static int interstitialCount = 5;
	protected static int searchResultCount;
	protected static String selectedNumber;
	protected static String browseStartPath;	
	protected static boolean dropboxResumePending;
	protected static boolean firstStartDone;
	protected static boolean underlineEnabled;
	protected static boolean strikeEnabled;
	public static boolean giftBoxClicked;
	protected static boolean accountSetupPending;
	protected static int pendingAction;
	protected static int exportPathMode;
	public static Typeface typeface;
	public static String pendingExportDir;
}
