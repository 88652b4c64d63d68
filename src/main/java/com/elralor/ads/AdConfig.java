package com.elralor.ads;

/**
 * The host's settings for the ad library: its credentials, listeners, caching and the opt-in
 * language. Everything is static, so the last value set wins for every part of the library.
 */
public final class AdConfig {

	public enum AdType {
		push, interstitial, appwall, landing_page, video, overlay, smartwall
	}

	public enum EulaLanguage {
		ENGLISH, FRENCH, SPANISH, CHINESE, TURKISH, GERMAN, RUSSIAN, PORTUGUESE, ITALIAN, KOREAN, JAPANESE, ARABIC
	}

	/**
	 * appId and placementId stay 0, and apiKey stays null, until set. They are sent as they stand,
	 * so a null apiKey goes out as the text "null".
	 */
	private static long appId;
	private static String apiKey;
	private static long placementId;
	/**
	 * Either listener may be null. BannerAdParser and SmartWallParser check before calling.
	 */
	private static EulaListener eulaListener;
	private static AdListener adListener;
	private static boolean cachingEnabled;
	/**
	 * English unless set. setEulaLanguage(null) stores null.
	 */
	private static EulaLanguage eulaLanguage = EulaLanguage.ENGLISH;
	/** No request is sent while this is on; nothing in the host turns it on. */
	private static boolean testMode;

	private AdConfig() {
	}

	public static void setAppId(long id) {
		appId = id;
	}

	static long getAppId() {
		return appId;
	}

	public static void setApiKey(String key) {
		apiKey = key;
	}

	static String getApiKey() {
		return apiKey;
	}

	public static void setPlacementId(long id) {
		placementId = id;
	}

	static long getPlacementId() {
		return placementId;
	}

	public static void setEulaListener(EulaListener listener) {
		eulaListener = listener;
	}

	public static EulaListener getEulaListener() {
		return eulaListener;
	}

	public static void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public static AdListener getAdListener() {
		return adListener;
	}

	/**
	 * Off by default. UbService then keeps no smartwall JSON.
	 */
	public static void setCachingEnabled(boolean enabled) {
		cachingEnabled = enabled;
	}

	static boolean isCachingEnabled() {
		return cachingEnabled;
	}

	public static void setEulaLanguage(EulaLanguage language) {
		eulaLanguage = language;
	}

	public static EulaLanguage getEulaLanguage() {
		return eulaLanguage;
	}

	static boolean isTestMode() {
		return testMode;
	}
}
