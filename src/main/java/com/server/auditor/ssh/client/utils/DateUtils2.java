package com.server.auditor.ssh.client.utils;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the app stores them ("yyyy-MM-dd HH:mm:ss", UTC) and as the server sends them
 * ("yyyy-MM-dd'T'HH:mm:ss", UTC, optionally with fractions or a zone suffix, which are ignored).
 */
public final class DateUtils2 {

    private static final String STORED_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DateUtils2() {
    }

    private static SimpleDateFormat storedFormat() {
        SimpleDateFormat format = new SimpleDateFormat(STORED_FORMAT, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Parses a stored or server date; the 'T' separator is accepted too. */
    public static long parseToMillis(String date) throws ParseException {
        if (TextUtils.isEmpty(date)) {
            throw new ParseException("Empty date", 0);
        }
        return storedFormat().parse(date.trim().replace('T', ' ')).getTime();
    }

    /** Like {@link #parseToMillis(String)}, but 0 (long past) when the text is not a date. */
    public static long toMillis(String date) {
        try {
            return parseToMillis(date);
        } catch (ParseException e) {
            return 0;
        }
    }

    /** The date, or null when the text is not a date. */
    public static Date parseDate(String date) {
        try {
            return new Date(parseToMillis(date));
        } catch (ParseException e) {
            return null;
        }
    }

    /** Date in the stored form. */
    public static String fromDate(Date date) {
        return storedFormat().format(date);
    }

    public static String formatDate(Date date) {
        return fromDate(date);
    }

    /** A stored date for display in the device's locale; the text itself if it is no date. */
    public static String formatDate(String date) {
        Date parsed = parseDate(date);
        if (parsed == null) {
            return date;
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(parsed);
    }

    /** E.g. "5 minutes ago". */
    public static CharSequence formatRelative(long millis) {
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
    }

    private static long subscriptionRemainingMillis() {
        String validUntil = AppComponent.getInstance().getPreferences()
                .getString(AppSettings.KEY_SUBSCRIPTION_VALID_UNTIL, "");
        return toMillis(validUntil) - System.currentTimeMillis();
    }

    /** Division rounding toward negative infinity, so a past moment never counts as 0. */
    private static long floorDiv(long value, long unit) {
        long result = value / unit;
        return (value % unit != 0 && value < 0) ? result - 1 : result;
    }

    /** Whole days until the stored subscription end; negative once it has passed. */
    public static long getRemainingDays() {
        return floorDiv(subscriptionRemainingMillis(), DateUtils.DAY_IN_MILLIS);
    }

    /** Whole hours until the stored subscription end; negative once it has passed. */
    public static long getRemainingHours() {
        return floorDiv(subscriptionRemainingMillis(), DateUtils.HOUR_IN_MILLIS);
    }

    /** Whole days until the stored trial end; negative once it has passed. */
    public static long getTrialDaysLeft() {
        long remaining = toMillis(AppSettings.getInstance().getTrialDate()) - System.currentTimeMillis();
        return floorDiv(remaining, DateUtils.DAY_IN_MILLIS);
    }
}
