package com.renvovo.mobile.android.lib.framework.util;

public class DateUtils
{
    // SimpleDateFormat pattern for datetime strings without timezone. e.g.
    // "2008-07-26T00:00:00"
    public final static String DATE_XML_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    // SimpleDateFormat pattern for datetime strings with timezone. E.g.
    // "2009-01-01T00:00:00 EST"
    public final static String DATE_FORMAT_WITH_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss z";

    // SimpleDateFormat pattern for displaying a datetime.
    public final static String DATE_DISPLAY_FORMAT = "EEE, MMM d @ HH:mm:ss z";

    public final static String DATE_TIME_FORMAT = "h:mm";
}
