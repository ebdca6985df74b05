/*
 * Callback passed to CommonInterstitial.show, which receives a network name and a loaded flag.
 */
package ru.telbemex.venturesomeclub.tools;

public interface CommonInterstitialCallback {
	
	void onAdShow(String network, boolean loaded);
}
