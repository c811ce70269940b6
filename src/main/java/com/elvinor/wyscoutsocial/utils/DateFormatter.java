/*
 * Formats Unix timestamps and ISO 8601 strings into display text using shared static
 * SimpleDateFormat instances. formatDateString parses its input with parseIsoDate, converts the
 * result to seconds and passes it to formatTimestamp. formatTimestamp uses one pattern for times
 * within the last week and hands older ones through formatTime to formatDateTime.
 */
package com.elvinor.wyscoutsocial.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public final class DateFormatter
{

    private static SimpleDateFormat isoFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ" );
    private static SimpleDateFormat amPmTimeFormat = new SimpleDateFormat( "hh:mm a", Locale.getDefault() );
    private static SimpleDateFormat amPmTimeFormatCopy = new SimpleDateFormat( "hh:mm a", Locale.getDefault() );
    private static SimpleDateFormat dayNameFormat = new SimpleDateFormat( "EEEE" );
    private static SimpleDateFormat shortTimeFormat = new SimpleDateFormat( "hh:mm", Locale.getDefault() );
    private static SimpleDateFormat dayDateFormat = new SimpleDateFormat( "EEE dd, yyyy" );
    private static SimpleDateFormat dateTimeFormat = null;
    private static String placeholder = "";

    public static String formatTimestamp(Context context, long timestamp)
    {
        // The cutoff is one week before now, in milliseconds; 604,800,000 still fits in an int.
        long max = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7);
        // timestamp is in seconds, so it is scaled by 1000. Future times also take this branch,
        // which gives hour and minute, a dash, then the short day name, day of month and year.
        if ( timestamp * 1000 >= max )
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timestamp * 1000);
            return shortTimeFormat.format( timestamp * 1000 ) + " - " + dayDateFormat.format( cal.getTime() );
        } else
        {
            return formatTime(context, timestamp * 1000);
        }
    }

    public static String formatDateString(Context context, String isoDate) throws ParseException
    {
        Calendar date = parseIsoDate( isoDate );
        long timestamp = date.getTimeInMillis();
        // Divided down to seconds because formatTimestamp multiplies by 1000 again, so any
        // milliseconds are dropped.
        return formatTimestamp(context, timestamp / 1000);
    }

    public static String formatDateTime(Locale locale, long time)
    {
        // A new formatter is built on every call and stored in the static field.
        dateTimeFormat = new SimpleDateFormat( "hh:mm EEE dd, yyyy" );

        Date date = new Date();
        date.setTime(time);
        return dateTimeFormat.format(new Date(time));
    }

    // replaces "Z" with "+00:00" and parses the ISO8601 string
    public static Calendar parseIsoDate(String date) throws ParseException
    {
        Calendar cal = GregorianCalendar.getInstance();
        date = date.replace( "Z", "+00:00" );
        cal.setTime( isoFormat.parse( date ) );
        return cal;
    }

    public static String formatTime(Context context, long time)
    {
        return formatDateTime(Locale.getDefault(), time);
    }
}
