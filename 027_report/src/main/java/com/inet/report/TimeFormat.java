/*
 * Formats only the time of day of a Date, using fixed choices for clock type, am/pm placement,
 * digit style of each field and separators; parsing is not supported. format loads the date into
 * the instance's own calendar, and appendTime writes the fields in the order am/pm prefix, hour,
 * minute, second, am/pm suffix.
 */
package com.inet.report;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A class to construct the time format.
 */

public final class TimeFormat extends DateFormat {
	private final int twelveHour;							// 0 = 12 hour clock, otherwise 24 hour clock
	private final int amPmAfter;							// 0 = am/pm before the time, 1 = after
	private final int hourDisplay;							// 0 = 2 digit hour, 1 = 1 digit, 2 = none
	private final int minuteDisplay;						// 0 = 2 digit minute, 1 = 1 digit, 2 = none
	private final int secondDisplay;						// 0 = 2 digit second, 1 = 1 digit, 2 = none
	private final String hourSeparator;						// separator between hour and minute
	private final String minuteSeparator;					// separator between minute and second
	private final String amString;							// string to use for AM
	private final String pmString;							// string to use for PM
	private final char padChar;								// char to use for padding
															
	/**
	 * Shared by every format call on this instance; each call overwrites its time.
	 */
	final Calendar calendar = new GregorianCalendar();

	
	public TimeFormat(int twelveHour,int amPmAfter, int hourDisplay,int minuteDisplay,int secondDisplay,
		String hourSeparator,String minuteSeparator,String amString,String pmString,char padChar) 
	{
		this.twelveHour = twelveHour;
		this.amPmAfter = amPmAfter;
		this.hourSeparator = hourSeparator;  
		this.minuteSeparator = minuteSeparator;  
		this.amString = amString;
		this.pmString = pmString;
		this.padChar = padChar;
		
		// Only 0 and 1 are kept for each display style; any other value becomes 2, which leaves
		// that field out.
		switch (hourDisplay) {
		case 0						: this.hourDisplay = hourDisplay;
												break;
		case 1						: this.hourDisplay = hourDisplay;
												break;
		default						: this.hourDisplay = 2;
												break;
		}
		
		switch (minuteDisplay) {
		case 0						: this.minuteDisplay = minuteDisplay;
												break;
		case 1						: this.minuteDisplay = minuteDisplay;
												break;
		default						: this.minuteDisplay = 2;
												break;
		}		
		
		switch (secondDisplay) {
		case 0						: this.secondDisplay = secondDisplay;
												break;
		case 1						: this.secondDisplay = secondDisplay;
												break;
		default						: this.secondDisplay = 2;
												break;
		}		
	}
	

	private StringBuffer appendTime(Calendar cal, StringBuffer buf) 		
	{
		if (twelveHour == 0) {
			if (amPmAfter == 0) {
				// Calendar.AM_PM gives 0 for AM and 1 for PM; with an amPmAfter other than 0 or 1
				// no am/pm text is written at all.
				switch (cal.get(Calendar.AM_PM)) {
				case 0: buf.append(amString);
						break;
				case 1: buf.append(pmString);
				}
			}
		}

		// In 12-hour mode Calendar.HOUR runs 0 to 11, so midnight and noon give 0 and show as 12;
		// e.g. 00:05 shows hour 12 with the am string, and 13:05 shows 1 with the pm string.
		int hr_of_day = 	twelveHour == 0 ?
							cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR) :
							cal.get(Calendar.HOUR_OF_DAY);
		switch (hourDisplay) {
		case 0		: ReportViewerSupport.appendPadded(buf, hr_of_day, 2, padChar);
												break;
		case 1		: ReportViewerSupport.appendPadded(buf, hr_of_day, 0, padChar);
												break;
		default						:				break;
		}
		
		// The hour separator is written when the hour and any later field are shown, e.g. 9:07:30
		// with hour style 1, minutes hidden and second style 0 yields 9, the separator, then 30.
		if (hourDisplay < 2 && (minuteDisplay < 2 || secondDisplay < 2)) 
			buf.append(hourSeparator);
		
		switch (minuteDisplay) {
		case 0		: ReportViewerSupport.appendPadded(buf, cal.get(Calendar.MINUTE), 2, padChar);
												break;
		case 1		: ReportViewerSupport.appendPadded(buf, cal.get(Calendar.MINUTE), 0, padChar);
												break;
		default						:				break;
		}
		
		// The minute separator needs both minute and second shown.
		if (minuteDisplay < 2 && secondDisplay < 2) 
			buf.append(minuteSeparator);
		
		switch (secondDisplay) {
		case 0		: ReportViewerSupport.appendPadded(buf, cal.get(Calendar.SECOND), 2, padChar);
												break;
		case 1		: ReportViewerSupport.appendPadded(buf, cal.get(Calendar.SECOND), 0, padChar);
												break;
		default						:				break;
		}
	
		if (twelveHour == 0) {
			if (amPmAfter == 1) {
				switch (cal.get(Calendar.AM_PM)) {
				case 0: buf.append(amString);
						break;
				case 1: buf.append(pmString);
				}
			}
		}

		
		return buf;
	}

	
	public final StringBuffer format(Date d, StringBuffer buf, FieldPosition pos) {
		try {
			calendar.setTime(d);
			return appendTime(calendar, buf);
		} catch(Exception e) {
			return buf.append("("+e+")");
		}
	}
	

	public final Date parse(String src, ParsePosition pos)	{ 
		throw new UnsupportedOperationException();
	}

}
