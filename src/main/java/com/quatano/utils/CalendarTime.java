/*
 * Holds one Calendar instant, either now or built from fields whose month is 1-based and shifted
 * to Calendar's 0-based month (month 3 becomes index 2, March). Equality and hashing use only the
 * epoch milliseconds, so equal instants compare equal.
 */
package com.quatano.utils;

import java.util.Calendar;

public final class CalendarTime {

	private Calendar calendar;
	
	public CalendarTime() {
		calendar = Calendar.getInstance();
	}
	
	public CalendarTime(int year, int month, int day, int hourOfDay, int minute, int second, int millisecond) {
		calendar = Calendar.getInstance();
		calendar.set(year, month-1, day, hourOfDay, minute, second);
		calendar.set(Calendar.MILLISECOND, millisecond);
	}
	
	public long getMillis() {
		return calendar.getTimeInMillis();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof CalendarTime))
			return false;
		
		CalendarTime ct = (CalendarTime)o;
		return calendar.getTimeInMillis() == ct.calendar.getTimeInMillis();
	}

	@Override
	public int hashCode() {
		return Long.valueOf(calendar.getTimeInMillis()).hashCode();
	}
}
