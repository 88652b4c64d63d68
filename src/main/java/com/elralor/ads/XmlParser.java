/*
 * Reads one ad document from a StringReader with an XmlPullParser and keeps what it finds in
 * fields exposed through getters. The XmlParser constructor checks the root and its first child.
 * It throws VastException when that child matches the error key and InvalidVastXML when it matches
 * neither accepted key, then walks the remaining tags and hands companion sections to
 * CompanionAdParser or Creative. Creative in turn runs IconParser on the same parser and
 * AdParamsParser on text it reads. All of them share one parser instance and keep one rule: a
 * branch that handles an element leaves the parser on that element's end tag, so the enclosing
 * loop's next call steps past it. Every element name, attribute name and log text comes from the
 * decodeString of the class that uses it, and mediaUrlKey, clickTrackingKey and trackingUrlKey
 * return the same keys the parsers use inside their result maps.
 */
package com.elralor.ads;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * All parsing happens in the constructor; afterwards the object is only read through getters, and
 * fields for elements that never appeared stay null, apart from companionAds.
 */
final class XmlParser {
	/**
	 * Passed as the namespace to every require and getAttributeValue call here and in the inner
	 * classes; require does not compare the namespace when it is null.
	 */
	private static final String ns = null;

	/**
	 * Carries the text of an error element as the message, together with its code attribute
	 * converted to an int.
	 */
	public static class VastException extends IOException {

		/**
		 * The code goes through Integer.parseInt; null, empty or non-numeric text such as "x1" is
		 * swallowed and leaves errorCode at its default 0, while "303" gives 303.
		 */
		public VastException(final String msg, final String code) {
			super(msg);
			try {
				errorCode = Integer.parseInt(code);
			} catch (final NumberFormatException ne) {
			}
		}

		private int errorCode;

		/**
		 * Returns 0 both when the code could not be parsed and when it really was 0; callers
		 * cannot tell these apart.
		 */
		public int getCode() {
			return errorCode;
		}
	};

	/**
	 * Thrown when the first child after the root matches neither the error key nor the accepted ad
	 * key.
	 */
	public static class InvalidVastXML extends IOException {
		public InvalidVastXML(final String msg) {
			super(msg);
		}

	};

	/**
	 * Holds up to three kinds of entries under fixed keys: two CompanionAdParser slots chosen by
	 * an attribute value and one slot for a Creative. A later entry with the same key replaces the
	 * earlier one. Values are typed Object, so readers must cast by key.
	 */
	private HashMap<String, Object> companionAds;
	/**
	 * Replaced with a new map each time a matching element is seen, so only the last one survives;
	 * null when none was seen.
	 */
	private HashMap<String, String> nonLinearAds;

	/**
	 * One map per matching tracking element, in document order, each holding the event attribute
	 * and the URL text; trackingUrlKey returns the URL key. Null when no such element occurred.
	 */
	private List<HashMap<String, String>> trackingList;
	private String clickTracking;
	private String clickThrough;
	private String impressionId;
	private String impressionUrl;
	/**
	 * Taken from an attribute of the accepted first child before the loop; Creative.getId returns
	 * this value through the enclosing instance.
	 */
	private String adId;
	/**
	 * Attribute of the root element; null when the root lacks it.
	 */
	private String version;
	private String description;
	private String adTitle;
	private String viewableImpression;

	/**
	 * Parses the document read from the given reader.
	 */
	public XmlParser(final StringReader reader) throws VastException,
			InvalidVastXML, XmlPullParserException, Exception, Throwable {

		Logger.logInfo(decodeString(360, stringTable[31], stringTable[112]));

		// Created before any parsing, so for a constructed object getCompanionAds returns an empty
		// map rather than null when no companion section exists.
		companionAds = new HashMap<String, Object>();
		final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// Namespace awareness is requested on the factory before newPullParser, since the factory
		// applies its settings to the parsers it creates.
		factory.setNamespaceAware(true);
		final XmlPullParser parser = factory.newPullParser();
		// Switches off one parser feature named by the key before any input is read; an
		// unsupported name makes setFeature throw XmlPullParserException, which this constructor
		// passes on.
		parser.setFeature(decodeString(154, stringTable[44], stringTable[0]), false);
		parser.setInput(reader);
		// nextTag skips the prolog and whitespace to the root start tag; require then throws
		// XmlPullParserException if the tag's name differs from the expected key.
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ns,
				decodeString(278, stringTable[133], stringTable[27]));
		version = parser.getAttributeValue(ns,
				decodeString(109, stringTable[76], stringTable[40]));
		Logger.logInfo(decodeString(257, stringTable[133], stringTable[13]) + version);
		// Moves to the first child element of the root; its name decides between the error path,
		// the accepted path and InvalidVastXML.
		parser.nextTag();
		final String name2 = parser.getName();
		// For the error child, the code attribute must be read while the parser still sits on the
		// start tag, because readText moves past it; both values then end up in the thrown
		// VastException.
		if (name2.equals(decodeString(356, -stringTable[289], stringTable[52]))) {
			final String code = parser.getAttributeValue(XmlParser.ns,
					decodeString(273, stringTable[52], stringTable[35]));
			final String txt = XmlParser.readText(parser);
			XmlParser.log(decodeString(321, stringTable[215], stringTable[5])
					+ code + decodeString(314, stringTable[153], stringTable[5]) + txt);
			throw new VastException(txt, code);
		} else if (!name2.equals(decodeString(313, stringTable[43], stringTable[76]))) {
			throw new InvalidVastXML(decodeString(115, -stringTable[379], stringTable[44]));
		}

		log(decodeString(239, -stringTable[379], stringTable[28]));
		// Read before the loop below steps into this element's content, because attributes are
		// only available on the start tag.
		adId = parser.getAttributeValue(XmlParser.ns,
				decodeString(312, stringTable[21], stringTable[76]));
		// Each pass handles one start tag and skips text and other events; the loop stops at the
		// first END_TAG that next returns, which is why each branch must finish on the end tag of
		// the element it handled.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String name = parser.getName();
			// A self-closing element is reported as a start tag; nextTag moves to its matching end
			// tag so the following next call passes it instead of ending the loop there.
			if (parser.isEmptyElementTag()) {
				log(decodeString(stringTable[238], -stringTable[289], stringTable[68]) + name);
				parser.nextTag();
				continue;
			}
			// Tests the same key as the error check above; inside the accepted element that key's
			// text becomes adTitle.
			if (name.equals(decodeString(356, -stringTable[289], stringTable[52]))) {
				adTitle = XmlParser.readText(parser);
				log(decodeString(-stringTable[17], stringTable[43], stringTable[288]) + adTitle);

			} else if (name.equals(decodeString(343, stringTable[43], stringTable[5]))) {
				// The attribute is read first because readText leaves the start tag behind; after
				// that the element text becomes impressionUrl.
				impressionId = parser.getAttributeValue(XmlParser.ns,
						decodeString(109, stringTable[76], stringTable[40]));
				impressionUrl = XmlParser.readText(parser);
				log(decodeString(stringTable[192], stringTable[43], stringTable[91]) + impressionId
						+ decodeString(stringTable[44], stringTable[164], stringTable[5]) + impressionUrl);
			} else if (name.equals(decodeString(350, stringTable[43], stringTable[40]))) {
				description = XmlParser.readText(parser);
				log(decodeString(stringTable[40], stringTable[43], stringTable[288]) + description);
			} else if (name.equals(decodeString(333, 50, stringTable[68]))) {
				clickThrough = XmlParser.readText(parser);
				log(decodeString(234, 50, stringTable[35]) + clickThrough);

			} else if (name.equals(decodeString(303, stringTable[43],
					stringTable[288]))) {
				clickTracking = XmlParser.readText(parser);
				log(decodeString(-stringTable[46], stringTable[43], stringTable[44]) + clickTracking);
			} else if (name.equals(decodeString(328, stringTable[215], stringTable[35]))) {
				viewableImpression = XmlParser.readText(parser);
				// seed is 209, so seed + 2 passes 211 as the first argument for this log text.
				log(decodeString(seed + 2, stringTable[215], stringTable[110]) + viewableImpression);
			} else if (name.equals(decodeString(228, stringTable[31], stringTable[40]))) {
				// A fresh map each time: the two attribute values are stored under the keys used
				// to read them, and the element text under the element's own name key.
				nonLinearAds = new HashMap<String, String>();
				// This local impressionUrl shadows the field of the same name; the field keeps
				// whatever the earlier branch stored.
				final String impressionUrl = parser.getAttributeValue(
						XmlParser.ns, decodeString(294, stringTable[68], stringTable[52]));
				final String trackingEvent = parser.getAttributeValue(
						XmlParser.ns, decodeString(102, stringTable[49], stringTable[5]));
				final String clickthrough = XmlParser.readText(parser);
				nonLinearAds.put(decodeString(294, stringTable[68], stringTable[52]), impressionUrl);
				nonLinearAds.put(decodeString(102, stringTable[49], stringTable[5]),
						trackingEvent);
				nonLinearAds.put(decodeString(228, stringTable[31], stringTable[40]), clickthrough);
				log(decodeString(281, stringTable[68], stringTable[40])
						+ impressionUrl
						+ decodeString(222, stringTable[164], stringTable[40])
						+ trackingEvent
						+ decodeString(stringTable[164] + 1, stringTable[164], stringTable[45])
						+ clickthrough);
			} else if (name.equals(decodeString(130, -stringTable[379], stringTable[288]))) {
				// Created lazily on the first tracking element, so getTrackingList stays null for
				// documents without one.
				if (trackingList == null) {
					trackingList = new ArrayList<HashMap<String, String>>();
				}
				final HashMap<String, String> map = new HashMap<String, String>();
				// Read with the same attribute key that supplied adId above.
				final String event = parser.getAttributeValue(XmlParser.ns,
						decodeString(312, stringTable[21], stringTable[76]));
				final String url = XmlParser.readText(parser);
				// The event goes under its attribute key and the URL under the element name key,
				// the one trackingUrlKey returns; two such elements yield a list of two maps in
				// document order.
				map.put(decodeString(312, stringTable[21], stringTable[76]), event);
				map.put(decodeString(130, -stringTable[379], stringTable[288]), url);
				trackingList.add(map);
				log(decodeString(-stringTable[130], -stringTable[379], stringTable[21]) + event
						+ decodeString(148, stringTable[164], stringTable[40]) + url);

			} else if (name.equals(decodeString(287, -stringTable[77], stringTable[5]))) {
				// required may be null; both string tests below guard against that before calling
				// equals.
				final String required = parser.getAttributeValue(XmlParser.ns,
						decodeString(270, stringTable[43], stringTable[27]));
				log(decodeString(298, stringTable[219], stringTable[35]) + required);
				if (companionAds == null) {
					companionAds = new HashMap<String, Object>();
				}
				// First accepted value: CompanionAdParser consumes the section and its result is
				// stored with that same value as the key; nextTag then moves on from the tag where
				// CompanionAdParser stopped.
				if ((required != null)
						&& required.equals(decodeString(seed | 0x2a,
								-stringTable[149], stringTable[40]))) {
					companionAds
							.put(decodeString(seed | 0x2a, -stringTable[149], stringTable[40]),
									new CompanionAdParser(parser));
					parser.nextTag();
				} else if ((required != null)
						&& required.equals(decodeString(139,
								stringTable[49], stringTable[288]))) {
					companionAds.put(decodeString(139, stringTable[49],
							stringTable[288]), new CompanionAdParser(parser));
					parser.nextTag();
				} else {
					// With no value or any other value, the parser moves to the section's first
					// child tag; only when that tag matches the key is it parsed as a Creative,
					// which as an inner class is bound to this XmlParser and so reports this adId.
					parser.nextTag();
					final String name3 = parser.getName();
					if ((name3 != null)
							&& name3.equals(decodeString(stringTable[76], stringTable[97], stringTable[35]))) {
						companionAds.put(decodeString(stringTable[219], stringTable[76],
								stringTable[52]), new Creative(parser));
						parser.nextTag();
					}
				}
			}
		}

	}

	/**
	 * Reads the text of the current element and moves the parser to its end
	 * tag.
	 */
	private static String readText(final XmlPullParser parser)
			throws XmlPullParserException, IOException {

		// Holds the parser's monitor during the read, so threads that also synchronize on the same
		// parser cannot move it in between.
		synchronized (parser) {
			// nextText returns the element's text, an empty string when the element has none, and
			// throws XmlPullParserException when the element contains child elements.
			String text = parser.nextText();
			// nextText normally already ends on the END_TAG; this only moves on if it did not, so
			// callers can count on ending at an end tag.
			if(parser.getEventType()!=XmlPullParser.END_TAG)parser.nextTag();
			return text;
		}
	}

	/**
	 * Non-static inner class built on a parser positioned at the start tag it requires; it reads
	 * skip data from that tag, then loops over the children until the first end tag, filling the
	 * fields below.
	 */
	public class Creative {

		/**
		 * Byte deltas walked by Creative's own decodeString; this table and seed shadow the outer
		 * ones of the same names, so unqualified uses inside Creative refer to these.
		 */
		private static final byte[] stringTable = { 2, 94, -128, -120, -29, -5, 9, 4, -17, -12, 11, -1, 2, 12,
				-77, 4, -5, 44, -39, -11, 2, 17, -19, 15, 43, 26, 12, -67, -12, 11, -1, 2, 41, 26, -47, 13, 4, -19,
				11, -13, 17, 69, -46, -19, -12, 8, 43, 26, -19, 5, -1, -10, 79, -67, -9, 3, 6, -8, 75, -84, 12, -10,
				3, -6, 14, -1, 72, -85, 3, 6, 50, 26, -17, 17, -9, -6, -15, 7, 35, -44, 17, -12, 8, -18, 8, -3, 7,
				12, -72, 3, -4, 2, -1, -12, 58, 26, -40, -3, -4, -5, 89, -84, 19, -6, 71, -73, -5, 78, -77, 8, 1,
				-5, 8, 39, 26, -24, 1, -5, 8, 65, -73, 5, 42, 26, -49, 3, 17, -19, 11, -6, 1, 52, 26, 12, -83, 16,
				2, -11, 11, -1, -10, 7, 43, 26, 12, -77, 12, -23, 54, -39, -11, 2, 17, -19, 15, 43, 26, -17, -17,
				-1, 10, -5, 7, 71, -73, 6, -12, 1, 78, -70, 5, -8, -3, 7, 1, 42, 26, -35, 20, -17, -17, 17, -12, 8,
				-15, 15, -13, -1, -40, -3, -4, -5, 89, -84, 19, -6, 71, -73, -5, 78, -67, -15, 13, 4, -19, 11, -13,
				17, 43, 26, 12, -65, -18, 3, 11, 2, -17, 84, -82, 17, -19, 11, -6, 53, 26, -1, -7, 3, -13, 17, -13,
				-7, -19, 5, -1, -10, 79, -35, -50, 2, -1, 5, 2, 77, -67, -9, 3, 6, -8, 75, -84, 2, 17, -2, -8, 2,
				-5, 7, 71, -41, 5, 10, 26, 12, -84, -5, 9, 11, 43, 26, 12, -23, 54, -39, -11, 2, 17, -19, 15, 4, -5,
				44, -39, -11, 2, 17, -19, 15, -19, 5, -1, -10, 44, -41, 3, 6, -8, -8, -40, -3, -4, -5, 89, -84, 19,
				-6, 71, -73, -5, 78, -84, 2, 17, -2, -8, 2, -5, 7, 45, 26, -30, 17, -2, -8, 2, -5, 7, 12, -65, -15,
				7, 35, -44, 17, -12, 8, -10, -8, 5, 7, 49, 26, 12, -51, -24, 2, -7, 80, -79, 9, 0, -13, 14, -15, 58,
				26, -35, 20, -17, -17, 17, -12, 8, -15, 15, -13, -1, 57, 26, 12, -87, 14, 5, -16, 12, 46, 26, -30,
				17, -2, -8, 2, -5, 7, 34, -49, 17, -9, -6, 1, 12, -53, 3, 9, 15, 26, -17, -17, -1, 10, -5, 7, 71,
				-35, -47, 13, 4, -19, 11, -13, 17, 69, -68, 3, -19, 19, -5, 9, 11, -30, 17, -2, -8, 2, -5, 7, 71,
				-69, -17, 17, -9, -6, 58, 26, 3, -4, 2, -1, -12, -50, 2, -1, 5, 2, 42, -41, 3, 6, -8, 14, 5, -16, 12,
				-24, 1, -5, 8, 27, -35, -3, 7, 11, 1, 39, -41, 11, -12, 11, -1, 1, -41, 3, 6, -8, 23, -30, 17, -2,
				-8, 2, -5, 7, 12, -85, 3, 6, 50, 26, -24, 1, -5, 8, 27, -35, -3, 7, -14, 5, 12, -8, -5, -6, 19, -8,
				-5, 45, -50, 3, 11, 2, -17, 34, -15, -19, 11, -6, -26, -12, 1, -5, 16, 2, -11, 11, -1, -10, 7, -49,
				3, 17, -19, 11, -6, 1, -19, 5, -1, -10, 79, -67, -9, 3, 6, -8, 75, -84, 2, 17, -2, -8, 2, -5, 7, 71,
				-41, 5, 10, 26, -35, 17, -24, 2, -7, 15, -1, -10, 7, 43, 26, 12, -88, 11, 1, 39, -41, 11, -12, 11,
				-1, 1, 42, 26, 8, 2, -7, 1, 9, 0, -13, 14, -15, -5, -5, 10, 5, -1, 69, -84, 2, 17, -2, -8, 2, -5, 7,
				71, -69, -17, 17, -9, -6, 70, -41, 3, 6, -8, 23, -20, -10, 3, -6, 14, -1, 12, -68, -1, -7, 3, -13,
				17, -13, -7, 63, 26, -7, -11, 2, 17, -19, 15, 12, -66, -7, -11, 2, 17, -19, 15, 43, 26 };

		/**
		 * Feeds decodeString arguments through bit operations such as seed | 0x10c.
		 */
		private static int seed = 226;

		public Creative(final XmlPullParser parser)
				throws XmlPullParserException, Exception, Throwable {

			log(decodeString(stringTable[10], 392, -stringTable[96]));

			// Throws XmlPullParserException unless the current event is a start tag with the
			// expected name, so callers must hand over the parser on exactly that tag.
			parser.require(XmlPullParser.START_TAG, XmlParser.ns,
					decodeString(stringTable[25], stringTable[350], stringTable[17]));
			final String skipOffset = parser
					.getAttributeValue(XmlParser.ns,
							decodeString(stringTable[474] - 1, 578, stringTable[49]));
			// Null or empty means not skipable and leaves skipOffSet null; any other text, even
			// "0" or a single space, marks the creative skipable and is kept as raw text.
			if ((skipOffset == null) || skipOffset.isEmpty()) {
				adLinearSkipable = false;
				log(decodeString(stringTable[178], 554, stringTable[148] + 1) + adLinearSkipable);
			} else {
				adLinearSkipable = true;
				this.skipOffSet = skipOffset;
				log(decodeString(stringTable[178], 554, stringTable[148] + 1) + adLinearSkipable
						+ decodeString(stringTable[21], 338, stringTable[243] - 1)
						+ this.skipOffSet);

			}
			// Ends at the first END_TAG returned by next; the nested loops below each consume one
			// section up to its own end tag so this loop keeps going.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				final String name = parser.getName();
				// Every child name is logged before any test, including names no branch handles.
				log(decodeString(stringTable[21], -stringTable[320], stringTable[223]) + name);
				if (parser.isEmptyElementTag()) {
					log(decodeString(stringTable[6], 184, -stringTable[343]) + name);
					parser.nextTag();
					continue;
				}
				if (name.equals(decodeString(stringTable[457], 512, -stringTable[34]))) {

					// Any failure in IconParser, including a bad width or height, is only logged.
					// iconParser then stays null, the rest of the icon is passed up to its end tag,
					// and the rest of the creative still parses.
					final int depth = parser.getDepth();
					// On success IconParser has stepped to its first child with nextTag and
					// returns on that child's end tag.
					try {
						iconParser = new IconParser(parser);
					} catch (final Exception e) {
						Logger.logError(decodeString(stringTable[10], 153, -stringTable[96]) + e.getMessage());
						// An end tag reports the depth of the element it closes, so with the
						// container at depth 4 the skip stops at the first end tag at depth 5 or
						// less, the failed child's end or otherwise the container's own.
						while (parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() > depth + 1) {
							parser.next();
						}
					}
					// After success or skipping, nextTag moves to the next tag; with a single
					// child that is the container's end tag, which the loop's next call then
					// passes.
					parser.nextTag();
				}

				else if (name.equals(decodeString(-stringTable[115], 523, stringTable[131]))) {
					// Kept as the raw text; no time format is parsed here.
					duration = XmlParser.readText(parser);
					log(decodeString(stringTable[474] - 1, -stringTable[3], stringTable[131]) + duration);

				} else if (name.equals(decodeString(-stringTable[83], 373, 36))) {
					log(decodeString(stringTable[160], stringTable[160] | 0x241, stringTable[23]));
					// Walks this section's children until its end tag; matching children add their
					// URL to a set keyed by their event attribute.
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						final String name2 = parser.getName();

						if (parser.isEmptyElementTag()) {
							log(decodeString(stringTable[6], 294, -stringTable[343]) + name2);
							parser.nextTag();
							continue;
						}
						if (name2.equals(decodeString(-stringTable[115], -stringTable[115] | 0x124,
								(-stringTable[115] | 0x124) & 0xe7))) {
							// Created lazily, so getTrackingEventMap returns null when the section
							// has no matching child.
							if (trackingEventMap == null) {
								trackingEventMap = new HashMap<String, Set<String>>();
							}
							final String event = parser
									.getAttributeValue(
											XmlParser.ns,
											decodeString(stringTable[457], -stringTable[412],
													stringTable[102]));
							final String url = XmlParser.readText(parser);
							log(decodeString(stringTable[135], stringTable[135] | 0x18f, stringTable[78] + 1)
									+ event + decodeString(stringTable[25] - 1, 478, 76) + url);
							// For example e1→u1, e1→u2, e1→u1 gives {e1=[u1, u2]}; a repeated URL
							// collapses, and a missing event attribute collects under HashMap's
							// null key.
							if (trackingEventMap.containsKey(event)) {
								trackingEventMap.get(event).add(url);
							} else {
								final Set<String> set = new HashSet<String>();
								set.add(url);
								trackingEventMap.put(event, set);
							}
						}
					}

				} else if (name.equals(decodeString(stringTable[178], 173, stringTable[148] + 1))) {

					// parseBoolean returns true only for "true" in any letter case; a missing
					// attribute gives false, and the flag tells AdParamsParser whether to rewrite
					// the text before parsing it as JSON.
					final boolean isEncoded = Boolean.parseBoolean(parser
							.getAttributeValue(XmlParser.ns, decodeString(stringTable[474] - 1, 457,
									stringTable[350])));
					final String params = XmlParser.readText(parser);
					// AdParamsParser parses at once, so text that is not a JSON object makes
					// JSONException propagate out of this constructor and the outer one.
					adParams = new AdParamsParser(params, isEncoded);
					log(decodeString(-stringTable[83], 352, stringTable[148] + 1) + params
							+ decodeString(-stringTable[83], 565, stringTable[243] - 1)
							+ isEncoded);
				} else if (name.equals(decodeString(stringTable[178] + 1, 284, stringTable[384]))) {

					// Walks this section's children until its end tag, collecting one
					// click-through URL and two lists of tracking maps.
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						final String name2 = parser.getName();

						if (parser.isEmptyElementTag()) {
							log(decodeString(stringTable[6], 184, -stringTable[343]) + name2);
							parser.nextTag();
							continue;
						}
						if (name2
								.equals(decodeString(stringTable[178], 608, stringTable[223]))) {
							// A later matching element overwrites the earlier click-through URL.
							videoClickThrough = XmlParser.readText(parser);
							log(decodeString(stringTable[77], stringTable[17], stringTable[384])
									+ videoClickThrough);
						} else if (name2.equals(decodeString(stringTable[102], 466,
								stringTable[223]))) {
							// Event goes under the attribute key and the URL under the element
							// name key, which clickTrackingKey returns; the list keeps document
							// order.
							final HashMap<String, String> map = new HashMap<String, String>();
							final String event = parser
									.getAttributeValue(XmlParser.ns, decodeString(
											-stringTable[320], 493, stringTable[23]));
							final String url = XmlParser.readText(parser);
							map.put(decodeString(
									-stringTable[320], 493, stringTable[23]), event);
							map.put(decodeString(
									stringTable[102], 466, stringTable[223]), url);
							if (videoClickTracking == null) {
								videoClickTracking = new ArrayList<HashMap<String, String>>();
							}
							videoClickTracking.add(map);
							log(decodeString(stringTable[77], 530, stringTable[384]) + event
									+ decodeString(stringTable[25] - 1, 478, 76) + url);
						} else if (name2.equals(decodeString(stringTable[178] + 1, 435,
								stringTable[223]))) {
							// Same layout as the click tracking maps, but stored in its own list
							// under its own URL key.
							final HashMap<String, String> map = new HashMap<String, String>();
							final String event = parser
									.getAttributeValue(XmlParser.ns, decodeString(
											-stringTable[320], 493, stringTable[23]));
							final String url = XmlParser.readText(parser);
							map.put(decodeString(
									-stringTable[320], 493, stringTable[23]), event);
							map.put(decodeString(
									stringTable[178] + 1, 435, stringTable[223]), url);
							if (videoCustomClickTracking == null) {
								videoCustomClickTracking = new ArrayList<HashMap<String, String>>();
							}
							videoCustomClickTracking.add(map);
							log(decodeString(stringTable[350], stringTable[350] | 0xe4, stringTable[384])
									+ event + decodeString(stringTable[25] - 1, 478, 76) + url);
						}
					}

				} else if (name.equals(decodeString(stringTable[474] - 1, 484, stringTable[24]))) {
					// Walks the media file section; each matching child becomes one map in
					// mediaFiles.
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						final String name2 = parser.getName();
						// Declared final without a value, so each pass that reaches a matching
						// child assigns it exactly once.
						final HashMap<String, Object> media;

						if (parser.isEmptyElementTag()) {
							log(decodeString(stringTable[13], stringTable[13] | 0x50, -stringTable[343])
									+ name2);
							parser.nextTag();
							continue;
						}
						if (name2.equals(decodeString(stringTable[474], 449, stringTable[24]))) {

							final String mimetype = parser.getAttributeValue(
									XmlParser.ns, decodeString(-stringTable[320], 493, stringTable[23]));
							final String delivery = parser.getAttributeValue(
									XmlParser.ns, decodeString(-stringTable[115],
											-stringTable[115] | 0xc5, stringTable[178]));
							// value under which this media file is stored in mediaFiles
							final String fileKey = parser.getAttributeValue(
									XmlParser.ns, decodeString(stringTable[457] + 1,
											(stringTable[457] + 1) | 0x180, stringTable[7]));
							// parseIntOrZero turns a missing or malformed number into 0, so a
							// media file without a height is still stored, with 0.
							final int h = XmlParser.parseIntOrZero(parser.getAttributeValue(
									XmlParser.ns, decodeString(stringTable[25] - 1, 630, 22)));
							final int w = XmlParser.parseIntOrZero(parser.getAttributeValue(
									XmlParser.ns, decodeString(stringTable[457], 445, stringTable[110])));
							final int bitr = XmlParser.parseIntOrZero(parser.getAttributeValue(
									XmlParser.ns, decodeString(stringTable[25], 430, stringTable[135])));
							// Both flags are false unless the attribute reads "true" in any letter
							// case.
							final boolean scalable = Boolean.parseBoolean(parser
									.getAttributeValue(XmlParser.ns, decodeString(
											-stringTable[115], 516, stringTable[49])));
							final boolean maintainaspect = Boolean
									.parseBoolean(parser.getAttributeValue(
											XmlParser.ns, decodeString(stringTable[35], seed | 0x10c,
													stringTable[10])));
							final String apiFramework = parser.getAttributeValue(
									XmlParser.ns, decodeString(stringTable[178], stringTable[66],
											stringTable[474]));
							final String type = parser.getAttributeValue(
									XmlParser.ns, decodeString(stringTable[457], stringTable[49],
											stringTable[49] | 0x10));
							final int minBitrate = XmlParser.parseIntOrZero(parser
									.getAttributeValue(XmlParser.ns, decodeString(
											stringTable[474] - 1, 266, stringTable[10])));
							final int maxBitrate = XmlParser.parseIntOrZero(parser
									.getAttributeValue(XmlParser.ns,
											decodeString(stringTable[474] - 1, 275,
													stringTable[10])));
							// All attributes are read before this call because readText leaves the
							// start tag; the element text becomes the entry's value.
							final String value = XmlParser.readText(parser);
							log(decodeString(stringTable[474] - 1, 111, stringTable[24])
									+ mimetype
									+ decodeString(stringTable[178], 619, stringTable[243] - 1)
									+ delivery
									+ decodeString(-stringTable[115], 259, stringTable[243] - 1)
									+ fileKey
									+ decodeString(stringTable[178] + 1, 636, 76)
									+ h
									+ decodeString(stringTable[474], 365, 76)
									+ w
									+ decodeString(stringTable[474] - 1, -stringTable[134], stringTable[243] - 1)
									+ bitr
									+ decodeString(stringTable[178], 129, stringTable[243] - 1)
									+ scalable
									+ decodeString(stringTable[135], 206, 76)
									+ maintainaspect
									+ decodeString(stringTable[135], 323, stringTable[243] - 1)
									+ apiFramework
									+ decodeString(stringTable[474], stringTable[474] - 1, stringTable[243] - 1)
									+ type
									+ decodeString(-stringTable[83], 140, stringTable[243] - 1)
									+ minBitrate
									+ decodeString(-stringTable[83], stringTable[6], stringTable[243] - 1)
									+ maxBitrate
									+ decodeString(stringTable[25] - 1, 386, stringTable[243] - 1)
									+ value);

							// Every attribute is stored even when null; numbers go in as boxed
							// Integers and flags as Booleans, so readers must cast by key; the
							// text is stored under the key mediaUrlKey returns.
							media = new HashMap<String, Object>();
							media.put(decodeString(-stringTable[320], 493, stringTable[23]), mimetype);
							media.put(decodeString(-stringTable[115], -stringTable[115] | 0xc5,
									stringTable[178]), delivery);
							media.put(decodeString(stringTable[457] + 1, (stringTable[457] + 1) | 0x180,
									stringTable[7]), fileKey);
							media.put(decodeString(stringTable[25] - 1, 630, 22), h);
							media.put(decodeString(stringTable[457], 445, stringTable[110]), w);
							media.put(decodeString(stringTable[25], 430, stringTable[135]), bitr);
							media.put(decodeString(-stringTable[115], 516, stringTable[49]), scalable);
							media.put(decodeString(stringTable[35], seed | 0x10c, stringTable[10]),
									maintainaspect);
							media.put(decodeString(stringTable[178], stringTable[66], stringTable[474]),
									apiFramework);
							media.put(decodeString(stringTable[457], stringTable[49],
									stringTable[49] | 0x10), type);
							media.put(decodeString(stringTable[474] - 1, 266, stringTable[10]),
									minBitrate);
							media.put(decodeString(stringTable[474] - 1, 275, stringTable[10]),
									maxBitrate);
							media.put(decodeString(stringTable[474], 449, stringTable[24]), value);

							if (mediaFiles == null) {
								mediaFiles = new HashMap<String, HashMap<String, Object>>();
							}
							// A null fileKey stores the entry under HashMap's null key, and a
							// repeated fileKey replaces the earlier media file.
							mediaFiles.put(fileKey, media);
						}
					}
				}
			}
		}

		/**
		 * Raw text of the duration element; null when absent.
		 */
		private String duration;
		private List<HashMap<String, String>> videoClickTracking;
		private List<HashMap<String, String>> videoCustomClickTracking;
		private String videoClickThrough;
		private AdParamsParser adParams;
		/**
		 * Keyed by the fileKey attribute; null when no media file was found.
		 */
		private HashMap<String, HashMap<String, Object>> mediaFiles;

		/**
		 * Maps each event attribute to the set of its URLs, without order within a set.
		 */
		private HashMap<String, Set<String>> trackingEventMap;
		/**
		 * Raw attribute text, set only when adLinearSkipable is true.
		 */
		private String skipOffSet;
		private IconParser iconParser;
		private boolean adLinearSkipable;

		public boolean isAdLinearSkipable() {
			return adLinearSkipable;
		}

		public String getSkipOffSet() {
			return skipOffSet;
		}

		/**
		 * Returns the enclosing XmlParser's adId, which was read before this Creative was built.
		 */
		public String getId() {
			return adId;
		}

		/**
		 * Null when no icon element was seen or IconParser threw.
		 */
		public IconParser getIconParser() {
			return iconParser;
		}

		public String getDuration() {
			return duration;
		}

		/**
		 * Returns the live map, not a copy; null when no tracking element was seen.
		 */
		public HashMap<String, Set<String>> getTrackingEventMap() {
			return trackingEventMap;
		}

		public AdParamsParser getAdParams() {
			return adParams;
		}

		public String getVideoClickThrough() {
			return videoClickThrough;
		}

		public List<HashMap<String, String>> getVideoClickTracking() {
			return videoClickTracking;
		}

		public List<HashMap<String, String>> getVideoCustomClickTracking() {
			return videoCustomClickTracking;
		}

		public HashMap<String, HashMap<String, Object>> getMediaFiles() {
			return mediaFiles;
		}

		/** The key under which a media file's map keeps its URL. */
		static String mediaUrlKey() {
			// Same arguments as the media map's URL entry, so it returns an equal, interned
			// string.
			return decodeString(stringTable[474], 449, stringTable[24]);
		}

		/** The key under which a video click tracking map keeps its URL. */
		static String clickTrackingKey() {
			// Same arguments as the click tracking maps' URL entry, so lookups with it find that
			// URL.
			return decodeString(stringTable[102], 466, stringTable[223]);
		}

		/**
		 * Builds a string one byte at a time: the length is 32 - lengthOffset, the first byte is
		 * 120 - valueOffset, and each later byte subtracts the next table entry, read from index
		 * start + 4 upward. For example lengthOffset 27 yields five bytes and reads four entries.
		 * Arguments must keep the reads inside the table or an ArrayIndexOutOfBoundsException
		 * follows.
		 */
		private static String decodeString(int lengthOffset, int start, int valueOffset) {
			int length = 32 - lengthOffset;
			byte[] table = stringTable;
			int value = 120 - valueOffset;
			int first = start + 4;
			byte[] out = new byte[length];
			int last = length - 1;
			int pos;
			int index;
			if (table == null) {
				pos = 0;
				index = first;
				index++;
				value = last + -first;
			} else {
				pos = 0;
				index = first;
			}

			while (true) {
				out[pos] = (byte) value;
				if (pos == last) {
					// new String(out, 0) maps each byte to a char in 0..255, and intern returns
					// one shared instance per content; callers still compare with equals.
					return (new String(out, 0)).intern();
				}

				pos++;
				byte delta = table[index];
				index++;
				value += -delta;
			}
		}

	}

	/**
	 * Inner class built on a parser positioned on a companion section's start tag; it requires a
	 * named first child, reads its size and resources, and stops at that child's end tag.
	 */
	public class CompanionAdParser {
		private static final byte[] stringTable = { 70, -78, -36, -59, 46, 0, 5, -13, 15, -3, 8, 1, -41, 43, -1,
				-4, 10, -21, 22, 12, -1, 8, -12, 3, -44, -24, 39, 7, -8, -3, 3, -67, 37, 46, 0, 5, -13, 15, -3, 8,
				1, -76, 86, 0, -15, 4, 10, 0, 7, -5, -69, 71, 19, -15, 11, 8, -68, 19, -15, 11, 8, -10, 74, -1, 6,
				0, 3, 14, -56, -24, 42, 5, 6, 7, -87, 86, -17, 8, -69, 75, 7, -76, 69, 17, -11, -2, 21, -9, 15, -15,
				-41, -24, 46, 0, 5, -13, 15, -3, 8, 1, -41, 43, -1, -4, 10, -21, 32, -15, 4, 10, 0, 7, -5, 46, 0, 5,
				-13, 15, -3, 8, 1, 17, -11, -2, 21, -9, 15, -15, -15, 39, -7, -9, 46, 0, 5, -13, 15, -3, 8, 1, -76,
				54, 32, -15, 4, 10, 0, 7, -5, -69, 71, 19, -15, 11, 8, -56, -24, 20, -3, 18, -10, -44, -24, 46, -5,
				1, -74, 55, 31, -4, -48, -24, 31, 14, -15, 14, -6, -67, 87, -1, -4, -48, -24, 32, -15, 4, 10, 0, 7,
				-5, 46, 0, 5, -13, 15, -3, 8, 1, -41, 43, -1, -4, 10, -21, 32, -15, 4, 10, 0, 7, -5, -43, -24, 42,
				5, 6, 7, -87, 86, -17, 8, -69, 75, 7, -76, 37, 46, 0, 5, -13, 15, -3, 8, 1, -76, 86, 0, -15, 4, 10,
				0, 7, -5, -43, -24, 32, -15, 4, 10, 0, 7, -5, -32, 51, -15, 11, 8, 1, -1, 46, -15, 14, -6, -17, 21,
				16, -2, 8, -1, -13, 4, -1, 6, 0, 3, 14, 45, 10, -30, 19, 21, -2, -56, -24, 14, -5, 1, 8, 21, 16, -2,
				8, -1, -13, 4, 46, 0, 5, -13, 15, -3, 8, 1, -41, 43, -1, -4, 10, -21, 22, 12, -1, 8, -12, 3, 45, 10,
				-30, 19, 21, -2, -12, -3, 18, -10, -10, 53, 35, -17, 21, -9, -4, -65, 87, -1, -4, -48, -24, -10, 87,
				-1, -4, -48, -24, 35, -17, 21, -9, -4, -15, 21, 16, -2, 8, -1, -13, 4, 17, -11, -2, 21, -9, 15, -15,
				-15, 39, -7, -9, -41, -24, 46, 0, 5, -13, 15, -3, 8, 1, -43, 37, 17, -13, 19, 3, -8, 7, -5, -69, 69,
				14, 0, 5, -13, 15, -3, 8, 1, -76, 67, 5 };
		/**
		 * Feeds decodeString arguments through bit operations such as seed | 0x120.
		 */
		private static int seed = 78;

		public CompanionAdParser(final XmlPullParser parser)
				throws XmlPullParserException, IOException {
			log(decodeString(stringTable[27], 377, -stringTable[7]));
			// Moves from the section's start tag to its first child, which require then checks
			// against the expected key.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, XmlParser.ns,
					decodeString(stringTable[326] - 1, seed | 0x120, stringTable[86]));
			// Ends at the required child's end tag, leaving the parser there for the caller's
			// nextTag.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				final String name = parser.getName();

				if (parser.isEmptyElementTag()) {
					log(decodeString(stringTable[253] - 1, seed & 0x1f3, stringTable[16]) + name);
					parser.nextTag();
					continue;
				}

				if (name.equals(decodeString(stringTable[326] - 1, 109,
						-stringTable[25]))) {

					// "300" gives 300, while a missing value, " 300" or "abc" gives 0, so a
					// companion without size data still parses.
					width = XmlParser.parseIntOrZero(parser.getAttributeValue(
							XmlParser.ns, decodeString(stringTable[5], stringTable[5] | 0x13d,
									(stringTable[5] | 0x13d) & 0x5e)));
					height = XmlParser.parseIntOrZero(parser.getAttributeValue(
							XmlParser.ns, decodeString(stringTable[8], 267, 27)));
					log(decodeString(stringTable[106], 153, 26) + width
							+ decodeString(stringTable[79], 57, stringTable[18] + 1)
							+ height);
					// Walks this element's children until its end tag, keeping the last value seen
					// for each single-valued field.
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						final String name2 = parser.getName();

						if (parser.isEmptyElementTag()) {
							log(decodeString(stringTable[253] - 1, seed & 0x1f3, stringTable[16]) + name2);
							parser.nextTag();
							continue;
						}
						if (name2.equals(decodeString(stringTable[4] + 1, 280,
								stringTable[86]))) {
							htmlUrl = XmlParser.readText(parser);
							log(decodeString(stringTable[4] + 1, 159, 23)
									+ htmlUrl);

						} else if (name2.equals(decodeString(stringTable[4], stringTable[4] | 0xd0,
								stringTable[52]))) {
							iframeUrl = XmlParser.readText(parser);
							log(decodeString(stringTable[4], 168, stringTable[86])
									+ iframeUrl);

						} else if (name2.equals(decodeString(-stringTable[2], 340,
								stringTable[52]))) {
							// the attribute has to be read while the parser is still on the start tag
							creativeType = parser
									.getAttributeValue(XmlParser.ns, decodeString(stringTable[157],
											stringTable[157] | 0x61, stringTable[86]));
							staticUrl = XmlParser.readText(parser);
							log(decodeString(stringTable[157], 353, stringTable[52])
									+ creativeType + decodeString(stringTable[79], 321, stringTable[52])
									+ staticUrl);
						} else if (name2.equals(decodeString(stringTable[141], stringTable[141] | 0x101,
								26))) {
							altText = XmlParser.readText(parser);
							log(decodeString(stringTable[141], 272, -stringTable[25])
									+ altText);

						} else if (name2.equals(decodeString(stringTable[326] - 1, 291, stringTable[19]))) {
							companionClickThrough = XmlParser.readText(parser);
							log(decodeString(stringTable[326] - 1, stringTable[5], stringTable[16])
									+ companionClickThrough);

						} else if (name2.equals(decodeString(stringTable[326] - 1, stringTable[178] + 1,
								stringTable[54]))) {
							// Collected in a HashSet, so repeated URLs collapse and document order
							// is not kept.
							final String click = XmlParser.readText(parser);
							if (companionClickTracking == null) {
								companionClickTracking = new HashSet<String>();
							}
							companionClickTracking.add(click);
							log(decodeString(stringTable[326] - 1, 186, -stringTable[87])
									+ click);
						} else if (name2.equals(decodeString(stringTable[327], 241, stringTable[52]))) {
							log(decodeString(stringTable[4], stringTable[18], stringTable[11]));
							// Walks the tracking section until its end tag; each matching child
							// contributes only its URL.
							while (parser.next() != XmlPullParser.END_TAG) {
								if (parser.getEventType() != XmlPullParser.START_TAG) {
									continue;
								}
								final String name3 = parser.getName();

								if (parser.isEmptyElementTag()) {
									log(decodeString(stringTable[253] - 1, 209, stringTable[5]) + name3);
									parser.nextTag();
									continue;
								}
								if (name3.equals(decodeString(
										stringTable[327], stringTable[327] | 0x90, 25))) {
									if (trackingEvents == null) {
										trackingEvents = new HashSet<String>();
									}
									// The event attribute is only logged, so URLs of different
									// events mix in one set and a URL listed for two events
									// appears once.
									final String events = parser
											.getAttributeValue(XmlParser.ns,
													decodeString(stringTable[159], stringTable[326],
															28));
									final String url = XmlParser
											.readText(parser);
									log(decodeString(stringTable[326] - 1, 128, stringTable[27])
											+ events
											+ decodeString(stringTable[79], seed | 0x100, 26)
											+ url);
									trackingEvents.add(url);
								}
							}
						}
					}
				}

			}

		}

		/**
		 * Stays 0 when the size attribute is missing or malformed.
		 */
		private int width;
		private int height;
		private String staticUrl;
		private String creativeType;
		/**
		 * Null until the first click tracking element; getCompanionClickTracking returns it as is.
		 */
		private Set<String> companionClickTracking;
		private String htmlUrl;
		private String iframeUrl;
		private String altText;
		private String companionClickThrough;
		/**
		 * Null when the tracking section was absent or empty.
		 */
		private Set<String> trackingEvents;

		public String getStaticUrl() {
			return staticUrl;
		}

		public String getCreativeType() {
			return creativeType;
		}

		public String getHtmlUrl() {
			return htmlUrl;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public String getAltText() {
			return altText;
		}

		public String getCompanionClickThrough() {
			return companionClickThrough;
		}

		public Set<String> getTrackingEvents() {
			return trackingEvents;
		}

		public Set<String> getCompanionClickTracking() {
			return companionClickTracking;
		}

		public String getIframeUrl() {
			return iframeUrl;
		}

		/**
		 * Takes its arguments in a different order from Creative's version: the first byte is 119
		 * - valueOffset, the length is 33 - lengthOffset, and each later byte adds the next table
		 * entry from index start + 4 and then subtracts 2.
		 */
		private static String decodeString(int valueOffset, int start, int lengthOffset) {
			int index = start + 4;
			int length = 33 - lengthOffset;
			byte[] table = stringTable;
			int value = 119 - valueOffset;
			byte[] out = new byte[length];
			int last = length - 1;
			int pos;
			if (table == null) {
				pos = 0;
				value = index + value - 2;
				index++;
			} else {
				pos = 0;
			}

			while (true) {
				out[pos] = (byte) value;
				if (pos == last) {
					return (new String(out, 0)).intern();
				}

				pos++;
				value = table[index] + value - 2;
				index++;
			}
		}
	}

	/**
	 * Inner class built while the parser is on the icon container's start tag; it steps to the
	 * first child, reads its attributes, then loops over that child's resources and tracking.
	 */
	public class IconParser {

		private static final byte[] stringTable = { 94, -39, 59, 50, -26, -12, 1, 24, -19, 4, -18, 35, -30, 17,
				-2, -8, 2, -5, 7, 12, -65, -15, 7, 35, -44, 17, -12, 8, -18, 8, -3, 7, 49, -15, 7, 35, -44, 17, -12,
				8, -18, 8, -3, 7, 12, -72, 3, -4, 2, -1, -12, 58, 26, -40, -3, -4, -5, 89, -84, 19, -6, 71, -73, -5,
				78, -73, 6, -12, 1, 11, -9, 3, 6, -8, 49, 26, -26, -12, 1, 24, -19, 4, -18, 35, -30, 17, -2, -8, 2,
				-5, 7, 45, 26, -15, 13, 4, -19, 11, -13, 17, 17, -37, 9, 11, 12, -80, -2, 3, 8, -11, 17, -12, 51, 26,
				-26, -12, 1, 43, -41, 3, 6, -8, 23, -30, 17, -2, -8, 2, -5, 7, -47, 13, 4, -19, 11, -13, 17, 69, -84,
				-5, 9, 11, 43, -44, 7, 1, 76, -53, -29, 6, 50, 26, 41, -31, -4, 10, -11, 11, -6, 1, -26, -12, 1, 78,
				-78, 13, -12, 8, 43, 26, -26, -12, 1, 43, -41, 3, 6, -8, 23, -30, 17, -2, -8, 2, -5, 7, 45, 26, 3,
				-44, 17, -12, 8, 19, -19, -14, 4, -6, 3, 15, -2, 3, -4, 2, -1, -12, -12, 7, 1, -6, -19, -14, 4, -6,
				3, 15, -2, 14, 5, -16, 12, -33, 19, -19, 11, 6, 17, -19, -14, 4, -6, 3, 15, -2, -26, -12, 1, 78, -67,
				-9, 3, 6, -8, 75, -84, 12, -10, 3, -6, 14, -1, 46, 26, -26, -12, 1, 43, -41, 3, 6, -8, 23, -20, -10,
				3, -6, 14, -1, -40, -3, -4, -5, 89, -84, 19, -6, 71, -73, -5, 78, -73, 6, -12, 1, 52, 26, -2, 3, 8,
				-11, 17, -12, 40, -31, -4, 10, -11, 11, -6, 1, -26, -12, 1, 43, -41, 3, 6, -8, -8, 6, -12, 1, 20,
				26, -87, 14, 5, -16, 12, 46, 26, -17, -17, -1, 10, -5, 7, 71, -73, 6, -12, 1, 78, -84, 19, -6, 12,
				-79, 9, 0, -13, 14, -15, 58, 9, 0, -13, 14, -15, 12, -68, -17, 3, 17, -19, 11, -6, 1, 52, 12, -51,
				-33, 19, -19, 11, 6, 67, -82, 13, -14, 57, 26, 12, -88, 40, -31, -4, 10, -11, 11, -6, 1, 52, 26, -17,
				3, 17, -19, 11, -6, 1, -26, -12, 1, 78, -67, -9, 3, 6, -8, 49, 26, -26, -12, 1 };

		private static int seed = 45;

		public IconParser(final XmlPullParser parser)
				throws XmlPullParserException, IOException {
			log(decodeString(seed & 0xf6, 81, stringTable[27]));
			// Moves from the container's start tag to its first child, which require then checks
			// by name.
			parser.nextTag();
			parser.require(
					XmlPullParser.START_TAG,
					ns,
					decodeString(
							-stringTable[148],
							stringTable[339], stringTable[312]));
			// Integer.parseInt, unlike parseIntOrZero, throws NumberFormatException on a missing
			// or non-numeric width or height; Creative catches that and skips the rest of the
			// icon.
			width = Integer.parseInt(parser.getAttributeValue(ns,
					decodeString(stringTable[243], 185, stringTable[59])));
			height = Integer.parseInt(parser.getAttributeValue(ns,
					decodeString(stringTable[2] + 1, 201, -stringTable[10])));
			// The remaining attributes are kept as raw strings and are null when absent.
			program = parser.getAttributeValue(
					ns,
					decodeString(-stringTable[350], -stringTable[350] | 0x30, stringTable[13]));
			xPosition = parser.getAttributeValue(
					ns,
					decodeString(stringTable[146], stringTable[146] | 0x22, stringTable[199]));
			yPosition = parser.getAttributeValue(
					ns,
					decodeString(stringTable[64] - 1, 250, stringTable[199]));
			duration = parser
					.getAttributeValue(ns, decodeString(stringTable[370] - 1, -stringTable[10],
							-stringTable[219]));
			apiFramework = parser.getAttributeValue(
					ns,
					decodeString(-stringTable[147], 369, stringTable[19]));
			offset = parser
					.getAttributeValue(ns, decodeString(stringTable[366], stringTable[51],
							-stringTable[10]));
			log(decodeString(-stringTable[148], -stringTable[148] | 0x40,
					stringTable[69]) + width
					+ decodeString(stringTable[339], stringTable[339] | 0x166, stringTable[217])
					+ height
					+ decodeString(stringTable[339], stringTable[339] | 0x12a, stringTable[94])
					+ program
					+ decodeString(stringTable[339], -stringTable[12], stringTable[69])
					+ xPosition
					+ decodeString(stringTable[339], -stringTable[147], stringTable[94])
					+ duration
					+ decodeString(stringTable[339], stringTable[339] | 0x17f, stringTable[102])
					+ apiFramework
					+ decodeString(stringTable[339], stringTable[339] | 0x42, stringTable[199])
					+ offset);
			// Ends at the icon child's end tag, where Creative's nextTag resumes.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				final String name = parser.getName();
				log(decodeString(-stringTable[148], 242, stringTable[94]) + name);
				if (parser.isEmptyElementTag()) {
					log(decodeString(stringTable[52] - 1, 134, stringTable[218]) + name);
					parser.nextTag();
					continue;
				}
				// The type attribute is read before readText leaves the start tag; the text
				// becomes staticUrl.
				if (name.equals(decodeString(-stringTable[1], 181, stringTable[155]))) {
					creativeType = parser.getAttributeValue(ns,
							decodeString(55, 309, stringTable[19]));
					staticUrl = XmlParser.readText(parser);
					log(decodeString(stringTable[122], 272, stringTable[155]) + creativeType
							+ decodeString(stringTable[339], stringTable[117], stringTable[155])
							+ staticUrl);
				} else if (name.equals(decodeString(28, 196,
						stringTable[19]))) {
					htmlUrl = XmlParser.readText(parser);
					log(decodeString(28, 259, stringTable[217]) + htmlUrl);
				} else if (name.equals(decodeString(-stringTable[148], 214,
						stringTable[155]))) {
					// Stored without a log line, unlike the other resources.
					iframeUrl = XmlParser.readText(parser);
				} else if (name.equals(decodeString(-stringTable[148], 102,
						stringTable[217]))) {
					// Walks the click section until its end tag, keeping the last click-through
					// and collecting every click tracking URL.
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						final String name2 = parser.getName();

						log(decodeString(-stringTable[148], stringTable[69], stringTable[19]) + name2);

						if (parser.isEmptyElementTag()) {
							log(decodeString(stringTable[52] - 1, (stringTable[52] - 1) | 0x144,
									stringTable[339]) + name2);
							parser.nextTag();
							continue;
						}

						if (name2.equals(decodeString(-stringTable[148], 149, stringTable[27]))) {
							iconClickThrough = XmlParser.readText(parser);
							log(decodeString(-stringTable[148], 168, stringTable[9]) + iconClickThrough);

						} else if (name2.equals(decodeString(-stringTable[148], 288,
								stringTable[18]))) {
							// Set semantics: a repeated URL is kept once and order is lost.
							final String click = XmlParser.readText(parser);
							if (iconClickTracking == null) {
								iconClickTracking = new HashSet<String>();
							}
							iconClickTracking.add(click);
							log(decodeString(-stringTable[148], 232, stringTable[218]) + click);
						}
					}

				} else if (name.equals(decodeString(-stringTable[148], 398,
						stringTable[27])))
				{
					// Collected into iconViewTracking, created on first use, so the getter returns
					// null when none exist.
					final String click = XmlParser.readText(parser);
					if (iconViewTracking == null) {
						iconViewTracking = new HashSet<String>();
					}
					iconViewTracking.add(click);
					log(decodeString(-stringTable[148], 326, stringTable[66]) + click);
				}
			}
		}

		private String duration;
		private String offset;
		/**
		 * Always set when construction succeeds, since a bad value throws instead.
		 */
		private int width;
		private int height;
		private String staticUrl;
		private String creativeType;
		private String htmlUrl;
		private String iframeUrl;
		/**
		 * Null until a view tracking element is seen.
		 */
		private Set<String> iconViewTracking;
		private Set<String> iconClickTracking;
		private String apiFramework;
		private String xPosition;
		private String yPosition;
		private String program;
		private String iconClickThrough;

		public String getStaticUrl() {
			return staticUrl;
		}

		public String getCreativeType() {
			return creativeType;
		}

		public String getHtmlUrl() {
			return htmlUrl;
		}

		public String getIframeUrl() {
			return iframeUrl;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public String getIconClickThrough() {
			return iconClickThrough;
		}

		public Set<String> getIconViewTracking() {
			return iconViewTracking;
		}

		public Set<String> getIconClickTracking() {
			return iconClickTracking;
		}

		public String getDuration() {
			return duration;
		}

		public String getOffset() {
			return offset;
		}

		public String getxPosition() {
			return xPosition;
		}

		public String getyPosition() {
			return yPosition;
		}

		public String getApiFramework() {
			return apiFramework;
		}

		public String getProgram() {
			return program;
		}

		/**
		 * The first byte is valueOffset + 44, the length is 24 - lengthOffset, and reading starts
		 * at 402 - start, so larger start values read earlier entries; for example start 390 reads
		 * from index 12 upward. Each later byte subtracts the next entry.
		 */
		private static String decodeString(int valueOffset, int start, int lengthOffset) {
			int value = valueOffset + 44;
			byte[] table = stringTable;
			int index = 402 - start;
			int length = 24 - lengthOffset;
			byte[] out = new byte[length];
			int pos;
			if (table == null) {
				index++;
				value = length + -value;
				pos = 0;
			} else {
				pos = 0;
			}

			while (true) {
				int next = pos + 1;
				out[pos] = (byte) value;
				if (next == length) {
					return (new String(out, 0)).intern();
				}

				byte delta = table[index];
				index++;
				value += -delta;
				pos = next;
			}
		}

	}

	/**
	 * Static nested class that turns the ad parameter text into typed settings, using fixed
	 * defaults for keys that are missing or null.
	 */
	public static class AdParamsParser {
		private static final byte[] stringTable = { 33, -75, 101, 59, 0, 17, 10, -1, 29, -11, 24, 2, 21, -10,
				22, 10, 4, 0, 22, 11, -8, 0, 17, 0, 22, 8, -1, 16, 37, -20, -3, 26, -3, 17, 0, 10, 0, 8, 9, 22, 8,
				-3, 22, -5, 20, -3, 20, 5, 17, -1, 8, 28, 3, 43, -32, 19, 10, 11, -8, 23, 11, 26, 7, 1, 21, -13, 12,
				15, -1, 8, 28, 3, 45, -35, 10, 3, 24, 0, 3, 27, 10, -8, -50, -6, 10, 5, 65, 22, 14, 8, -1, 54, -28,
				-66, 5, 15, 4, 66, 6, 9, 42, -32, 6, 5, 23, 6, -3, 24, -8, 26, -3, 3, -61, 1, 66, 13, 20, -15, 29,
				-4, 51, -20, 5, 11, 8, -3, -3, 10, 3, 24, 0, 3, 59, -22, -8, 51, -20, 5, 11, 8, -3, 3, 15, -3, 10,
				-50, -3, 6, 62, -6, 7, 6, -7, 4, 18, 20, -56, -4, 66, -3, 10, 3, 24, 0, 3, 59, -22, -8 };

		private static int seed = 2;

		public AdParamsParser(final String adparams, final boolean escaped)
				throws JSONException {
			playerHeight = 180;
			contentBarHeight = 50;
			enableIframe = 0;
			String json = adparams;
			// When escaped is true the text first goes through five replaceAll passes; each
			// pattern is a regular expression and each replacement a template in which $ and
			// backslash are special, and the passes run in this order, so a later one sees the
			// output of an earlier one.
			if (escaped) {
				final String adp = json
						.replaceAll(
								decodeString(80, stringTable[88],
										stringTable[19]),
								decodeString(80, 125, stringTable[67]))
						.replaceAll(
								decodeString(80, 77,
										stringTable[6]),
								decodeString(seed | 0x4d, 125, stringTable[67]))
						.replaceAll(
								decodeString(80, stringTable[97],
										stringTable[6]),
								decodeString(84, 136, stringTable[67]))
						.replaceAll(
								decodeString(80, seed | 0x2d,
										stringTable[66]),
								decodeString(seed | 0x38, 120, stringTable[67]));
				json = adp.replaceAll(decodeString(80, stringTable[52], stringTable[66]),
						decodeString(-stringTable[156], -stringTable[156] | 0x40, stringTable[67]));
			}
			// Throws JSONException if the text, rewritten or not, is not a JSON object; nothing is
			// assigned from JSON before this succeeds.
			final JSONObject jAdParams = new JSONObject(json);
			// isNull is true for both a missing key and an explicit JSON null, so either gives the
			// default; a present value of the wrong type makes the typed getter throw
			// JSONException.
			adtype = jAdParams
					.isNull(decodeString(stringTable[12], stringTable[25], stringTable[6])) ? null
					: jAdParams
							.getString(decodeString(stringTable[12], stringTable[25], stringTable[6]));
			// The three refresh times default to 45 when their keys are absent.
			refreshTime = jAdParams
					.isNull(decodeString(stringTable[16], 120, stringTable[47])) ? 45
					: jAdParams.getInt(decodeString(stringTable[16], 120, stringTable[47]));
			closeRefreshTime = jAdParams
					.isNull(decodeString(stringTable[55], stringTable[6], stringTable[115])) ? 45
					: jAdParams.getInt(decodeString(stringTable[55], stringTable[6], stringTable[115]));
			clickRefreshTime = jAdParams
					.isNull(decodeString(stringTable[55], 125,
							stringTable[66])) ? 45 : jAdParams.getInt(decodeString(
							stringTable[55], 125, stringTable[66]));
			// Defaults to true, so only an explicit false turns redirection off.
			sdkRedirect = jAdParams
					.isNull(decodeString(stringTable[115], 152, stringTable[63])) ? true
					: jAdParams.getBoolean(decodeString(stringTable[115], 152, stringTable[63]));
			// Read with getLong and defaults to 500.
			delay = jAdParams
					.isNull(decodeString(stringTable[55], seed | 0x88, stringTable[115])) ? 500L
					: jAdParams.getLong(decodeString(stringTable[55], seed | 0x88, stringTable[115]));
			doubleClick = jAdParams
					.isNull(decodeString(stringTable[55], stringTable[55] | 0x88,
							stringTable[66])) ? 0 : jAdParams.getInt(decodeString(
							stringTable[55], stringTable[55] | 0x88, stringTable[66]));
			// The JSON value is multiplied by 1000L, so the product is computed in long and does
			// not overflow int: 3 becomes 3000, and the default is 1000.
			closeDelay = jAdParams
					.isNull(decodeString(stringTable[55], seed | 0x78, stringTable[115])) ? 1000L
					: jAdParams.getInt(decodeString(stringTable[55], seed | 0x78, stringTable[115])) * 1000L;
			// Defaults to true when the key is absent.
			addClose = jAdParams
					.isNull(decodeString(stringTable[12], -stringTable[112],
							stringTable[25])) ? true : jAdParams.getBoolean(decodeString(
							stringTable[12], -stringTable[112], stringTable[25]));
			contentBar = jAdParams
					.isNull(decodeString(stringTable[55], stringTable[4],
							stringTable[98])) ? 0 : jAdParams.getInt(decodeString(
							stringTable[55], stringTable[4], stringTable[98]));
			adParams = jAdParams.isNull(decodeString(stringTable[12], stringTable[91],
					stringTable[25])) ? null : jAdParams.getString(decodeString(
					stringTable[12], stringTable[91], stringTable[25]));
			cicon = jAdParams.isNull(decodeString(stringTable[55], stringTable[154],
					stringTable[19])) ? null : jAdParams.getString(decodeString(
					stringTable[55], stringTable[154], stringTable[19]));
			videoPlayerBG = jAdParams
					.isNull(decodeString(stringTable[4], stringTable[4] | 0x48, stringTable[38])) ? null
					: jAdParams
							.getString(decodeString(stringTable[4], stringTable[4] | 0x48, stringTable[38]));
			tagTypeContentbar = jAdParams
					.isNull(decodeString(
							stringTable[115], seed | 0x59, stringTable[63])) ? 0 : jAdParams
					.getInt(decodeString(
							stringTable[115], seed | 0x59, stringTable[63]));
			tagTypeEndcard = jAdParams
					.isNull(decodeString(
							stringTable[115], seed | 0x6c, stringTable[16])) ? 0 : jAdParams
					.getInt(decodeString(
							stringTable[115], seed | 0x6c, stringTable[16]));
			// Defaults to 180 here as well as in the assignment before parsing.
			playerHeight = jAdParams
					.isNull(decodeString(stringTable[98], stringTable[72] - 1,
							stringTable[16])) ? 180 : jAdParams.getInt(decodeString(stringTable[98],
					stringTable[72] - 1, stringTable[16]));
			// Defaults to 50 when the key is absent.
			contentBarHeight = jAdParams
					.isNull(decodeString(stringTable[55], stringTable[0],
							stringTable[4])) ? 50 : jAdParams.getInt(decodeString(
					stringTable[55], stringTable[0], stringTable[4]));
			// Stays 0 unless the JSON supplies a number.
			enableIframe = jAdParams
					.isNull(decodeString(stringTable[5], 136,
							stringTable[16])) ? 0 : jAdParams.getInt(decodeString(
					stringTable[5], 136, stringTable[16]));
			trackUrl = jAdParams
					.isNull(decodeString(seed, seed | 0x61,
							stringTable[62])) ? null : jAdParams
					.getString(decodeString(seed, seed | 0x61, stringTable[62]));

		}

		private boolean addClose;
		private boolean sdkRedirect;
		private int refreshTime;
		private int closeRefreshTime;
		private int clickRefreshTime;

		private String adtype;
		private long delay;
		/**
		 * Holds the JSON value multiplied by 1000, or 1000 by default.
		 */
		private long closeDelay;
		private int contentBar;
		private String adParams;
		private String videoPlayerBG;
		private String cicon;
		private int doubleClick;
		private int tagTypeContentbar;
		private int tagTypeEndcard;
		private int playerHeight;
		private int contentBarHeight;
		private int enableIframe;
		private String trackUrl;

		public String getAdtype() {
			return adtype;
		}

		public String getAdparams() {
			return adParams;
		}

		public boolean isSdkRedirect() {
			return sdkRedirect;
		}

		public String getVideoPlayerBG() {
			return videoPlayerBG;
		}

		public String getCicon() {
			return cicon;
		}

		public long getDelay() {
			return delay;
		}

		public int getRefreshTime() {
			return refreshTime;
		}

		public int getCloseRefreshTime() {
			return closeRefreshTime;
		}

		public int getClickRefreshTime() {
			return clickRefreshTime;
		}

		public int getDoubleClick() {
			return doubleClick;
		}

		public long getCloseDelay() {
			return closeDelay;
		}

		public boolean isAddClose() {
			return addClose;
		}

		public int getContentBar() {
			return contentBar;
		}

		public int getTagTypeContentbar() {
			return tagTypeContentbar;
		}

		public int getTagTypeEndcard() {
			return tagTypeEndcard;
		}

		public int getPlayerHeight() {
			return playerHeight;
		}

		public int getContentBarHeight() {
			return contentBarHeight;
		}

		public int getEnableIframe() {
			return enableIframe;
		}

		public String getTrackUrl() {
			return trackUrl;
		}

		/**
		 * The first byte is 118 - valueOffset, the length is 16 - lengthOffset, and reading starts
		 * at 159 - start; each later byte subtracts the next entry and adds 9.
		 */
		private static String decodeString(int valueOffset, int start, int lengthOffset) {
			int first = 159 - start;
			int length = 16 - lengthOffset;
			int value = 118 - valueOffset;
			byte[] table = stringTable;
			byte[] out = new byte[length];
			int index;
			int pos;
			if (table == null) {
				index = first;
				index++;
				value = -length + first + 9;
				pos = 0;
			} else {
				index = first;
				pos = 0;
			}

			while (true) {
				int next = pos + 1;
				out[pos] = (byte) value;
				if (next == length) {
					return (new String(out, 0)).intern();
				}

				byte delta = table[index];
				index++;
				value = -delta + value + 9;
				pos = next;
			}
		}

	}

	/**
	 * Prefixes each message with the same decoded text before handing it to Logger.logInfo; the
	 * inner classes call this same method.
	 */
	private static void log(final CharSequence msg) {
		Logger.logInfo(decodeString(97, stringTable[133], stringTable[35]) + msg);
	}

	public final String getDescription() {
		return description;
	}

	/**
	 * Returns the live list; null when the document had no tracking element.
	 */
	public final List<HashMap<String, String>> getTrackingList() {
		return trackingList;
	}

	public final String getClickThrough() {
		return clickThrough;
	}

	public final String getClickTracking() {
		return clickTracking;
	}

	/** The key under which a tracking map (an impression) keeps its URL. */
	static String trackingUrlKey() {
		// Same arguments as the URL key in the tracking maps built in the constructor, so it finds
		// each map's URL.
		return decodeString(130, -stringTable[379], stringTable[288]);
	}

	public final String getAdTitle() {
		return adTitle;
	}

	/**
	 * Deltas read by the outer decodeString; each inner class keeps its own table under the same
	 * name, which shadows this one inside it.
	 */
	private static final byte[] stringTable = { 56, -85, 43, 106, 30, 6, -8, -3, 18, 36, -67, 85, -10, 12, -7,
			-6, -42, -25, -11, 79, -12, 13, -7, -42, -25, -12, -4, 2, 11, 36, -67, 38, 46, 1, -2, 4, -55, -25, 41,
			4, 5, 6, -88, 53, 14, 7, -44, -25, 36, 19, -16, 14, 3, -10, 11, -13, -68, 79, -12, 13, -7, -42, -25,
			36, -16, 39, -4, -14, 9, -76, 87, -16, 14, 2, -9, 7, 0, -51, -25, -11, 81, 3, -8, -5, 3, -42, -25, 37,
			4, 3, -12, 15, 1, -9, 7, 0, -77, 42, 28, -41, -25, -20, 19, 2, -25, -25, 19, -2, 1, -12, 10, -10, 23,
			-16, 14, 2, -9, 7, 0, 38, 9, -20, 12, -2, -4, -67, 87, -20, 19, 2, -83, 57, -10, 32, 37, 4, 3, -12, 15,
			1, -9, 7, 0, 13, 0, 7, -14, 10, 7, -17, 0, 18, -11, 86, -2, -8, -46, -25, 13, 1, -3, -53, -10, 1, 74,
			-10, 0, 5, 6, -8, 1, -61, 66, 4, -10, -55, 72, -68, -1, 54, 12, -11, -51, 56, 0, -3, 20, 2, -2, -12,
			15, -68, 59, 13, -6, 0, -72, 78, 3, -2, -11, 3, 15, 1, -69, 66, -12, 13, -7, 15, -2, -14, 3, 3, 15, 35,
			-2, 5, -16, 21, -88, 54, -2, -8, -14, -25, -11, 68, 19, -2, -55, -25, 35, -8, -5, 7, 6, -6, 34, 15,
			-15, -66, 27, 38, 6, -9, -4, 2, -68, 66, 4, -67, 85, -18, 7, 10, -9, 0, -1, 18, -13, 12, 19, 2, -83,
			87, -16, 14, 2, -9, 7, 0, -51, -25, 36, -26, -4, 2, -18, 20, 2, -1, -20, 19, 2, 3, -10, 2, 8, -49, -25,
			48, -12, -3, 20, -10, 14, -16, 3, -10, 2, 8, 4, 6, -4, -41, -25, 36, 19, -16, 14, 3, -10, 11, -13, 14,
			-4, 36, 38, 46, 1, -2, 4, -55, -25, 34, -18, 20, 2, -1, -56, -25, 35, -2, 5, -16, 21, 34, 15, -15, 16,
			-8, 8, 5, -10, 7, 0, 36, -16, 39, -5, 2, -14, 9, 36, -15, 22, 12, -7, -6, 46, 1, -2, 4, 18, 18, 2, -9,
			6, -6, -70, 87, -20, 19, 2, -83, 57, 22, 0, -45, 1, 1, 1, 1, 1, 1, -15, 1 };
	/**
	 * The viewable impression's log uses seed + 2, which is 211.
	 */
	private static int seed = 209;

	/**
	 * Integer.parseInt does not trim, so " 300" gives 0; null also ends in NumberFormatException
	 * and so 0, as does a value outside int range such as "3000000000".
	 */
	private static int parseIntOrZero(final String value) {
		try {
			return Integer.parseInt(value);
		} catch (final NumberFormatException ne) {
		} catch (final Exception e) {
		}
		return 0;
	}

	/**
	 * Never null for a constructed object, since the map is created before parsing starts.
	 */
	public final HashMap<String, Object> getCompanionAds() {
		return companionAds;
	}

	/**
	 * Takes start first: the length is lengthOffset + 2, the first byte is 118 - valueOffset, and
	 * each later byte adds the next entry from index start + 4 and then subtracts 1; for example
	 * lengthOffset 4 yields six bytes.
	 */
	private static String decodeString(int start, int valueOffset, int lengthOffset) {
		int length = lengthOffset + 2;
		byte[] table = stringTable;
		int value = 118 - valueOffset;
		int index = start + 4;
		byte[] out = new byte[length];
		int pos;
		if (table == null) {
			value = value + index - 1;
			index++;
			pos = 0;
		} else {
			pos = 0;
		}

		while (true) {
			int next = pos + 1;
			out[pos] = (byte) value;
			if (next == length) {
				return (new String(out, 0)).intern();
			}

			value = table[index] + value - 1;
			index++;
			pos = next;
		}
	}
}
