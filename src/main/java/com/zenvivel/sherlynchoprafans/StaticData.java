/*
 * Holds the app's display name and three web link strings as static fields, all set to the same
 * address.
 */
package com.zenvivel.sherlynchoprafans;

public class StaticData {

	public static String name = "Demo Live";

	public static String webLinkVideos = "http://apps.example/apps";

	public static String webLinkImages = "http://apps.example/apps";

	public static String webLinkAbout = "http://apps.example/apps";

}
