/*
 * Converts int second counts, measured from the WGPSSEPOCH instant, into local clock, date and
 * weekday strings, and turns plain second counts into duration text. Each timestamp conversion
 * adds the count, as milliseconds, to WGPSSEPOCH and builds a UTC Calendar at that instant. It
 * then switches the Calendar to the default time zone, so field reads return local hour, minute,
 * AM/PM and weekday. getTodayZero gives local midnight on the same seconds scale, and the
 * today-or-earlier choices compare against it. The formatters built once in the static initializer
 * are shared by the methods that format Date values, and the static calendar is used only by
 * getFormattedDurationForSeconds3, which resets it on every call.
 */
package com.zenvavel.base.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ZENVAVELTime {
    
    /**
     * Millisecond instant that every second count here is measured from; getGMTSeconds subtracts
     * it when reading the clock, and the converters add it back when turning a count into a
     * Calendar. The class's own comments describe the result as seconds since 1/1/2000 GMT.
     */
    private static final long WGPSSEPOCH = 946684800000L;
    private static SimpleDateFormat format1;
    private static SimpleDateFormat timeFormat;
    private static SimpleDateFormat timeFormat2;
    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat shortDateFormat;
    /**
     * Shared and mutable: getFormattedDurationForSeconds3 overwrites its time on every call before
     * reading it.
     */
    private static Calendar calendar;
    
    
    static {
        // create our simple date format for later use
        format1 = (SimpleDateFormat)DateFormat.getTimeInstance();
        format1.applyLocalizedPattern("h:m a");
        
        timeFormat = (SimpleDateFormat)DateFormat.getTimeInstance();
        timeFormat.applyLocalizedPattern("h:mm a");
        
        timeFormat2 = (SimpleDateFormat)DateFormat.getTimeInstance();
        timeFormat2.applyLocalizedPattern("hh:mm:ss");
        
        dateFormat = (SimpleDateFormat)DateFormat.getDateInstance();
        dateFormat.applyLocalizedPattern("M/d/yy");
        
        // No pattern is applied, so this keeps the default locale's default date style;
        // getFuzzyDay uses it for days older than yesterday.
        shortDateFormat = (SimpleDateFormat)DateFormat.getDateInstance();
        
        calendar = Calendar.getInstance();
    }
    
    
    public static String getLocalTimeFromGMTSeconds(final int wgpssdate) {
        // The long literal makes the multiplication use long arithmetic, so large second counts
        // don't overflow int before the epoch is added.
        final long millis = wgpssdate * 1000L;
        final TimeZone timezone = TimeZone.getTimeZone("UTC");
        final Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTimeInMillis(WGPSSEPOCH + millis);
        final TimeZone local = TimeZone.getDefault();
        // Changing the zone keeps the instant and only changes how fields are computed, so MINUTE
        // and %tl below are local. %tl is the unpadded 12-hour hour, so 13:05 local gives "1:05";
        // the AM/PM marker comes separately from getMarkerFromGMTSeconds.
        calendar.setTimeZone(local);
        return String.format(Locale.getDefault(), "%tl:%02d", calendar, calendar.get(Calendar.MINUTE));
    }
    
    public static String getMarkerFromGMTSeconds(final int wgpssdate) {
        final long millis = wgpssdate * 1000L;
        final TimeZone timezone = TimeZone.getTimeZone("UTC");
        final Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTimeInMillis(WGPSSEPOCH + millis);
        final TimeZone local = TimeZone.getDefault();
        calendar.setTimeZone(local);
        // AM_PM is 0 for Calendar.AM, read in the local zone set just above.
        return (calendar.get(Calendar.AM_PM) == 0) ? "AM" : "PM";
    }
    
    public static int getTodayZero() {
        // getInstance(Locale) uses the default time zone, so clearing hour, minute, second and
        // millisecond yields local midnight of the current day, which is then expressed as whole
        // seconds after WGPSSEPOCH.
        final Calendar today_calendar = Calendar.getInstance(Locale.getDefault());
        today_calendar.set(Calendar.HOUR_OF_DAY, 0);
        today_calendar.set(Calendar.MINUTE, 0);
        today_calendar.set(Calendar.SECOND, 0);
        today_calendar.set(Calendar.MILLISECOND, 0);
        return (int)((today_calendar.getTimeInMillis() - WGPSSEPOCH) / 1000L);
    }
    
    public static String getWeekDayFromGMTSeconds(final int wgpssdate) {
        String retstr = "";
        final long millis = wgpssdate * 1000L;
        final TimeZone timezone = TimeZone.getTimeZone("UTC");
        final Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTimeInMillis(WGPSSEPOCH + millis);
        final TimeZone local = TimeZone.getDefault();
        calendar.setTimeZone(local);
        final int day_id = calendar.get(Calendar.DAY_OF_WEEK);
        // Day names are fixed English strings and are not localized.
        switch (day_id) {
            case Calendar.SUNDAY: {
                retstr = "Sunday";
                break;
            }
            case Calendar.MONDAY: {
                retstr = "Monday";
                break;
            }
            case Calendar.TUESDAY: {
                retstr = "Tuesday";
                break;
            }
            case Calendar.WEDNESDAY: {
                retstr = "Wednesday";
                break;
            }
            case Calendar.THURSDAY: {
                retstr = "Thursday";
                break;
            }
            case Calendar.FRIDAY: {
                retstr = "Friday";
                break;
            }
            case Calendar.SATURDAY: {
                retstr = "Saturday";
                break;
            }
            default: {
                retstr = "Unknown";
                break;
            }
        }
        return retstr;
    }
    
    public static String getLocalDateFromGMTSeconds(final int wgpssdate) {
        final long millis = wgpssdate * 1000L;
        final TimeZone timezone = TimeZone.getTimeZone("UTC");
        final Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTimeInMillis(WGPSSEPOCH + millis);
        final TimeZone local = TimeZone.getDefault();
        calendar.setTimeZone(local);
        // Unlike the SimpleDateFormat patterns, the marker here is lowercase and appended by hand,
        // giving for example "1:05 pm".
        final String ampm = (calendar.get(Calendar.AM_PM) == 0) ? "am" : "pm";
        return String.format(Locale.getDefault(), "%tl:%02d %s", calendar, calendar.get(Calendar.MINUTE), ampm);
    }
    
    /*
    / @return the number of seconds since 1/1/2000 GMT time
     */
    public static int getGMTSeconds() {
        final TimeZone timezone = TimeZone.getTimeZone("UTC");
        final Calendar calendar = Calendar.getInstance(timezone);
        final Long curr_time_msecs = calendar.getTimeInMillis();
        // Division truncates toward zero, and the long is then narrowed with intValue.
        final Long curr_time_secs = (curr_time_msecs - WGPSSEPOCH) / 1000L;
        return curr_time_secs.intValue();
    }
    
    /*
    / @return the number of seconds since 1/1/2000 GMT time, same as getGMTSeconds
     */
    public static int getLocalGMTSeconds() {
        // Same computation as getGMTSeconds; the Calendar's zone does not change getTimeInMillis,
        // which is the current instant in any zone.
        final TimeZone timezone = TimeZone.getTimeZone("UTC");
        final Calendar calendar = Calendar.getInstance(timezone);
        final Long curr_time_msecs = calendar.getTimeInMillis();
        final Long curr_time_secs = (curr_time_msecs - WGPSSEPOCH) / 1000L;
        return curr_time_secs.intValue();
    }
    
    public static String getFormattedDurationForSeconds(final int seconds) {
        String duration_string = "";
        // Thresholds are exclusive, so exactly 604800 gives "over a day." and exactly 86400 gives
        // the clock form. Negative input matches no branch and returns an empty string.
        if (seconds > 604800) {
            duration_string += "over a week.";
        }
        else if (seconds > 86400) {
            duration_string += "over a day.";
        }
        else if (seconds >= 0) {
            // For example, 3725 gives hour 1, minute (3725 - 3600) / 60 = 2 and second 5, which
            // prints "01:02:05".
            final int startHour = (seconds / 3600 > 0) ? (seconds / 3600) : 0;
            final int startMinute = (seconds - startHour * 3600) / 60;
            final int startSeconds = seconds - startHour * 3600 - startMinute * 60;
            duration_string += String.format("%02d:%02d:%02d", startHour, startMinute, startSeconds);
        }
        return duration_string;
    }
    
    public static String getFormattedDurationForSeconds2(final int seconds) {
        // Hours have no upper bound and leftover seconds are dropped, so 90000 gives "25:00".
        final int startHour = (seconds / 3600 > 0) ? (seconds / 3600) : 0;
        final int startMinute = (seconds - startHour * 3600) / 60;
        return String.format("%02d:%02d", startHour, startMinute);
    }
    
    public static String getFormattedDurationForSeconds3(final int seconds) {
        // The seconds are read from the Java epoch, with no WGPSSEPOCH added, and formatted in the
        // formatters' own zone; above one day the output is "M/d/yy", otherwise "h:mm a".
        calendar.setTimeInMillis(seconds * 1000L);
        return (seconds > 86400) ? dateFormat.format(calendar.getTime()) : timeFormat.format(calendar.getTime());
    }
    
    public static String getFuzzyTimeSince(final int seconds) {
        String duration_string = "";
        // Each unit is truncated, not rounded, and is singular only at exactly 1: 7300 seconds
        // gives 2 hours, printed as "2 hours.", while 60 gives "1 minute.".
        if (seconds < 60) {
            duration_string += "less than a minute ago.";
        }
        else if (seconds < 3600) {
            final int minutes = seconds / 60;
            duration_string += Integer.toString(minutes);
            switch (minutes) {
                case 1: {
                    duration_string += " minute.";
                    break;
                }
                default: {
                    duration_string += " minutes.";
                    break;
                }
            }
        }
        else if (seconds < 86400) {
            final int hours = seconds / 3600;
            duration_string += Integer.toString(hours);
            switch (hours) {
                case 1: {
                    duration_string += " hour.";
                    break;
                }
                default: {
                    duration_string += " hours.";
                    break;
                }
            }
        }
        else if (seconds < 604800) {
            final int days = seconds / 86400;
            duration_string += Integer.toString(days);
            switch (days) {
                case 1: {
                    duration_string += " day.";
                    break;
                }
                default: {
                    duration_string += " days.";
                    break;
                }
            }
        }
        else {
            duration_string += "over a week.";
        }
        return duration_string;
    }
    
    public static String getFuzzyTimeSince2(final int seconds) {
        String duration_string = "";
        if (seconds < 60) {
            duration_string += "less than a minute ago.";
        }
        else if (seconds < 86400) {
            // Under a day the output is zero-padded hours and minutes, so 3720 gives "01:02".
            final int numOfHours = seconds / 3600;
            final int numOfMinutes = seconds % 3600 / 60;
            duration_string = String.format("%02d:%02d", numOfHours, numOfMinutes);
        }
        else {
            // For example, 90061 gives 1 day; the 3661 left give 1 hour and the 61 left give 1
            // minute, printed as "1d 01:01".
            final int numOfDays = seconds / 86400;
            final int numOfHours = seconds % 86400 / 3600;
            final int numOfMinutes = seconds % 86400 % 3600 / 60;
            duration_string = String.format("%dd %02d:%02d", numOfDays, numOfHours, numOfMinutes);
        }
        return duration_string;
    }
    
    public static String getFuzzyTimeSince3(final int seconds) {
        String output;
        // Output is bare numbers with no unit words: "< 1" under a minute, and whole minutes under
        // an hour, so 150 gives "2". Longer spans use the same hh:mm and "Nd hh:mm" forms as
        // getFuzzyTimeSince2.
        if (seconds < 60) {
            output = String.format("< 1");
        }
        else if (seconds < 3600) {
            final int numOfMinutes = seconds / 60;
            output = String.format("%d", numOfMinutes);
        }
        else if (seconds < 86400) {
            final int numOfHours = seconds / 3600;
            final int numOfMinutes = seconds % 3600 / 60;
            output = String.format("%02d:%02d", numOfHours, numOfMinutes);
        }
        else {
            final int numOfDays = seconds / 86400;
            final int numOfHours = seconds % 86400 / 3600;
            final int numOfMinutes = seconds % 86400 % 3600 / 60;
            output = String.format("%dd %02d:%02d", numOfDays, numOfHours, numOfMinutes);
        }
        return output;
    }
    
    public static String getFuzzyTimeSince4(final int seconds) {
        String output;
        // The clock form covers the whole first day, so 3661 gives "01:01:01"; the two longer
        // outputs begin with a space.
        if (seconds < 86400) {
            final int numOfHours = seconds / 3600;
            final int numOfMinutes = seconds % 3600 / 60;
            final int numOfSeconds = seconds % 3600 % 60;
            output = String.format("%02d:%02d:%02d", numOfHours, numOfMinutes, numOfSeconds);
        }
        else if (seconds < 604800) {
            output = " over a day.";
        }
        else {
            output = " over a week.";
        }
        return output;
    }
    
    public static String getFuzzyTime(final int seconds) {
        final StringBuilder output = new StringBuilder();
        if (seconds < 60) {
            output.append("< 1 min");
        }
        else if (seconds < 3600) {
            final int numOfMinutes = seconds / 60;
            output.append(numOfMinutes).append(" min");
        }
        else if (seconds < 86400) {
            final int numOfHours = seconds / 3600;
            final int numOfMinutes = seconds % 3600 / 60;
            // A plural is chosen only when the count is above 1, so 1 gets "hr", and in the day
            // branch 0 hours reads "0 hour". For example, 3660 gives "1 hr 1 min".
            output.append(numOfHours).append((numOfHours > 1) ? " hrs" : " hr");
            output.append(" ").append(numOfMinutes).append(" min");
        }
        else {
            final int numOfDays = seconds / 86400;
            final int numOfHours = seconds % 86400 / 3600;
            final int numOfMinutes = seconds % 86400 % 3600 / 60;
            output.append(numOfDays).append((numOfDays > 1) ? " days" : " day");
            output.append(" ").append(numOfHours).append((numOfHours > 1) ? " hours" : " hour");
            output.append(" ").append(numOfMinutes).append(" min");
        }
        return output.toString();
    }
    
    public static String getFuzzyDay(final int seconds) {
        String retstr;
        // getTodayZero is local midnight on the same seconds scale. Values after it are Today,
        // values less than 86400 seconds before it are Yesterday, and older values show as a short
        // local date.
        if (getTodayZero() < seconds) {
            retstr = "Today";
        }
        else if (getTodayZero() - seconds < 86400) {
            retstr = "Yesterday";
        }
        else {
            final long millis = seconds * 1000L;
            final TimeZone timezone = TimeZone.getTimeZone("UTC");
            final Calendar calendar = Calendar.getInstance(timezone);
            calendar.setTimeInMillis(WGPSSEPOCH + millis);
            final TimeZone local = TimeZone.getDefault();
            calendar.setTimeZone(local);
            retstr = shortDateFormat.format(calendar.getTime());
        }
        return retstr;
    }
    
    public static String getTimeAndDatestampFromGMTSeconds(final int wgpssdate) {
        final long millis = wgpssdate * 1000L;
        final TimeZone timezone = TimeZone.getTimeZone("UTC");
        final Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTimeInMillis(WGPSSEPOCH + millis);
        final TimeZone local = TimeZone.getDefault();
        calendar.setTimeZone(local);
        final String ampm = (calendar.get(Calendar.AM_PM) == 0) ? "am" : "pm";
        // Each %t conversion consumes its own argument, so the calendar is passed four times. The
        // output is two-digit month, day and year, three spaces, then the unpadded hour, padded
        // minute and lowercase am/pm.
        return String.format(Locale.getDefault(), "%tm/%td/%ty   %tl:%02d %s", calendar, calendar, calendar, calendar, calendar.get(Calendar.MINUTE), ampm);
    }
    
    public static String getLocalTimeFromGMTSeconds2(final int wgpssdate) {
        final long millis = wgpssdate * 1000L;
        final TimeZone timezone = TimeZone.getTimeZone("UTC");
        final Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTimeInMillis(WGPSSEPOCH + millis);
        final TimeZone local = TimeZone.getDefault();
        calendar.setTimeZone(local);
        return timeFormat.format(calendar.getTime());
    }
    
    public static String getFormattedDateOrTimeFromGMTSeconds(final int wgpssdate) {
        final long millis = wgpssdate * 1000L;
        final TimeZone timezone = TimeZone.getTimeZone("UTC");
        final Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTimeInMillis(WGPSSEPOCH + millis);
        final TimeZone local = TimeZone.getDefault();
        calendar.setTimeZone(local);
        // Timestamps after today's local midnight print as "h:mm a" and earlier ones as "M/d/yy".
        // The formatters apply their own time zone to the Date, and the Calendar zone change above
        // does not set it.
        return (wgpssdate > getTodayZero()) ? timeFormat.format(calendar.getTime()) : dateFormat.format(calendar.getTime());
    }
}
