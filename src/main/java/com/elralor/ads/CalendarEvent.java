/*
 * Builds an Android Intent from a JSON object of event fields and starts it from the given
 * BrowserActivity. launchCalendarIntent reads each field and converts start, end and some date
 * values to epoch milliseconds with parseToMillis. It hands any recurrence JSON to the nested
 * Recurrence class, whose getRrule and getDate produce the rule and date-list text. Every JSON
 * key, intent action, extra name, date pattern and time zone name comes at run time from one of
 * two decodeString methods, each walking its own static byte table. Calls share only those static
 * tables and stringKey, which the shown code only reads.
 */
package com.elralor.ads;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//create intent for calendar event
abstract class CalendarEvent {

		/**
		 * Source bytes for the outer decodeString: a call's arguments fix the first character, and
		 * each later character adds the next entry here, so entries act as deltas rather than
		 * characters.
		 */
		private static final byte[] encodedStrings = new byte[]{57, 88, -56, -113, 2, -8, 0, -12, 17, 7, 3, -12, -2, 19, -11, 6, -1, 0, 3, -9, -7,
				45, 0, -3, 3, -82, 73, 5, -78, 82, -13, -2, 18, -3, 0, -13, 9, -11, 2, 9, -10, -16, 21, 4, -8, -2, -17, 13,
				5, -3, -15, 17, -13, 9, -11, 22, 1, 14, -16, 15, -9, 7, 4, -11, 6, -1, -1, -17, 17, -17, 9, 6, -40, 35, -12,
				-2, 19, -11, 6, -1, 1, -19, 19, 1, -2, 3, 2, 2, 5, -26, 21, 4, -8, 13, -10, 14, -3, -6, -5, -54, 59, 5, 6,
				-15, 9, 6, -70, 51, 2, 17, -11, 6, -1, -64, 27, 5, 5, -14, 13, 2, -13, -2, 18, -3, 0, -13, 9, -11, 2, 1,
				-19, 17, 2, 0, 0, 0, -76, 32, 0, -32, 55, 0, -61, 45, -45, 33, 0, -14, 51, 0, -51, 57, 0, -25, -13, 8, -4,
				5, -10, 1, 13, 17, -17, 9, 6, -21, 10, -5, -8, -10, -54, 51, 13, -10, 14, -3, -6, -5, -54, 53, 18, -3, 1,
				-4, 3, -68, 59, 11, -15, 8, -62, 54, 17, -17, 9, 6, -5, -11, 11, -8, -7, 9, -10, -2, 11, -7, 9, -10, -3, 17,
				-19, 10, -5, -4, 5, 7, -1, -15, 14, 13, -10, 14, -3, -6, -5, -54, 59, 5, 6, -15, 9, 6, -70, 51, 2, 17, -11,
				6, -1, -64, 23, -1, 5, 11, 19, -20, -3, 19, -15, 17, -17, 9, 6, -33, 33, -19, 19, 1, -2};

		/**
		 * Base value from which several key lookups below derive their start argument with -, | or
		 * &, so changing it shifts every one of those lookups.
		 */
		private static int stringKey = 197;

		//call intent for calendar
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		public static void launchCalendarIntent(BrowserActivity appContext, String _params) throws ActivityNotFoundException, Exception {

				// Text that is not a JSON object throws JSONException, which reaches the caller
				// because the method declares Exception.
				JSONObject params = new JSONObject(_params);
				// Every field is read the same way: isNull is true for a missing key and for JSON
				// null, either case gives an empty string, and getString runs only when a value
				// exists.
				String id =  params.isNull(decodeString(stringKey-4, encodedStrings[166], encodedStrings[42])) ? "" : (params.getString(decodeString(stringKey-4, encodedStrings[166], encodedStrings[42]))), description = params.isNull(decodeString(stringKey|0x30, encodedStrings[15], encodedStrings[15])) ? "" : (params.getString(decodeString(stringKey|0x30, encodedStrings[15], encodedStrings[15]))), location = params.isNull(decodeString(stringKey|0x2A, encodedStrings[9], encodedStrings[47])) ? "" : (params.getString(decodeString(stringKey|0x2A, encodedStrings[9], encodedStrings[47])));
				String  title = params.isNull(decodeString(encodedStrings[179], encodedStrings[56], -encodedStrings[41])) ? "" : (params.getString(decodeString(encodedStrings[179], encodedStrings[56], -encodedStrings[41]))), start = params.isNull(decodeString(120, encodedStrings[43], encodedStrings[15])) ? "" : (params.getString(decodeString(120, encodedStrings[43], encodedStrings[15]))), end = params.isNull(decodeString(48, encodedStrings[4], -encodedStrings[245])) ? "" : (params.getString(decodeString(48, encodedStrings[4], -encodedStrings[245]))), timezone = params.isNull(decodeString(169, encodedStrings[27], encodedStrings[15])) ? "" : (params.getString(decodeString(169, encodedStrings[27], encodedStrings[15]))), organizer = params.isNull(decodeString(204, encodedStrings[187], encodedStrings[27])) ? "" : (params.getString(decodeString(204, encodedStrings[187], encodedStrings[27])));
				// The recurrence value is later parsed by Recurrence as JSON object text of its
				// own, so the rule extras are added only when it is one.
				String
						date = params.isNull(decodeString(95, encodedStrings[9], encodedStrings[9])) ? "" : (params.getString(decodeString(95, encodedStrings[9], encodedStrings[9]))), recurrence = params.isNull(decodeString(stringKey&0x3a3, encodedStrings[36], encodedStrings[9])) ? "" : (params.getString(decodeString(stringKey&0x3a3, encodedStrings[36], encodedStrings[9])));

				// setAction on the next line replaces the action given to this constructor, so the
				// intent is sent with the second decoded action.
				Intent calIntent = new Intent(decodeString(156, encodedStrings[114], encodedStrings[114]-3));
				calIntent.setAction(decodeString(30, -encodedStrings[153], -encodedStrings[153]-1));

				calIntent.putExtra(decodeString(encodedStrings[21]+1, encodedStrings[166], encodedStrings[55]), title);
				calIntent.putExtra(decodeString(181, -encodedStrings[7], -encodedStrings[245]), location);
				// parseToMillis throws for an empty or unparseable start or end, and nothing here
				// catches it, so such input ends the method before any activity is started.
				calIntent.putExtra(decodeString(164, encodedStrings[155], encodedStrings[240]), parseToMillis(start));
				calIntent.putExtra(decodeString(210, encodedStrings[15], -encodedStrings[245]), parseToMillis(end));
				calIntent.putExtra(decodeString(encodedStrings[6], encodedStrings[166], -encodedStrings[245]), timezone);
				// This extra name is decoded from the same arguments as the organizer JSON key, so
				// the extra and the key are the same interned string.
				calIntent.putExtra(decodeString(204, encodedStrings[187], encodedStrings[27]), organizer);

				//parse recurrence rules
				if(recurrence != null && !recurrence.equals("")) {
						// A failure while parsing the rule is logged and the intent is still sent;
						// if getRrule succeeds but getDate throws, the rule extra stays and the
						// date-list extra is missing.
						try {
								Recurrence rec = new Recurrence(recurrence);
								calIntent.putExtra(decodeString(232, encodedStrings[43], encodedStrings[9]), rec.getRrule());
								// A missing date list gives an empty string, and so does an empty
								// JSON array, through getDate.
								calIntent.putExtra(decodeString(encodedStrings[27], encodedStrings[27], -encodedStrings[245]), rec.rdates != null ? rec.getDate(rec.rdates) : "");
						} catch(Exception e) {
								Logger.logErrorWithCause(decodeString(228, encodedStrings[32], encodedStrings[179]-1), e);
						}
				}

				try {
						// A non-empty date adds the title under a second extra name, then the date
						// as the raw string when it starts with the decoded prefix, otherwise as
						// epoch milliseconds.
						if(date != null && !date.equals("")) {
								calIntent.putExtra(decodeString(encodedStrings[1], encodedStrings[9], -encodedStrings[245]), title);
								if(date.startsWith(decodeString(156, encodedStrings[6], -encodedStrings[136])))
										calIntent.putExtra(decodeString(encodedStrings[73]+1, encodedStrings[15], -encodedStrings[7]), date);
								else
										calIntent.putExtra(decodeString(encodedStrings[73]+1, encodedStrings[15], -encodedStrings[7]), parseToMillis(date));
						}
				} catch(Exception e) {
						// A parse failure only prints the stack trace; the title extra already put
						// stays, and the date extra is left out.
						e.printStackTrace();
				}

				calIntent.setType(decodeString(encodedStrings[29]-1, encodedStrings[114]+1, encodedStrings[10]));
				calIntent.putExtra(decodeString(encodedStrings[179]-1, encodedStrings[43], encodedStrings[27]), description);
				// The id is written under the same decoded name it was read from.
				calIntent.putExtra(decodeString(stringKey-4, encodedStrings[166], encodedStrings[42]), id);

				// Request code 7 comes back through appContext's activity-result callback; if no
				// activity can handle the intent, Android throws ActivityNotFoundException here.
				appContext.startActivityForResult(calIntent, 7);
		}

		/**
		 * Each call creates its own SimpleDateFormat, so no formatter instance is shared between
		 * threads. Text that does not match the pattern throws ParseException to the caller, while
		 * trailing text after a matching prefix is ignored.
		 */
		private static long parseToMillis(String date) throws Exception {
				DateFormat formatter = new SimpleDateFormat(decodeString(116, encodedStrings[42], encodedStrings[6]));
				formatter.setTimeZone(TimeZone.getTimeZone(decodeString(183, encodedStrings[4], encodedStrings[73]+1)));
				Date d = formatter.parse(date);
				// Date.toString prints in the device's default time zone, not the one set on the
				// formatter.
				System.out.println(d);

				return d.getTime();
		}

		/**
		 * Holds one recurrence description parsed from JSON at construction and renders it as rule
		 * text with getRrule and as date-list text with getDate.
		 */
		public static class Recurrence {
				/**
				 * Delta table for the nested decodeString, which subtracts 10 from each entry it
				 * adds.
				 */
				private final static byte[] encodedKeys = new byte[]{39, 74, 94, 79, 22, -3, 22, -10, 29, -11, 12, 21, 14, -1, 16, 9, -32, 39, 29,
						-5, 24, 33, -2, 12, 9, 16, -2, -1, 12, 9, 16, -2, 21, -32, 47, -11, 22, 6, 27, 7, 34, 4, -32, 47, -23,
						44, 9, 16, -2, 3, 16, -1, 13, -5, -8, 10, 16, 18, -32, 47, -23, 44, 9, 16, -2, 29, 2, 3, 19, -3, 24, 15,
						16, -5, 23, 14, -11, 21, -5, 33, -2, 12, 9, 16, -2, 6, 7, 34, -18, 12, 33, 8, -8, 10, 16, 13, 11, -8,
						11, 10, 10, 10, -66, 42, 10, -22, 65, 10, 10, 10, 10, -34, 10, 33, 10, -51, 55, -35, 43, 10, 47, 10, 16,
						10, -66, 61, -41, 15, 16, -5, 23, 14, -11, 21, -2, 26, -48, -16, 22, -3, 22, 14, -6, 19, -1, 32, 7, 34,
						4, -32, 47, -13, 24, 10, 16, 12, 22, 42, 13, 1, 3, -33, -16, 7, 34, 4, -32, 47, -11, 22, 6, 27, 33, 10,
						-10, 6, 27, -4, 7, 34, -18, -8, 33, -11, 7, 34, -18, -8};
				/**
				 * Only read, as a base combined with | to form decode arguments.
				 */
				private static int seed = 8;
				/**
				 * Seven names filled in by the constructor; getDate(short[]) uses each short as an
				 * index here, so only values 0 to 6 are accepted.
				 */
				String[] keyNames;

				/**
				 * Field initializers such as freq run before this body. JSONException for
				 * malformed text or wrong element types, and NumberFormatException from
				 * Short.parseShort, propagate to the caller.
				 */
				public Recurrence(String json) throws NullPointerException, JSONException {
						keyNames = new String[]{
								decodeString(encodedKeys[0], encodedKeys[145], encodedKeys[57]),
								decodeString(encodedKeys[21], 98, encodedKeys[57]),
								decodeString(seed|0x20, seed|0x51, encodedKeys[57]),
								decodeString(encodedKeys[118], encodedKeys[37], encodedKeys[57]),
								decodeString(seed|0x20, 53, encodedKeys[57]),
								decodeString(encodedKeys[135], encodedKeys[135]+5, encodedKeys[57]),
								decodeString(encodedKeys[0], encodedKeys[159]-1, encodedKeys[57])
						};
						params = new JSONObject(json);
						rruleName = params.isNull(decodeString(seed|0x32, 49, encodedKeys[96])) ? "" : (params.getString(decodeString(seed|0x32, 49, encodedKeys[96])));
						// A missing value leaves wkst at 0, which getRrule treats as absent, so an
						// explicit 0 is dropped from the rule as well.
						wkst = params.isNull(decodeString(encodedKeys[125], encodedKeys[125]-1, encodedKeys[10])) ? (short)0 : (Short.parseShort(params.getString(decodeString(encodedKeys[125], encodedKeys[125]-1, encodedKeys[10]))));
						exdate = params.isNull(decodeString(seed|0x31, seed|0x72, encodedKeys[52])) ? "" : (params.getString(decodeString(seed|0x31, seed|0x72, encodedKeys[52])));
						// rdates stays null when the key is missing, and launchCalendarIntent
						// checks for that before calling getDate.
						JSONArray d = params.isNull(decodeString(seed|0x31, 179, encodedKeys[37])) ? null : params.getJSONArray(decodeString(seed|0x31, 179, encodedKeys[37]));
						if(d != null) {
								rdates = new String[d.length()];
								for(int i = 0; i<rdates.length; i++) {
										rdates[i] = d.getString(i);
								}
						}
						// Each by-list is null when its key is missing, and otherwise an array of
						// any length, zero included.
						byMonth = parseShortArray(decodeString(seed|0x30, -encodedKeys[126], encodedKeys[55]));
						byMonthDay = parseShortArray(decodeString(seed|0x30, 148, encodedKeys[15]));
						byYearDay = parseShortArray(decodeString(seed|0x30, encodedKeys[20], encodedKeys[55]));
						bySetPos = parseShortArray(decodeString(seed|0x43, 133, seed));
						this.byWeekDay = parseShortArray(decodeString(encodedKeys[106], seed|0x97, seed));
				}

				/**
				 * Elements go through getInt and a narrowing cast, so values outside the short
				 * range wrap, for example 70000 becomes 4464; a non-numeric element throws
				 * JSONException.
				 */
				private short[] parseShortArray(String key) throws NullPointerException, JSONException {
						JSONArray array = params.isNull(key) ? null : params.getJSONArray(key);
						short[] parsed = null;

						if(array != null) {
								parsed = new short[array.length()];
								for(int i = 0; i<parsed.length; i++) {
										parsed[i] = (short)array.getInt(i);
								}
						}
						return parsed;
				}

				/**
				 * Each of these strings is decoded from the same arguments as a constructor key:
				 * freq matches rruleName's key, interval wkst's, count exdate's, until rdates',
				 * and bySecond through byWeekNo match byMonth through byWeekDay.
				 */
				final String freq = decodeString(seed|0x32, 49, encodedKeys[96]), 
							interval = decodeString(encodedKeys[125], encodedKeys[125]-1, encodedKeys[10]), 
							count = decodeString(seed|0x31, seed|0x72, encodedKeys[52]), 
							until = decodeString(seed|0x31, 179, encodedKeys[37]), 
							bySecond = decodeString(seed|0x30, -encodedKeys[126], encodedKeys[55]), 
							byMinute = decodeString(seed|0x30, 148, encodedKeys[15]), 
							byHour = decodeString(seed|0x30, encodedKeys[20], encodedKeys[55]), 
							byDay = decodeString(seed|0x43, 133, seed), 
							byWeekNo = decodeString(encodedKeys[106], seed|0x97, seed);

				/**
				 * Set once in the constructor and kept so that parseShortArray can read from it.
				 */
				final JSONObject params;
				String rruleName;
				short wkst;
				String exdate;
				String[] rdates;

				short[] byMonth, byMonthDay, byYearDay, bySetPos, byWeekDay;

				/**
				 * Joins the keyNames entry for each value with the decoded separator, none before
				 * the first. An empty array gives an empty string, and a value outside 0 to 6
				 * throws ArrayIndexOutOfBoundsException.
				 */
				public String getDate(short[] s) {
						String s1 = "";
						for(int i = 0; i<s.length; i++) {
								if(i == 0)
										s1 += keyNames[s[i]];
								else
										s1 += decodeString(encodedKeys[159]-1, (encodedKeys[159]-1)|0x61, encodedKeys[68]) + keyNames[s[i]];
						}
						return s1;
				}
				/**
				 * Each element is parsed with the input pattern, printed, and reformatted with the
				 * output pattern; the branches differ only in the separator put before every
				 * element after the first. The first unparseable element throws ParseException,
				 * losing the text built so far.
				 */
				public String getDate(String[] s) throws Exception {
						SimpleDateFormat fmt;
						String s1 = "";
						for(int i = 0; i<s.length; i++) {
								if(i == 0) {
										fmt = new SimpleDateFormat(decodeString(seed|0x45, seed|0x50, encodedKeys[55]));
										Date d = fmt.parse(s[i]);
										System.out.println(decodeString(seed|0x30, (seed|0x30)-4, encodedKeys[14]) + d);
										fmt = new SimpleDateFormat(decodeString(seed|0x45, encodedKeys[3], encodedKeys[159]-1));
										s1 += fmt.format(d);
								} else {
										fmt = new SimpleDateFormat(decodeString(seed|0x45, seed|0x50, encodedKeys[55]));
										Date d = fmt.parse(s[i]);
										System.out.println(decodeString(seed|0x30, (seed|0x30)-4, encodedKeys[14]) + d);
										fmt = new SimpleDateFormat(decodeString(seed|0x45, encodedKeys[3], encodedKeys[159]-1));
										s1 += decodeString(encodedKeys[159]-1, (encodedKeys[159]-1)|0x61, encodedKeys[68]) + fmt.format(d);
								}
						}
						return s1;
				}

				/**
				 * Single-value form of the same parse-then-reformat step, which getRrule uses for
				 * exdate.
				 */
				public String getDate(String s) throws Exception {
						SimpleDateFormat fmt;
						fmt = new SimpleDateFormat(decodeString(seed|0x45, seed|0x50, encodedKeys[55]));
						Date d = fmt.parse(s);
						System.out.println(decodeString(seed|0x30, (seed|0x30)-4, encodedKeys[14]) + d);
						fmt = new SimpleDateFormat(decodeString(seed|0x45, encodedKeys[3], encodedKeys[159]-1));
						return fmt.format(d);
				}

				/** The numbers comma-separated, as an iCalendar rule lists them. */
				private static String join(short[] values) {
						StringBuilder joined = new StringBuilder();
						for(int i = 0; i<values.length; i++) {
								joined.append(i == 0 ? "" : ",").append(values[i]);
						}
						return joined.toString();
				}

				/**
				 * Adds a part for each present value in this fixed order, each with its own
				 * decoded prefix and the same decoded terminator; byMonth is written as names
				 * through getDate(short[]), the other lists as numbers through join. Each part is
				 * fully built before it is appended, so after an exception the earlier parts are
				 * still returned: an out-of-range byMonth value keeps the rruleName, wkst and
				 * exdate parts and drops the rest.
				 */
				public String getRrule() {
						StringBuilder rruleText = new StringBuilder();

						try {
								if(this.rruleName != null && !this.rruleName.equals(""))
										rruleText.append(decodeString(encodedKeys[135], 183, encodedKeys[71]) + rruleName + decodeString(encodedKeys[71], seed|0x51, encodedKeys[68]));

								if(wkst != 0)
										rruleText.append(decodeString(encodedKeys[8], encodedKeys[8]<<2, encodedKeys[96]) + wkst + decodeString(encodedKeys[71], seed|0x51, encodedKeys[68]));

								if(exdate != null && !exdate.equals(""))
										rruleText.append(decodeString(-encodedKeys[126], seed|0x82, encodedKeys[12]) + getDate(exdate) + decodeString(encodedKeys[71], seed|0x51, encodedKeys[68]));

								if(byMonth != null) 
										rruleText.append(decodeString(encodedKeys[4], -encodedKeys[19], encodedKeys[12]) + getDate(byMonth) + decodeString(encodedKeys[71], seed|0x51, encodedKeys[68]));

								// A list that is non-null but empty still adds its prefix and
								// terminator with nothing between them.
								if(byMonthDay != null) 
										rruleText.append(decodeString(encodedKeys[4], seed|0x64, encodedKeys[15]) + join(byMonthDay) + decodeString(encodedKeys[71], seed|0x51, encodedKeys[68]));

								if(byYearDay != null) 
										rruleText.append(decodeString(encodedKeys[4], encodedKeys[71], encodedKeys[55]) + join(byYearDay) + decodeString(encodedKeys[71], seed|0x51, encodedKeys[68]));

								if(bySetPos != null) 
										rruleText.append(decodeString(encodedKeys[4], 97, encodedKeys[96]) + join(bySetPos) + decodeString(encodedKeys[71], seed|0x51, encodedKeys[68]));

								if(byWeekDay != null) 
										rruleText.append(decodeString(encodedKeys[4], 166, encodedKeys[10]) + join(byWeekDay) + decodeString(encodedKeys[71], seed|0x51, encodedKeys[68]));

						} catch(Exception e) {
								e.printStackTrace();
						}
						return rruleText.toString();
				}

				// decodes a string from the key table: each byte is the previous one plus the next table entry minus 10
				private static String decodeString(int start, int offset, int size) {
						// Length is 20 minus size, so size must be below 20: 20 gives a
						// zero-length array that fails on the first write, and larger values throw
						// NegativeArraySizeException.
						int length = 20 - size;
						int value = start + 44;
						byte[] table = encodedKeys;
						// Entries are read from index 187 minus offset onward, one for each byte
						// after the first, and must stay inside encodedKeys.
						int pos = 187 - offset;
						byte[] out = new byte[length];
						int last = length - 1;
						int index;
						if(table == null) {
								index = -1;
								value = pos + last - 10;
								pos++;
						} else {
								index = -1;
						}
						while(true) {
								index++;
								out[index] = (byte)value;
								if(index == last) {
										// With high byte 0, String(byte[], int) turns each byte
										// into the char of its unsigned value, 0 to 255, and
										// intern makes equal results share one instance.
										return new String(out, 0).intern();
								}
								// value is an int and is truncated only when stored, so sums past
								// 127 wrap in the output byte but not in value.
								value = table[pos] + value - 10;
								pos++;
						}
				}
		}

		// decodes a string from the string table: each byte is the previous one plus the next table entry
		private static String decodeString(int start, int size, int first) {
				// Length is size plus 1, so size must be 0 or more.
				int length = size + 1;
				int value = 121 - first;
				byte[] table = encodedStrings;
				// pos is incremented before each write, so the deltas used are the entries at 249
				// minus start, 250 minus start and onward.
				int pos = 248 - start;
				byte[] out = new byte[length];
				int last = length - 1;
				int index;
				if(table == null) {
						index = -1;
						value = last + pos;
				} else {
						index = -1;
				}
				while(true) {
						index++;
						pos++;
						out[index] = (byte)value;
						if(index == last) {
								// Same byte-to-char mapping and interning as the nested decoder.
								return new String(out, 0).intern();
						}
						value += table[pos];
				}
		}
}
