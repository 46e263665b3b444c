/*
 * Formats milliseconds as whole seconds followed by timeText when under a minute, otherwise as
 * zero-padded mm:ss.
 */
package com.fendenix.poool.billliard1.utils;

public class TimeFormatter {

	public static String formatTime(String timeText, long milliseconds) {
		
		String minuteText = "", secondText = "";

		int totalSeconds = Math.round(milliseconds / 1000);
		int mins;
		int secs;
		String timeStr = "";
		if (totalSeconds < 60){
		 timeStr += totalSeconds + " " + timeText;
		}
		else{
		 // For example, 125000 ms is 125 seconds, which gives 2 and 5 and prints "02:05". Minutes
		 // above 99 print unpadded, as in "100:00".
		 mins = (int) Math.floor(totalSeconds / 60);
		 secs = totalSeconds - (mins * 60);
		 if (mins < 10){
			 minuteText = "0" + mins;
		 }
		 else{
			 minuteText = "" + mins;
		 }
		 if (secs < 10){
			 secondText = "0" + secs;
		 }
		 else{
			 secondText = "" + secs;
		 }
		 timeStr += minuteText + ":" + secondText;
		}
		
		return timeStr;
	}

}
