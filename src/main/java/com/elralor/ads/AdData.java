package com.elralor.ads;

import org.json.JSONObject;

/**
 * One banner, read from the ad server's banner answer. The event URLs are kept in "params" under
 * their event numbers (13 the click redirect, 14 the load, 89 the error).
 */
final class AdData {
	private final JSONObject json;
	private final JSONObject params;
	private String[] primaryTrackers;
	private String[] secondaryTrackers;

	AdData(JSONObject json) throws Exception {
		this.json = json;
		// Without "params", every getParam returns null.
		this.params = json.has("params") ? json.getJSONObject("params") : new JSONObject();
		// null where the answer has no such array.
		primaryTrackers = DeviceUtils.getJsonStringArray("primarytrackers", json);
		secondaryTrackers = DeviceUtils.getJsonStringArray("secondarytrackers", json);
	}

	/**
	 * Locked together with removeParam, so one thread cannot take an event URL while another
	 * removes it.
	 */
	synchronized String getParam(int event) {
		return params.optString(String.valueOf(event), null);
	}

	synchronized void removeParam(int event) {
		params.remove(String.valueOf(event));
	}

	/**
	 * A banner is on unless the answer says "enabled": false.
	 */
	boolean isEnabled() {
		return json.optBoolean("enabled", true);
	}

	boolean isAutoRefresh() {
		return json.optBoolean("autorefresh");
	}

	/** How the payload is shown: 4 a URL, 1 to 3 and others markup; 0 builds the ad from its parts. */
	int getAdMode() {
		// Read from "limit", and 0 where the key is absent.
		return json.optInt("limit");
	}

	String getPayload() {
		return json.optString("payload", null);
	}

	String getAdType() {
		return json.optString("adtype");
	}

	String getLinkUrl() {
		return json.optString("link");
	}

	String getHeadline() {
		return json.optString("headline");
	}

	String getImageUrl() {
		return json.optString("image");
	}

	String getClickUrl() {
		return json.optString("clickurl");
	}

	String getDescription() {
		return json.optString("description");
	}

	String getClickType() {
		return json.optString("label");
	}

	String getPolicy() {
		return json.optString("policy");
	}

	String getImpressionUrl() {
		return json.optString("impressionurl");
	}

	String getClickTracker() {
		return json.optString("clicktracker");
	}

	String[] getPrimaryTrackers() {
		return primaryTrackers;
	}

	/**
	 * Despite its name, this replaces the array; null drops the trackers.
	 */
	void clearPrimaryTrackers(String[] trackers) {
		primaryTrackers = trackers;
	}

	String[] getSecondaryTrackers() {
		return secondaryTrackers;
	}

	void clearSecondaryTrackers(String[] trackers) {
		secondaryTrackers = trackers;
	}
}
