/*
 * Does date arithmetic and German-language formatting with the default time zone and calendar. The
 * three "between" methods each compare a different unit: whole calendar days with the time of day
 * removed, month numbers, and year numbers. formatRelativeTimestamp combines them. It takes
 * seconds since the epoch and picks a form by the day distance from now: today, yesterday, a
 * weekday name, or a dd.MM. date that gets a year only when the current year is later. Every form
 * ends with the time of day.
 */
package app.util2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class DateUtils {
    public static final DateUtils INSTANCE = new DateUtils();

    private DateUtils() {
    }

    // Calendar days between both instants, ignoring the time of day
    public static final long daysBetween(long startMillis, long endMillis) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(startMillis);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(endMillis);
        Calendar startDay = Calendar.getInstance();
        // Each copy keeps its instant's own zone; its time of day is zeroed to midnight.
        startDay.setTimeZone(start.getTimeZone());
        startDay.setTimeInMillis(start.getTimeInMillis());
        Calendar endDay = Calendar.getInstance();
        endDay.setTimeZone(end.getTimeZone());
        endDay.setTimeInMillis(end.getTimeInMillis());
        // Zeroing only the clock fields keeps each date, so 23:00 on one day and 01:00 on the next
        // become two midnights one day apart.
        startDay.set(Calendar.HOUR_OF_DAY, 0);
        startDay.set(Calendar.MINUTE, 0);
        startDay.set(Calendar.SECOND, 0);
        startDay.set(Calendar.MILLISECOND, 0);
        endDay.set(Calendar.HOUR_OF_DAY, 0);
        endDay.set(Calendar.MINUTE, 0);
        endDay.set(Calendar.SECOND, 0);
        endDay.set(Calendar.MILLISECOND, 0);
        // Taking the absolute difference makes the argument order irrelevant. Rounding after
        // dividing by 86,400,000 ms absorbs 23- or 25-hour days around daylight-saving changes;
        // for example, 23 hours rounds to 1.
        return Math.round(Math.abs(endDay.getTimeInMillis() - startDay.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));
    }

    public static String formatDate$default(DateUtils dateUtils, long millis, boolean includeYear, int mask, Object handler) {
        // Bit 2 set in mask means includeYear was not supplied, so it defaults to true.
        if ((mask & 2) != 0) {
            includeYear = true;
        }
        return dateUtils.formatDate(millis, includeYear);
    }

    private final String formatTimeOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        StringBuilder sb = new StringBuilder();
        sb.append(hour);
        sb.append(':');
        // Hours are not padded but minutes are padded to two digits, so 9:05 becomes "9:05 Uhr".
        sb.append(minute < 10 ? "0" + minute : String.valueOf(minute));
        sb.append(" Uhr");
        return sb.toString();
    }

    private final String getWeekdayName(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Maps Calendar.DAY_OF_WEEK, from Sunday = 1 to Saturday = 7, to German weekday names.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return "Sonntag";
            case Calendar.MONDAY:
                return "Montag";
            case Calendar.TUESDAY:
                return "Dienstag";
            case Calendar.WEDNESDAY:
                return "Mittwoch";
            case Calendar.THURSDAY:
                return "Donnerstag";
            case Calendar.FRIDAY:
                return "Freitag";
            case Calendar.SATURDAY:
                return "Samstag";
            default:
                return "Sonntag";
        }
    }

    public static final int monthsBetween(long startMillis, long endMillis) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(startMillis);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(endMillis);
        int startYear = start.get(Calendar.YEAR);
        int startMonth = start.get(Calendar.MONTH);
        // Counts month boundaries only and ignores the day: January 31 to February 1 gives 1, and
        // an end before the start gives a negative count.
        return (((end.get(Calendar.YEAR) - startYear) * 12) + end.get(Calendar.MONTH)) - startMonth;
    }

    public static final int yearsBetween(long startMillis, long endMillis) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(startMillis);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(endMillis);
        int startYear = start.get(Calendar.YEAR);
        // Takes the difference of the year numbers, so December 31 to January 1 of the next year
        // gives 1.
        return end.get(Calendar.YEAR) - startYear;
    }

    public static final int currentTimeSeconds() {
        // Truncates milliseconds to whole seconds, then narrows the result to int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public final String formatDate(long millis, boolean includeYear) {
        String pattern;
        // Uses Locale.GERMAN with digit-only patterns; the short pattern keeps its trailing dot,
        // as in "05.03.".
        Locale locale = Locale.GERMAN;
        if (includeYear) {
            pattern = "dd.MM.yyyy";
        } else {
            pattern = "dd.MM.";
        }
        return new SimpleDateFormat(pattern, locale).format(new Date(millis));
    }

    public final String formatDuration(int totalSeconds) {
        String result;
        if (totalSeconds < 0) {
            // A negative duration shows as zero.
            return "0:00";
        }
        int hours = totalSeconds / 3600;
        int remainder = totalSeconds - (hours * 3600);
        int minutes = remainder / 60;
        int seconds = remainder - (minutes * 60);
        String minutesText = String.valueOf(minutes);
        String hoursText = "";
        // Hours appear only when nonzero, and only then are minutes zero-padded. Example: 3725
        // splits into 1 h, remainder 125, then 2 min and 5 s, giving "1:02:05"; 65 gives "1:05".
        if (hours > 0) {
            hoursText = hours + ":";
            if (minutes < 10) {
                minutesText = "0" + minutesText;
            }
        }
        String prefix = hoursText + minutesText + ":";
        if (seconds < 10) {
            result = prefix + "0" + seconds;
        } else {
            result = prefix + seconds;
        }
        return result;
    }

    public final String formatRelativeTimestamp(int timestampSeconds) {
        long currentTimeMillis = System.currentTimeMillis();
        // Widening to long before multiplying by 1000 keeps the product from overflowing int.
        long millis = (long) timestampSeconds * 1000;
        // daysBetween is absolute, so a timestamp in the future is labelled by its distance in the
        // same way as a past one.
        long daysBetween = daysBetween(millis, currentTimeMillis);
        if (daysBetween == 0) {
            return "Heute " + formatTimeOfDay(millis);
        }
        if (daysBetween == 1) {
            return "Gestern " + formatTimeOfDay(millis);
        }
        // Reached only for distances other than 0 and 1, so seven days or more fall back to the
        // date.
        if (daysBetween <= 1 || daysBetween >= 7) {
            return formatDate(millis, yearsBetween(millis, currentTimeMillis) > 0) + " " + formatTimeOfDay(millis);
        }
        // A distance of two to six days shows the weekday name, as in "Mittwoch 14:30 Uhr".
        return getWeekdayName(millis) + " " + formatTimeOfDay(millis);
    }
}
