// Stand-in for the ad service's settings class: the ad SDK is not part of this project, and
// TestActivity only saves and restores this flag.
package com.quavilia;

public class AdConfig {
	public static boolean disableAds = false;
}
