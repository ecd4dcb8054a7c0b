package cz.draviria.client.misc;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * DateTime is a wrapper for Calendar class which provides easy
 * and readable access to the system date and time.
 */
public class DateTime {
	/**
	 * Stays null when built from an empty string; every accessor, add and format method then
	 * throws, so check isSet() first.
	 */
	private Calendar c = null;

	/**
	 * Construct this object from a string.
	 */
	public DateTime(String t) {
		// A null argument throws here; only the empty string gives an unset object.
		if (!t.equalsIgnoreCase("")) {
			c = Calendar.getInstance();
			
			t = t.replace('T', ' '); // accept the ISO 8601 'T' date/time separator
	        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	        try {
	            // On a parse failure c keeps the current time from getInstance, so the object is
	            // still set.
	            c.setTime(dateFormat.parse(t));
	        } catch (ParseException e) {
	        	Log.e(Misc.KIWI_TAG, "DateTime ERROR:", e);
	            e.printStackTrace();
	        }
		}
	}

	/**
	 * Construct this object from an existing Calendar object.
	 */
	public DateTime(Calendar cc) {
		c = cc;
	}

	/**
	 * Return the current date.
	 */
    public static DateTime getDate() {
    	Calendar c1 = Calendar.getInstance();
    	return new DateTime(c1);
    }
    
    /**
	 * Return true if calendar stuff is set for this object.
	 */
    public boolean isSet() {
    	return c != null;
    }

    /**
	 * Return current year.
	 */
	public int year() {
		return c.get(Calendar.YEAR);
	}
/**
	 * Return current month.
	 */
	public int month() {
		// Calendar.MONTH is zero-based, so January yields 1.
		return c.get(Calendar.MONTH) + 1;
	}
/**
	 * Return current day of month.
	 */
	public int day() {
		return c.get(Calendar.DAY_OF_MONTH);
	}
/**
	 * Return current hour.
	 */
	public int hour() {
		return c.get(Calendar.HOUR_OF_DAY);
	}
/**
	 * Return current minute.
	 */
	public int minute() {
		return c.get(Calendar.MINUTE);
	}
/**
	 * Return current second.
	 */
	public int second() {
		return c.get(Calendar.SECOND);
	}
/**
	 * Return current day of week. 0 means Monday.
	 */
	public int dayOfWeek() {
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7: Monday gives (2+5)%7=0 and Sunday gives
		// (1+5)%7=6.
		return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	/**
	 * Add one month to this object.
	 */
	public void addMonth() {
		c.add(Calendar.MONTH, 1);
	}
/**
	 * Add one week to this object.
	 */
	public void addWeek() {
		c.add(Calendar.DATE, 7);
	}
/**
	 * Add one day this this object.
	 */
	public void addDay() {
		c.add(Calendar.DATE, 1);
	}
/**
	 * Add three days to this object.
	 */
	public void addWorkDay() {
		// Always three calendar days, whatever the weekday.
		c.add(Calendar.DATE, 3);
	}
	
	/**
	 * Return the time in milliseconds since the epoch.
	 */
	public long getTimeInMillis() {
		return c.getTimeInMillis();
	}

	/**
	 * Compare second level precision of two dates.
	 * If either date is not set, false will be returned.
	 */
	public boolean equal(DateTime dt) {
		// Milliseconds are truncated, so 1000 ms and 1999 ms both count as second 1 and compare
		// equal.
		return isSet() && dt.isSet() && (c.getTimeInMillis()/1000) == (dt.c.getTimeInMillis()/ 1000);
	}
	/**
	 * Compare second level precision of two dates.
	 * If either date is not set, true will be returned.
	 */
	public boolean less(DateTime dt) {
		return !isSet() || !dt.isSet() || (c.getTimeInMillis()/1000) < (dt.c.getTimeInMillis()/ 1000);
	}
	/**
	 * Compare day level precision of two dates
	 * If either date is not set, true will be returned.
	 */
	public boolean lessDay(DateTime dt) {
		// Days are the local calendar dates, so the boundary is local midnight.
		return !isSet() || !dt.isSet() || c.get(Calendar.YEAR) * 400 + c.get(Calendar.DAY_OF_YEAR) < dt.c.get(Calendar.YEAR) * 400 + dt.c.get(Calendar.DAY_OF_YEAR);
	}
	
	/**
	 * Returns string representation of this date.
	 */
	public String getStringDate() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return dateFormat.format(c.getTime());
	}
	
	/**
	 * Returns string representation of the time.
	 */
	public String getStringTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		return dateFormat.format(c.getTime());
	}
}
