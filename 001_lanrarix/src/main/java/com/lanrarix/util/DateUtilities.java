package com.lanrarix.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Date arithmetic in named units.
 */
public class DateUtilities {

	private DateUtilities() {
	}

	/**
	 * A unit of time that dates can be shifted by and differenced in. Not a Java enum:
	 * valueOf returns null for an unknown name.
	 */
	public static final class Unit {

		private static final long SECOND_MILLIS = 1000L;
		private static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
		private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
		private static final long DAY_MILLIS = 24 * HOUR_MILLIS;

		/** Names (singular and plural) to units, in listing order. */
		private static final Map<String, Unit> UNITS = new LinkedHashMap<String, Unit>();

		private static final Unit DAY = register(new Unit("day", Calendar.DAY_OF_MONTH, DAY_MILLIS + HOUR_MILLIS, false), "days");
		private static final Unit MONTH = register(new Unit("month", Calendar.MONTH, 31 * DAY_MILLIS, false), "months");
		private static final Unit YEAR = register(new Unit("year", Calendar.YEAR, 366 * DAY_MILLIS, false), "years");
		private static final Unit WEEK = register(new Unit("week", Calendar.WEEK_OF_YEAR, 7 * (DAY_MILLIS + HOUR_MILLIS), false), "weeks");
		private static final Unit HOUR = register(new Unit("hour", Calendar.HOUR_OF_DAY, HOUR_MILLIS, true), "hours");
		private static final Unit MINUTE = register(new Unit("minute", Calendar.MINUTE, MINUTE_MILLIS, true), "minutes");
		private static final Unit SECOND = register(new Unit("second", Calendar.SECOND, SECOND_MILLIS, true), "seconds");

		private final String name;
		private final int calendarField;
		/** Exact length for fixed units; for calendar units, at least the longest length. */
		private final long millis;
		private final boolean fixedLength;

		private Unit(String name, int calendarField, long millis, boolean fixedLength) {
			this.name = name;
			this.calendarField = calendarField;
			this.millis = millis;
			this.fixedLength = fixedLength;
		}

		private static Unit register(Unit unit, String plural) {
			UNITS.put(unit.name, unit);
			UNITS.put(plural, unit);
			return unit;
		}

		/**
		 * Looks a unit up by name, singular or plural, ignoring case.
		 *
		 * @return the unit, or null when the name is unknown or null
		 */
		public static Unit valueOf(String name) {
			if (name == null) {
				return null;
			}
			return UNITS.get(name.toLowerCase());
		}

		/**
		 * @return every accepted unit name
		 */
		public static String[] supportedUnitsList() {
			List<String> names = new ArrayList<String>(UNITS.keySet());
			return names.toArray(new String[names.size()]);
		}

		/**
		 * Shifts a time by value units using a Calendar in tz (the default zone when null).
		 *
		 * @return the shifted time in milliseconds
		 */
		public long add(int value, long timeMillis, TimeZone tz) {
			Calendar cal = Calendar.getInstance(tz == null ? TimeZone.getDefault() : tz);
			cal.setTimeInMillis(timeMillis);
			cal.add(calendarField, value);
			return cal.getTimeInMillis();
		}

		/**
		 * The time from d1 to d2 in this unit (negative when d2 is before d1), fractional.
		 * Calendar units count whole calendar steps in the default zone, then the fraction of
		 * the next step.
		 */
		public double diff(Date d1, Date d2) {
			long start = d1.getTime();
			long end = d2.getTime();
			if (fixedLength) {
				return (double) (end - start) / millis;
			}
			boolean negative = end < start;
			if (negative) {
				long tmp = start;
				start = end;
				end = tmp;
			}
			TimeZone tz = TimeZone.getDefault();
			// millis is at least the longest unit, so this under-counts and is raised step by step.
			long whole = (end - start) / millis;
			while (add(toInt(whole + 1), start, tz) <= end) {
				whole++;
			}
			long from = add(toInt(whole), start, tz);
			long to = add(toInt(whole + 1), start, tz);
			double result = whole + (double) (end - from) / (to - from);
			return negative ? -result : result;
		}

		private static int toInt(long value) {
			if (value > Integer.MAX_VALUE) {
				throw new IllegalArgumentException("Date difference too large");
			}
			return (int) value;
		}

		public String toString() {
			return name;
		}
	}
}
