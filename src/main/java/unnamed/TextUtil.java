/*
 * Static text helpers. They check required input and report failures through Dialogs, and they
 * build compact timestamps (yyyyMMddHHmmss) and dates (yyyyMMdd) in the default time zone. They
 * also parse compact timestamps back into a Date and format dates as yyyy.MM.dd HH:mm:ss. The rest
 * turn hex text into bytes or a DataInputStream, clean decimal text and check digit strings.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

final class TextUtil {

	// Validates text against a minimum length, and trims whitespace from the
	// result. Reports a message and returns null on failure.
	public static String trimAndCheck(final DataView context, final String value,
			final String propertyName, final int minLength) {
		final String trimmed;
		// A null value makes trim throw NullPointerException; text that is empty or all whitespace
		// shows the required-field message.
		if ((trimmed = value.trim()) == null || trimmed.equals("")) {
			Dialogs.showMessage(Strings.requiredMessage + Strings.fieldPrefix + "[" + propertyName + "]",
					context);
			return null;
		}
		// The length is checked after trimming: "  ab " with minLength 3 trims to "ab" and fails.
		if (trimmed.length() < minLength) {
			Dialogs.showMessage(Strings.minLengthMessage + " " + minLength + Strings.fieldPrefix + "["
					+ propertyName + "]", context);
			return null;
		}
		return trimmed;
	}

	// Returns the current day+time as a compact timestamp.
	public static String currentTimestamp() {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		// The year is not padded, while each later field below 10 gets a leading zero, e.g. hour 9
		// becomes "09".
		String result = Integer.toString(calendar.get(Calendar.YEAR), 10);

		final int month;
		// Calendar months are zero-based, hence the +1.
		if ((month = calendar.get(Calendar.MONTH) + 1) < 10) {
			result += "0";
		}
		result += month;

		final int dayOfMonth;
		if ((dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)) < 10) {
			result += "0";
		}
		result += dayOfMonth;

		final int hour;
		if ((hour = calendar.get(Calendar.HOUR_OF_DAY)) < 10) {
			result += "0";
		}
		result += hour;

		final int minute;
		if ((minute = calendar.get(Calendar.MINUTE)) < 10) {
			result += "0";
		}
		result += minute;

		final int second;
		if ((second = calendar.get(Calendar.SECOND)) < 10) {
			result += "0";
		}
		result += second;
		return result;
	}

	/**
	 * Uses the calendar's own fields and zone, giving yyyyMMdd with month and day zero-padded to
	 * two digits.
	 */
	public static String formatCompactDate(final Calendar calendar) {
		String result = Integer.toString(calendar.get(Calendar.YEAR), 10);
		final int month;
		if ((month = calendar.get(Calendar.MONTH) + 1) < 10) {
			result += "0";
		}
		result += month;
		final int dayOfMonth;
		if ((dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)) < 10) {
			result += "0";
		}
		result += dayOfMonth;
		return result;
	}
	
	public static String currentDate() {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		return formatCompactDate(calendar);
	}

	public static String yesterdayDate() {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		// Steps back a fixed 86,400,000 ms (24 hours) from now rather than one calendar day, then
		// formats that instant.
		calendar.setTime(new Date(calendar.getTime().getTime() - 86400000L));
		return formatCompactDate(calendar);
	}

	// Parses a compact yyyyMMddHHmmss timestamp; shorter text yields the current time.
	public static Date parseTimestamp(final String text) {
		final Calendar result = Calendar.getInstance();
		// At least 14 characters are required, and any beyond 14 are ignored. A non-digit field
		// throws NumberFormatException, and Calendar's default leniency rolls out-of-range values
		// over.
		if (text != null && text.length() > 13) {
			result.set(Calendar.YEAR, Integer.parseInt(text.substring(0, 4), 10));
			result.set(Calendar.MONTH, Integer.parseInt(text.substring(4, 6), 10) - 1);
			result.set(Calendar.DATE, Integer.parseInt(text.substring(6, 8), 10));
			result.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(8, 10), 10));
			result.set(Calendar.MINUTE, Integer.parseInt(text.substring(10, 12), 10));
			result.set(Calendar.SECOND, Integer.parseInt(text.substring(12, 14), 10));
			// Zeroing milliseconds lets equal text give equal Dates; shorter text returns the
			// current time with its milliseconds.
			result.set(Calendar.MILLISECOND, 0);
		}
		return result.getTime();
	}

	public static DataInputStream hexToDataStream(final String text) {
		// Wraps the decoded bytes so callers can read primitives from them in order.
		return new DataInputStream(new ByteArrayInputStream(Codec.decode(text)));
	}

	public static String formatMillis(final long timestamp) {
		// The argument is milliseconds since the epoch.
		final Date date = new Date();
		date.setTime(timestamp);
		return formatDateTime(date);
	}

	public static String formatDateTime(final Date date) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		// With a null date, the current time is formatted.
		if (date != null) {
			calendar.setTime(date);
		}
		// Produces yyyy.MM.dd HH:mm:ss, with month, day, hour, minute and second padded to two
		// digits, e.g. minute 5 becomes "05".
		final StringBuffer dateTime = new StringBuffer(Integer.toString(calendar
				.get(Calendar.YEAR), 10));
		dateTime.append(".");

		final int month;
		if ((month = calendar.get(Calendar.MONTH) + 1) < 10) {
			dateTime.append("0");
		}
		dateTime.append(Integer.toString(month, 10));
		dateTime.append(".");

		final int dayOfMonth;
		if ((dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)) < 10) {
			dateTime.append("0");
		}
		dateTime.append(Integer.toString(dayOfMonth, 10));
		dateTime.append(" ");

		final int hour;
		if ((hour = calendar.get(Calendar.HOUR_OF_DAY)) < 10) {
			dateTime.append("0");
		}
		dateTime.append(Integer.toString(hour, 10));
		dateTime.append(":");

		final int minute;
		if ((minute = calendar.get(Calendar.MINUTE)) < 10) {
			dateTime.append("0");
		}
		dateTime.append(Integer.toString(minute, 10));
		dateTime.append(":");

		final int second;
		if ((second = calendar.get(Calendar.SECOND)) < 10) {
			dateTime.append("0");
		}
		dateTime.append(Integer.toString(second, 10));
		return dateTime.toString();
	}

	public static String formatTimestamp(final String timestamp) {
		// Only inserts separators into the first 14 characters, without checking them. Shorter
		// text throws StringIndexOutOfBoundsException.
		return timestamp.substring(0, 4) + "." + timestamp.substring(4, 6) + "."
				+ timestamp.substring(6, 8) + " " + timestamp.substring(8, 10) + ":"
				+ timestamp.substring(10, 12) + ":" + timestamp.substring(12, 14);
	}

	public static String normalizeDecimal(final String text) {
		final StringBuffer buffer;
		// A null text throws NullPointerException from trim; empty or all-whitespace text gives
		// "0.00".
		if ((buffer = new StringBuffer(text.trim())).length() == 0) {
			return "0.00";
		}
		boolean decimal = false;
		// Keeps digits and the first '.', replaces every other character with '0' and preserves
		// the length; "-1.2.3" becomes "01.203".
		for (int x = 0; x < buffer.length(); x++) {
			if (buffer.charAt(x) < '0' || buffer.charAt(x) > '9') {
				if (buffer.charAt(x) == '.' && decimal == false) {
					decimal = true;
				} else {
					buffer.setCharAt(x, '0');
				}
			}
		}
		return buffer.toString();
	}

	public static byte[] hexToBytes(final String text) {
		// Null gives null, and empty text gives an empty array.
		if (text == null) {
			return null;
		}
		if (text.length() == 0) {
			return new byte[0];
		}

		// An odd length rounds up, so "abc" gives two bytes, the second from "c" alone. Non-hex
		// characters throw NumberFormatException.
		final int size = text.length() / 2;
		int arraySize;
		if (text.length() % 2 != 0) {
			arraySize = size + 1;
		} else {
			arraySize = size;
		}
		final byte[] ret = new byte[arraySize];

		final int length = text.length();
		for (int x = 0; x < arraySize; x++) {
			// Each byte takes two hex characters, starting at index 2x, the last of an odd count one.
			// For example, "0aff" gives {10, -1}, because the cast keeps only the low 8 bits.
			final int y = x << 1;
			ret[x] = (byte) Integer.parseInt(text.substring(y,
					((length - y) < 2) ? y + 1 : y + 2), 16);
		}
		return ret;
	}

	public static boolean isNumeric(final String text) {
		if (text == null || text.length() == 0) {
			return false;
		}
		for (int x = 0; x < text.length(); x++) {
			// '+' is allowed anywhere, so "1+2" passes while "-1" and "1.5" fail.
			// Character.isDigit also accepts non-ASCII Unicode digits.
			if (Character.isDigit(text.charAt(x)) == false && text.charAt(x) != '+') {
				return false;
			}
		}
		return true;
	}
}
