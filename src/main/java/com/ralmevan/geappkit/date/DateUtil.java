/*
 * Converts between Date and an int count of seconds from an epoch 978307200 seconds after the Unix
 * one, and turns dates into strings: ISO 8601 in UTC, a slash-separated day, or a relative "time
 * ago" phrase. formatTimeAgo measures the seconds from the date to now with secondsBetween, picks
 * the largest unit that fits, and hands the count to formatUnit. formatUnit reads localized
 * templates from the Application held by AppInfo. The Variant and Unit constants are the int codes
 * formatUnit switches on, and each of the three public formatters returns an empty string for a
 * null date.
 */
package com.ralmevan.geappkit.date;

import android.app.Application;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.appkit.app.AppInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utilities for working with {@link java.util.Date}.
 */
public final class DateUtil {
    /**
     * Get current timestamp.
     * @return current timestamp
     */
    public static int currentTimestamp() {
        // toTimestamp divides milliseconds by 1000, truncating, then subtracts 978307200, so a
        // clock reading of 978307201000 ms gives 1.
        return toTimestamp(new Date());
    }

    /**
     * Converts from {@link java.util.Date} to timestamp. Timestamp is seconds since the start of
     * 1/2001.
     * @param date Date to be converted to timestamp.
     * @return timestamp representing the date.
     */
    public static int toTimestamp(Date date) {
        // we have to subtract because date timestamp is from 1/1970
        return (int) (date.getTime() / 1000) - 978307200;
    }

    /**
     * Converts from timestamp to date. Timestamp is seconds since the start of 1/2001.
     * @param timestamp the timestamp to be converted to date.
     * @return date representing the time.
     */
    public static Date fromTimestamp(int timestamp) {
        // we have to add because date timestamp is from 1/1970
        return new Date( (timestamp + 978307200) * 1000L);
    }

    /**
     * Provides ISO8601-formatted timestamp in UTC timezone.
     *
     * @param date Date to be converted for formatting.
     * @return {@link String} in ISO8601 format
     */
    public static String formatIso8601(Date date) {
        if (date == null) {
            return "";
        } else {
            // A new formatter per call means no SimpleDateFormat instance is shared between
            // threads; Locale.US keeps digits and field text the same whatever the device locale.
            final SimpleDateFormat sdf =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

            final TimeZone utc = TimeZone.getTimeZone("UTC");

            // The Z in the pattern is literal text, so the output is only true if the formatter
            // works in UTC; setCalendar replaces the formatter's calendar, which is why that
            // calendar is also built for UTC.
            sdf.setTimeZone(utc);
            sdf.setCalendar(GregorianCalendar.getInstance(utc, Locale.US));
            return sdf.format(date);
        }
    }


    /**
     * Provides date formatted for human consumption.
     * 
     * @param date Date to be converted for formatting.
     * @return {@link String} in yyyy/MM/dd format
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return "";
        } else {
            // Unlike formatIso8601, no zone is set, so the day is taken in the device's default
            // time zone.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            return sdf.format(date);
        }
    }

    /**
     * Provides the time elapsed since the given date in human-readable form.
     *
     * @param date    Date.
     * @param variant Variant.
     * @return Human-readable string.
     */
    public static String formatTimeAgo(Date date, int variant) {
        if (date == null) {
            return "";
        } else {
            // The calendars only carry the two instants; the difference is still plain
            // milliseconds between the date and now.
            Calendar thenCalendar = Calendar.getInstance();
            thenCalendar.setTime(new Date(date.getTime()));

            Calendar nowCalendar = Calendar.getInstance();

            // secondsBetween truncates toward zero. A future date gives a negative count, which
            // fails every greater-than-zero check below and reaches the seconds case.
            int secondsBetween = secondsBetween(
                thenCalendar.getTime(), nowCalendar.getTime());

            int minutes = secondsBetween / 60;
            int hours = minutes / 60;

            // Under a day the result is hours, then minutes, then seconds: 5400 seconds is 90
            // minutes and 1 hour, so HOUR with 1.
            if (hours < 24) {
                if (hours > 0) {
                    return formatUnit(variant, Unit.HOUR, hours);
                } else if (minutes > 0) {
                    return formatUnit(variant, Unit.MINUTE, minutes);
                } else {
                    return formatUnit(variant, Unit.SECOND, secondsBetween);
                }
            }

            // Months and years use fixed 30 and 365 days rather than the calendar. 100 days gives
            // 0 years and 3 months, so MONTH with 3, and 10 days gives 1 week.
            int days = hours / 24;
            int weeks = days / 7;
            int months = days / 30;
            int years = days / 365;

            if (years > 0) {
                return formatUnit(variant, Unit.YEAR, years);
            } else if (months > 0) {
                return formatUnit(variant, Unit.MONTH, months);
            } else if (weeks > 0) {
                return formatUnit(variant, Unit.WEEK, weeks);
            } else {
                // Reached for 1 to 6 days. For example, 25 hours is 1 day, which the default
                // variant renders with the yesterday resource.
                return formatUnit(variant, Unit.DAY, days);
            }
        }
    }

    /**
     * Codes for formatUnit's variant argument. Only ALTERNATE changes the output, so any other
     * value behaves like DEFAULT.
     */
    public static final class Variant {
        protected Variant() { }

        public static final int DEFAULT = 0x0000001;

        public static final int ALTERNATE = 0x0000002;

        private static final int[] VARIANT_VALUES = {
                DEFAULT,
                ALTERNATE
        };
    }

    /**
     * Codes matching the cases of formatUnit's switch; any other int makes formatUnit return an
     * empty string.
     */
    public static final class Unit {
        protected Unit() { }

        public static final int YEAR = 0x0000001;
        public static final int MONTH = 0x0000002;
        public static final int WEEK = 0x0000003;
        public static final int DAY = 0x0000004;
        public static final int HOUR = 0x0000005;
        public static final int MINUTE = 0x0000006;
        public static final int SECOND = 0x0000007;

        private static final int[] UNIT_VALUES = {
                YEAR,
                MONTH,
                WEEK,
                DAY,
                HOUR,
                MINUTE,
                SECOND
        };

        /**
         * Returns a clone, so callers cannot change the order or contents of the private array.
         */
        public static int[] copyValues() {
            return UNIT_VALUES.clone();
        }
    }

    /**
     * With the alternate variant the count is always formatted into the unit's template.
     * Otherwise, a count of 2 or more uses the plural template, and anything lower, including 0
     * and negatives, uses a fixed phrase. Needs AppInfo to hold the application before it is
     * called.
     */
    private static String formatUnit(int variant, int unit, long value) {
        Application context = AppInfo.getInstance().application;
        final boolean alt = (variant == Variant.ALTERNATE);

        // Every branch of every case returns, so no case falls through to the next.
        switch (unit) {
            case Unit.SECOND:
                if (alt) {
                    return String.format(Locale.getDefault(),
                            context.getString(R.string.time_ago_alt_seconds),
                            value);
                } else {
                    if (value >= 2) {
                        return String.format(Locale.getDefault(),
                                context.getString(R.string.time_ago_seconds),
                                value);
                    } else {
                        // formatTimeAgo passes 0 here when the date is less than a second old, so
                        // 0 shares the one-second phrase.
                        return context.getString(R.string.time_ago_one_second);
                    }
                }
            case Unit.MINUTE:
                if (alt) {
                    return String.format(java.util.Locale.getDefault(),
                            context.getString(R.string.time_ago_alt_minutes),
                            value);
                } else {
                    if (value >= 2) {
                        return String.format(java.util.Locale.getDefault(),
                                context.getString(R.string.time_ago_minutes),
                                value);
                    } else {
                        return context.getString(R.string.time_ago_one_minute);
                    }
                }
            case Unit.HOUR:
                if (alt) {
                    return String.format(Locale.getDefault(),
                            context.getString(R.string.time_ago_alt_hours),
                            value);
                } else {
                    if (value >= 2) {
                        return String.format(Locale.getDefault(),
                                context.getString(R.string.time_ago_hours),
                                value);
                    } else {
                        return context.getString(R.string.time_ago_one_hour);
                    }
                }
            case Unit.DAY:
                if (alt) {
                    return String.format(Locale.getDefault(),
                            context.getString(R.string.time_ago_alt_days),
                            value);
                } else {
                    if (value >= 2) {
                        return String.format(Locale.getDefault(),
                                context.getString(R.string.time_ago_days),
                                value);
                    } else {
                        // For DAY the fixed phrase is the yesterday resource, where WEEK, MONTH
                        // and YEAR use their last-week, last-month and last-year resources.
                        return context.getString(R.string.time_ago_yesterday);
                    }
                }
            case Unit.WEEK:
                if (alt) {
                    return String.format(Locale.getDefault(),
                            context.getString(R.string.time_ago_alt_weeks),
                            value);
                } else {
                    if (value >= 2) {
                        return String.format(Locale.getDefault(),
                                context.getString(R.string.time_ago_weeks),
                                value);
                    } else {
                        return context.getString(R.string.time_ago_last_week);
                    }
                }
            case Unit.MONTH:
                if (alt) {
                    return String.format(Locale.getDefault(),
                            context.getString(R.string.time_ago_alt_months),
                            value);
                } else {
                    if (value >= 2) {
                        return String.format(Locale.getDefault(),
                                context.getString(R.string.time_ago_months),
                                value);
                    } else {
                        return context.getString(R.string.time_ago_last_month);
                    }
                }
            case Unit.YEAR:
                if (alt) {
                    return String.format(Locale.getDefault(),
                            context.getString(R.string.time_ago_alt_years),
                            value);
                } else {
                    if (value >= 2) {
                        return String.format(Locale.getDefault(),
                                context.getString(R.string.time_ago_years),
                                value);
                    } else {
                        return context.getString(R.string.time_ago_last_year);
                    }
                }
            default:
                return "";
        }
    }

    /**
     * Returns date2 minus date1 in whole seconds, truncated toward zero, so 1999 ms gives 1 and
     * -1999 ms gives -1; the long is then narrowed to int.
     */
    private static int secondsBetween(Date date1, Date date2) {
        long timeDifferenceMillis = date2.getTime() - date1.getTime();

        return (int) (timeDifferenceMillis / 1000);
    }
}
