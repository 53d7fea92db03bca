// Stand-in for the Google Mobile Ads SDK, which is not served here: the banner size that Main asks for.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
