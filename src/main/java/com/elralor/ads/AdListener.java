/*
 * Callback interface for ad lifecycle events; in this code AdActivity calls onAdShowing, onAdError
 * and onAdClosed on it.
 */
package com.elralor.ads;

public interface AdListener {

	public void noAdListener();

	public void onAdClosed();

	public void onAdLoadedListener();

	public void onAdLoadingListener();

	public void onIntegrationError(String error);

	public void onCloseListener();

	public void onAdExpandedListner();

	public void onAdError(String error);

	public void onAdCached(AdConfig.AdType adType);

	public void onAdShowing();

	public void onAdClickedListener();

}
