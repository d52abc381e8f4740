package cn.renvario.holy.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. Stored dates (plan startDay and duedate, note dates, history and fav timestamps read
 * with datetime(...,'localtime')) are local "yyyy-MM-dd HH:mm:ss"; sync timestamps are the same
 * format in UTC, as SQLite's CURRENT_TIMESTAMP writes them.
 */
public class TimeUtil {

    public static final String DATETIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE = "yyyy-MM-dd";
    private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};

    private static String format(String pattern, Date d) {
        return new SimpleDateFormat(pattern, Locale.US).format(d);
    }

    private static String gmt(long mills) {
        SimpleDateFormat f = new SimpleDateFormat(DATETIME, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(mills));
    }

    /**
     * Local "yyyy-MM-dd HH:mm:ss" to milliseconds; a bare "yyyy-MM-dd" is taken as midnight. 0 when
     * the text does not parse.
     */
    public static long dateToMills(String date) {
        Date d = stringDateToDate(date);
        return d == null ? 0 : d.getTime();
    }

    public static String millsToGmtDateTime(long mills) {
        return gmt(mills);
    }

    public static String millsToMonthYear(long mills) {
        return format("MM/yyyy", new Date(mills));
    }

    /** "MMdd", the date key of a book's daily article. */
    public static String getMMDDFormattedDate(Date d) {
        return format("MMdd", d);
    }

    public static String getYYYYMMDDFormattedDate(Date d) {
        return format("yyyy年M月d日", d);
    }

    public static String getYYYYMMFormattedDate(Date d) {
        return format("yyyy年M月", d);
    }

    /** "yyyy-MM-dd" (no comma: the daily-verse pref stores "date,verse"). */
    public static String getFormattedDate(Date d) {
        return format(DATE, d);
    }

    public static Calendar getTodayAt(int hourOfDay, int minute) {
        Calendar c = Calendar.getInstance();
        setMidnight(c);
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        return c;
    }

    public static void setMidnight(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    public static Date getMidnight(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        setMidnight(c);
        return c.getTime();
    }

    /**
     * Parses the stored format, or a bare date; null for null or unparsable text.
     */
    public static Date stringDateToDate(String s) {
        if (s == null) return null;
        try {
            return new SimpleDateFormat(DATETIME, Locale.US).parse(s);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat(DATE, Locale.US).parse(s);
            } catch (ParseException e1) {
                return null;
            }
        }
    }

    public static String dateToStringDate(Date d) {
        return format(DATETIME, d);
    }

    public static boolean isSameYearMonth(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.MONTH) == b.get(Calendar.MONTH);
    }

    public static boolean isSameMonth(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return isSameYearMonth(ca, cb);
    }

    public static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Whether two stored date strings fall on the same local day; false if either does not parse. */
    public static boolean isTimeInSameDay(String a, String b) {
        Date da = stringDateToDate(a);
        Date db = stringDateToDate(b);
        return da != null && db != null && format(DATE, da).equals(format(DATE, db));
    }

    /**
     * b - a in the given Calendar field: YEAR, MONTH, or (any other, e.g. DATE) whole days;
     * positive when b is later.
     */
    public static int getDateDiff(Date a, Date b, int calendarField) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        int years = cb.get(Calendar.YEAR) - ca.get(Calendar.YEAR);
        if (calendarField == Calendar.YEAR) return years;
        if (calendarField == Calendar.MONTH) return years * 12 + cb.get(Calendar.MONTH) - ca.get(Calendar.MONTH);
        // rounding keeps whole days across a daylight-saving change (23 or 25 hours)
        return (int) Math.round((b.getTime() - a.getTime()) / 86400000.0);
    }

    /** Number of days in the current month. */
    public static int getMonthLastDay() {
        return Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static String getCurrentDate() {
        return dateToStringDate(new Date());
    }

    public static String getUTCDatetimeAsString() {
        return gmt(System.currentTimeMillis());
    }

    public static Calendar getOnlyDay(Calendar c) {
        Calendar day = (Calendar) c.clone();
        setMidnight(day);
        return day;
    }

    public static Date getOnlyDay(Date d) {
        return getMidnight(d);
    }

    /** e.g. ("\r\n星期", Monday, "\r\n") gives "\r\n星期一\r\n". */
    public static String getWeekDay(String startSplitter, Calendar c, String endSplitter) {
        return startSplitter + WEEK_DAYS[c.get(Calendar.DAY_OF_WEEK) - 1] + endSplitter;
    }

    /** month is 1-based; gives e.g. "周一". */
    public static String getWeekDay(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, day);
        return getWeekDay("周", c, "");
    }

    /**
     * "刚刚", "5分钟前", "3小时前", "昨天", "3天前", then the plain date.
     */
    public static String getChineseFriendlyTime(Date d) {
        if (d == null) return "";
        long minutes = (System.currentTimeMillis() - d.getTime()) / 60000;
        int days = getDateDiff(getMidnight(d), getMidnight(new Date()), Calendar.DATE);
        if (minutes < 1) return "刚刚";
        if (minutes < 60) return minutes + "分钟前";
        if (days == 0) return (minutes / 60) + "小时前";
        if (days == 1) return "昨天";
        if (days < 7) return days + "天前";
        return format(DATE, d);
    }
}
