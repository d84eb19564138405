/*
 * Tries each pattern in turn and returns the first strict parse, using US English day and month
 * names.
 */
package com.mivorio.dev711371.app852507;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds (RFC 822, with or without the day's name) and plain years.
 */
public class DateParser {
    /**
     * Order matters because the first pattern that parses wins: numeric zones such as +0000 are
     * read by Z, named zones such as GMT by zzz, and the year-only pattern comes last as a
     * fallback.
     */
    private static final String[] FORMATS = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "yyyy"};

    /** null when the text is none of these. */
    public static Date parse(String text) {
        for (String format : FORMATS) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                // Strict mode rejects out-of-range fields instead of rolling them over; a new
                // formatter per attempt avoids sharing SimpleDateFormat, which is not thread-safe.
                parser.setLenient(false);
                return parser.parse(text.trim());
            } catch (ParseException ignored) {
            }
        }
        return null;
    }
}
