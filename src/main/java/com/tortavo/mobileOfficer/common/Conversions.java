/*
 * Static helpers that convert display sizes between dp and pixels, and timestamps between the
 * device's default time zone and UTC strings. Every method that parses a UTC string first turns
 * any "Z" into "+00:00". A "T" in the string selects a T-separated pattern; otherwise a
 * space-separated "yyyy-MM-dd HH:mm:ss" pattern is used. Parse failures are printed and become a
 * null, a 0 or an unshifted result rather than being thrown. Each call builds its own
 * SimpleDateFormat instances, so no formatter state is shared between calls.
 */
package com.tortavo.mobileOfficer.common;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class Conversions {

	/**
	 * Scales dp by the display density and truncates toward zero, e.g. 10.5 dp at density 1.5
	 * gives 15.75 and returns 15.
	 */
	public static int convertDpToPx(Context context, float dp) {
		  int px;
		  // Without a context there are no display metrics, so a fixed 150 is returned unscaled
		  // instead of throwing.
		  if (context == null) {
			  Log.d("CONVERSION.JAVA","Context is null");
			  px = 150;
		  } else {
			  px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
		  }
		  return px;
	}

	/**
	 * Inverse of convertDpToPx, but with no null check, so a null context throws; it also
	 * truncates, e.g. 100 px at density 3 gives 33.
	 */
	public static int convertPxToDp(Context context, float px){
		return (int) (px / context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Splits a decimal count of seconds, e.g. "3725" gives hours 1, minutes 62 - 60 = 2 and
	 * seconds 3725 - 3720 = 5, so "01:02:05". Hours are not wrapped at 24 ("90000" gives
	 * "25:00:00"), and a non-numeric string throws NumberFormatException.
	 */
	public static String convertSecondsSinceMidnightToTime(String secondsSinceMidnight){
		int secondsInt = Integer.parseInt(secondsSinceMidnight);
		int hours = secondsInt / 3600;
		int minutes = secondsInt / 60 - hours * 60;
		int seconds = secondsInt - (minutes * 60 + hours * 3600);
		String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
		Log.d("Time === ", time);
		return time;
	}

	/**
	 * Returns the current moment shifted by daysFromNow calendar days (a negative value goes
	 * back), formatted in UTC with an offset field.
	 */
	public static String convertLocalTimeToUTC(int daysFromNow){
		SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormatLocal.setTimeZone(TimeZone.getDefault());
		// Formatting and then parsing the current time drops its milliseconds; if the parse fails,
		// the calendar keeps the unrounded current time from getInstance.
		String currentLocalTime = dateFormatLocal.format(new Date());
		Calendar calendar = Calendar.getInstance();
		try{
			Date date = dateFormatLocal.parse(currentLocalTime);
			calendar.setTime(date);
		} catch (java.text.ParseException ex) {
			ex.printStackTrace();
		}

		// Calendar.add carries across month and year ends, e.g. adding 1 to the 31st moves to the
		// 1st of the next month.
		calendar.add(Calendar.DAY_OF_MONTH, daysFromNow);
		Log.d("Local Date String", currentLocalTime);
		SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
		dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		String dateStringUTC = dateFormatUTC.format(calendar.getTime());
		Log.d("UTC Date String ----> ", dateStringUTC);
		return dateStringUTC;
	}

	/**
	 * 12-hour clock with an AM/PM marker, in the device's zone.
	 */
	public static String getLocalDateTime(){
		SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy/MM/dd hh:mm a");
		dateFormatLocal.setTimeZone(TimeZone.getDefault());
		String currentLocalTime = dateFormatLocal.format(new Date());
		return currentLocalTime;
	}

	/**
	 * Same layout as the result of getLocalAOCDateFormatFromUTCDateString: 24-hour time, with date
	 * and time joined by a colon.
	 */
	public static String getLocalDateTimeAOCFormat(){
		SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyyMMdd:HHmm");
		dateFormatLocal.setTimeZone(TimeZone.getDefault());
		String currentLocalTime = dateFormatLocal.format(new Date());
		return currentLocalTime;
	}

	/**
	 * Parses a UTC timestamp and rewrites it in the device's zone in the layout chosen by
	 * formatType, returning null if parsing fails. For example, 14:30:00Z on a device two hours
	 * ahead of UTC comes out as 1630 under "AOC" and as 04:30 PM under the other layouts.
	 */
	public static String convertUTCToLocalTime(String dateStringUTC, String formatType){

		String dateStringLocal;
		SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// Turns a literal Z into an explicit zero offset for the offset field of the T pattern to
		// read.
		if (dateStringUTC.contains("Z")){
			dateStringUTC = dateStringUTC.replace("Z", "+00:00");
		}
		// Strings without a T are read with the space-separated pattern and treated as UTC through
		// the zone set below.
		if (dateStringUTC.contains("T")){
			dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
		}
		dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

		SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd 'at' hh:mm a");

		// formatType is compared with equals, so it must not be null; any value other than "AOC"
		// or "TICKET" keeps the 'at' layout.
		if(formatType.equals("AOC")){
			dateFormatLocal = new SimpleDateFormat("yyyyMMdd HHmm");
		}else if(formatType.equals("TICKET")){
			dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
		}

		dateFormatLocal.setTimeZone(TimeZone.getDefault());
		dateStringLocal = null;
		try {
			dateStringLocal = dateFormatLocal.format(dateFormatUTC.parse(dateStringUTC));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Log.d("UTC = " + dateStringUTC, "Local = " + dateStringLocal);
		return dateStringLocal;
	}

	/**
	 * Current moment in the same UTC layout as convertLocalTimeToUTC(0).
	 */
	public static String convertLocalTimeToUTC(){
		SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormatLocal.setTimeZone(TimeZone.getDefault());

		String dateStringLocal = dateFormatLocal.format(new Date());

		SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
		dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		String dateStringUTC = dateFormatUTC.format(new Date());
		return dateStringUTC;
	}

	/**
	 * Same parsing as convertUTCToLocalTime, but it always writes the colon-joined layout that
	 * getLocalDateTimeAOCFormat uses; returns null on a parse failure.
	 */
	public static String getLocalAOCDateFormatFromUTCDateString(String dateStringUTC){
		SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		if (dateStringUTC.contains("Z")){
			dateStringUTC = dateStringUTC.replace("Z", "+00:00");
		}
		if (dateStringUTC.contains("T")){
			dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
		}
		dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

		SimpleDateFormat dateFormatLocal;

		dateFormatLocal = new SimpleDateFormat("yyyyMMdd:HHmm");

		dateFormatLocal.setTimeZone(TimeZone.getDefault());
		String dateStringLocal = null;
		try {
			dateStringLocal = dateFormatLocal.format(dateFormatUTC.parse(dateStringUTC));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Log.d("UTC = " + dateStringUTC, "Local = " + dateStringLocal);
		return dateStringLocal;
	}

	/**
	 * Gets epoch milliseconds by parsing the UTC string, writing it as a local-zone string and
	 * parsing that string back in the same zone; a return of 0 means the input could not be
	 * parsed.
	 */
	public static long convertTimeStringToMilliseconds(String dateStringUTC) {

		String dateStringLocal;
		SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		if (dateStringUTC.contains("Z")) {
			dateStringUTC = dateStringUTC.replace("Z", "+00:00");
		}
		if (dateStringUTC.contains("T")) {
			dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
		}
		dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

		SimpleDateFormat dateFormatLocal;


		dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


		dateFormatLocal.setTimeZone(TimeZone.getDefault());
		dateStringLocal = null;
		try {
			dateStringLocal = dateFormatLocal.format(dateFormatUTC.parse(dateStringUTC));
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
		long timeMilliseconds = 0;
		Date mDate;

		Log.d("UTC = " + dateStringUTC, "Local = " + dateStringLocal);
		try {
			mDate = dateFormatLocal.parse(dateStringLocal);
			timeMilliseconds = mDate.getTime();
			Log.d("Date in milli :: ", String.valueOf(timeMilliseconds));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return timeMilliseconds;
	}

	/**
	 * Unlike the other parsers, neither pattern here has an offset field or a UTC zone. The string
	 * is read in the device's zone and any trailing offset text is ignored, so the result is the
	 * clock time as written, e.g. "…T14:30:15Z" gives 15 + 30*60 + 14*3600 = 52215. An unparseable
	 * string also gives 0, the same value as midnight.
	 */
	public static int convertUTCToSecondsSinceMidiNight(String dateStringUTC){
		SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (dateStringUTC.contains("Z")){
			dateStringUTC = dateStringUTC.replace("Z", "+00:00");
		}
		if (dateStringUTC.contains("T")){
			dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		}

		int secondsFromMidnight = 0;
		try {
			Date udate = dateFormatUTC.parse(dateStringUTC);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(udate);
			secondsFromMidnight = calendar.get(Calendar.SECOND) +
					calendar.get(Calendar.MINUTE) * 60 +
					calendar.get(Calendar.HOUR_OF_DAY) * 3600;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return secondsFromMidnight;
	}

}
