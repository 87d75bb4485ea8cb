/*
 * Computes midnight boundaries for yesterday through the day after tomorrow, compares dates by
 * calendar day or year, and turns durations and dates into display strings. The boundaries are
 * computed once in the constructor from the current clock and the default time zone, and
 * getFormattedDate() compares against the today boundary. Durations are split into hours, minutes
 * and seconds. They are then rendered either as numbers through duration string resources or as
 * text through plural resources, where at most the two largest units are shown.
 */
package cz.dorvezo.util;

import android.content.Context;
import android.text.format.DateUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.event.Timestamp;

import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {
    public static enum FormatType { Number, Text, FullText }

    private final int ID_TODAY = 0;
    private final int ID_YESTERDAY = 1;
    private final int ID_TOMORROW = 2;
    private final int ID_DAYAFTERTOMORROW = 3;

    /**
     * Indexed by the ID_ constants, so the order built in getDateObjects() must match them.
     */
    private Date[] dateBoundaries;

    private final String mTimeSameDayFormat;
    private final String mTimeSameDay24HourFormat;
    @SuppressWarnings("unused")
    private final String mDateSameYearFormat;
    @SuppressWarnings("unused")
    private final String mDateDifferentYearFormat;

    public DateTimeUtils() {
        dateBoundaries = getDateObjects();

        mTimeSameDayFormat = "hh:mm a";
        mTimeSameDay24HourFormat = "kk:mm";

        mDateSameYearFormat = "MM/dd";
        mDateDifferentYearFormat = "MM/dd/yy";
    }

    public Date getDateBoundaryDayAfterTomorrow() {
        return dateBoundaries[ID_DAYAFTERTOMORROW];
    }

    public Date getDateBoundaryTomorrow() {
        return dateBoundaries[ID_TOMORROW];
    }

    public Date getDateBoundaryToday() {
        return dateBoundaries[ID_TODAY];
    }

    public Date getDateBoundaryYesterday() {
        return dateBoundaries[ID_YESTERDAY];
    }

    private Date[] getDateObjects() {
        Calendar cal = Calendar.getInstance();

        cal.setTime(new Date());
        // Clearing the hour, AM/PM, minute, second and millisecond fields leaves the time at
        // midnight local time.
        cal.clear(Calendar.HOUR_OF_DAY);

        cal.clear(Calendar.HOUR);
        cal.clear(Calendar.AM_PM);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        Date dateToday = cal.getTime();

        // The steps are cumulative on one calendar: -1 gives yesterday, then +2 lands on tomorrow
        // and +1 on the day after.
        cal.add(Calendar.DAY_OF_MONTH, -1);
        Date dateYesterday = cal.getTime();

        cal.add(Calendar.DAY_OF_MONTH, 2);
        Date dateTomorrow = cal.getTime();

        cal.add(Calendar.DAY_OF_MONTH, 1);
        Date dateDayAfterTomorrow = cal.getTime();

        return new Date[]{dateToday, dateYesterday, dateTomorrow, dateDayAfterTomorrow};
    }

    public boolean isSameDay(Date currentEventDate, Date previousEventDate) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        cal1.setTime(currentEventDate);
        cal2.setTime(previousEventDate);

        // Fields are read in the default time zone, so two instants on the same local date match
        // even when they are hours apart.
        return
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH) &&
                        cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                        cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    public boolean isSameYear(Date currentEventDate, Date previousEventDate) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        cal1.setTime(currentEventDate);
        cal2.setTime(previousEventDate);

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    public String getEventDateTimeFormat(Timestamp eventTime, boolean is24HourFormat) {
        // "kk" is the 1–24 hour field, while "hh" is the 1–12 hour field with "a" adding the AM/PM
        // marker; eventTime does not affect the result.
        return (is24HourFormat) ? mTimeSameDay24HourFormat : mTimeSameDayFormat;
    }

    public String formatDuration(long elapsedSeconds) {
        return formatDuration(elapsedSeconds, FormatType.Number);
    }

    public String formatDuration(long elapsedSeconds, FormatType type) {
        int minutes = 0;
        int hours = 0;
        // Example: 3725 s gives 62 minutes with 5 s left, then 1 hour and 2 minutes, so the
        // numeric form receives 1, 2 and 5.
        if (elapsedSeconds >= 60) {
            minutes = (int) elapsedSeconds / 60;
            elapsedSeconds = elapsedSeconds % 60;
        }
        if (minutes >= 60) {
            hours = minutes / 60;
            minutes = minutes % 60;
        }
        final int seconds = (int) elapsedSeconds;

        return (type == FormatType.Text) ? formatDurationToText(hours, minutes, seconds, R.plurals.hours, R.plurals.minutes, R.plurals.seconds) :
               (type == FormatType.FullText) ? formatDurationToText(hours, minutes, seconds, R.plurals.hours_tb, R.plurals.minutes_tb, R.plurals.seconds_tb) :
               formatDurationToNumber(hours, minutes, seconds);
    }

    private String formatDurationToNumber(int hours, int minutes, int seconds) {
        // Hours are dropped from the pattern when zero, so 125 s passes only 2 and 5.
        return (hours > 0) ? AndroidUtil.getString(R.string.lbl_duration_hms, hours, minutes, seconds) : AndroidUtil.getString(R.string.lbl_duration_ms, minutes, seconds);
    }

    private String formatDurationToText(int hour, int min, int sec, int resHour, int resMin, int resSec) {
        // Shows hours and minutes when there are hours, else minutes and seconds, else seconds
        // alone, so seconds are never shown beside hours.
        return (hour > 0) ? getDuration(hour, min, resHour, resMin) : (min > 0) ? getDuration(min, sec, resMin, resSec) : AndroidUtil.getString(resSec, sec);
    }

    private String getDuration(int unit1, int unit2, int res1, int res2) {
        // trim() strips whitespace left at an end when one unit is zero and rendered as an empty
        // string.
        return AndroidUtil.getString(R.string.lbl_duration, getDurationUnit(unit1, res1), getDurationUnit(unit2, res2)).trim();
    }

    private String getDurationUnit(int unit, int res) {
        return (unit > 0) ? AndroidUtil.getString(res, unit) : "";
    }

    public String getFormattedDate(Date date) {
        final Context context = AndroidUtil.getContext();
        // The year is shown only when the date falls in a different calendar year than the today
        // boundary.
        final boolean isSameYear = isSameYear(getDateBoundaryToday(), date);
        return DateUtils.formatDateTime(
                context,
                date.getTime(),
                isSameYear ? DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_YEAR
        );
    }
}
