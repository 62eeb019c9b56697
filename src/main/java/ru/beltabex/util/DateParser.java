/*
 * Holds shared date formats plus null-tolerant conversions between Date and String.
 */
package ru.beltabex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateParser {

    private static final String TAG = "DateParser";

    /**
     * Each format takes the default locale and time zone when the class loads.
     */
    public static final SimpleDateFormat SDF_BIRTHDAY;
    public static final SimpleDateFormat SDF_REG_BIRTHDAY;
    public static final SimpleDateFormat SDF_NOTIFICATION;
    public static final SimpleDateFormat DF_FILE;
    public static final SimpleDateFormat SDF_LAST_MESSAGE_TIME;


    static {
        SDF_BIRTHDAY = new SimpleDateFormat("yyyy-MM-dd");
        SDF_REG_BIRTHDAY = new SimpleDateFormat("dd/MM/yyyy");
        SDF_NOTIFICATION = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        DF_FILE = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss_SS");
        SDF_LAST_MESSAGE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public static final String dateToString(Date date, SimpleDateFormat format) {
        if ((date == null) || (format == null)) {
            return null;
        }
        return format.format(date);
    }

    /**
     * parse reads from the start of the text and may ignore trailing characters. Unparsable text
     * prints the stack trace and returns null, as a null date or format does.
     */
    public static final Date stringToDate(String date, SimpleDateFormat format) {
        if ((date == null) || (format == null)) {
            return null;
        }
        try {
            return format.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
