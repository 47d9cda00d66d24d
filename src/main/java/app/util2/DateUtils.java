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
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startMillis);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(endMillis);
        Calendar calendar3 = Calendar.getInstance();
        // Each copy keeps its instant's own zone. Fields 11–14 are HOUR_OF_DAY, MINUTE, SECOND and
        // MILLISECOND, which are zeroed to midnight.
        calendar3.setTimeZone(calendar.getTimeZone());
        calendar3.setTimeInMillis(calendar.getTimeInMillis());
        Calendar calendar4 = Calendar.getInstance();
        calendar4.setTimeZone(calendar2.getTimeZone());
        calendar4.setTimeInMillis(calendar2.getTimeInMillis());
        calendar3.set(11, 0);
        calendar3.set(12, 0);
        calendar3.set(13, 0);
        calendar3.set(14, 0);
        calendar4.set(11, 0);
        calendar4.set(12, 0);
        calendar4.set(13, 0);
        calendar4.set(14, 0);
        // The absolute difference makes the argument order irrelevant.
        return Math.round(Math.abs(calendar4.getTimeInMillis() - calendar3.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));
    }

    public static String formatDate$default(DateUtils dateUtils, long millis, boolean includeYear, int mask, Object handler) {
        // When bit 2 of mask is set, includeYear was omitted by the caller and defaults to true.
        if ((mask & 2) != 0) {
            includeYear = true;
        }
        return dateUtils.formatDate(millis, includeYear);
    }

    /**
     * Uses 24-hour time with an unpadded hour in the default zone, for example "9:05 Uhr" or
     * "14:30 Uhr".
     */
    private final String formatTimeOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int hour = calendar.get(11);
        int minute = calendar.get(12);
        StringBuilder sb = new StringBuilder();
        sb.append(hour);
        sb.append(':');
        sb.append(minute < 10 ? "0" + minute : String.valueOf(minute));
        sb.append(" Uhr");
        return sb.toString();
    }

    private final String getWeekdayName(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
        switch (calendar.get(7)) {
            case 1:
                return "Sonntag";
            case 2:
                return "Montag";
            case 3:
                return "Dienstag";
            case 4:
                return "Mittwoch";
            case 5:
                return "Donnerstag";
            case 6:
                return "Freitag";
            case 7:
                return "Samstag";
            default:
                return "Sonntag";
        }
    }

    /**
     * Counts month boundaries and ignores the day, so the last day of one month to the first of
     * the next gives 1. The result is negative when end precedes start.
     */
    public static final int monthsBetween(long startMillis, long endMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startMillis);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(endMillis);
        int startYear = calendar.get(1);
        int startMonth = calendar.get(2);
        return (((calendar2.get(1) - startYear) * 12) + calendar2.get(2)) - startMonth;
    }

    /**
     * Differs only by year number, so the last day of one year to the first of the next gives 1.
     */
    public static final int yearsBetween(long startMillis, long endMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startMillis);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(endMillis);
        int startYear = calendar.get(1);
        return calendar2.get(1) - startYear;
    }

    public static final int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public final String formatDate(long millis, boolean includeYear) {
        String pattern;
        // Gives a two-digit day and month. The yearless form keeps its trailing dot.
        Locale locale = Locale.GERMAN;
        if (includeYear) {
            pattern = "dd.MM.yyyy";
        } else {
            pattern = "dd.MM.";
        }
        return new SimpleDateFormat(pattern, locale).format(new Date(millis));
    }

    /**
     * 59 gives "0:59", 65 gives "1:05", and 3725 gives "1:02:05". Minutes are padded only when
     * hours are shown. Negative input gives "0:00".
     */
    public final String formatDuration(int totalSeconds) {
        String result;
        if (totalSeconds < 0) {
            return "0:00";
        }
        int hours = totalSeconds / 3600;
        int remainder = totalSeconds - (hours * 3600);
        int minutes = remainder / 60;
        int seconds = remainder - (minutes * 60);
        String minutesText = String.valueOf(minutes);
        String hoursText = "";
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
        // Widened to long before multiplying so the millisecond value cannot overflow int.
        long millis = (long) timestampSeconds * 1000;
        // Day 0 is "Heute" and day 1 is "Gestern". Days 2–6 show the weekday. Anything further
        // shows the date, with the year when the calendar years differ.
        long daysBetween = daysBetween(millis, currentTimeMillis);
        if (daysBetween == 0) {
            return "Heute " + formatTimeOfDay(millis);
        }
        if (daysBetween == 1) {
            return "Gestern " + formatTimeOfDay(millis);
        }
        if (daysBetween <= 1 || daysBetween >= 7) {
            return formatDate(millis, yearsBetween(millis, currentTimeMillis) > 0) + " " + formatTimeOfDay(millis);
        }
        return getWeekdayName(millis) + " " + formatTimeOfDay(millis);
    }
}
