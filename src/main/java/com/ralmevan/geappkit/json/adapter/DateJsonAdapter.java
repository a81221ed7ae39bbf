package com.ralmevan.geappkit.json.adapter;

import com.google.gson.JsonParseException;
import com.google.gson.j;
import com.google.gson.k;
import com.google.gson.o;
import com.google.gson.p;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Thread-safe {@link Date} converter from
 * ISO8601 format to/from {@link Date}.
 */
public final class DateJsonAdapter implements j, p {
    /**
     * SimpleDateFormat keeps state between calls, so this shared instance is only used inside the
     * synchronized methods below.
     */
    private final DateFormat format;

    public DateJsonAdapter() {
        // Same pattern as DateUtil.formatIso8601. The 'Z' is literal, so input with any other
        // offset fails to parse.
        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public final k a(Object src) {
        return serialize((Date) src);
    }

    @Override
    public final Object a(k json) {
        return deserialize(json);
    }

    private synchronized k serialize(Date src) {
        return new o(format.format(src));
    }

    private synchronized Date deserialize(k json) throws JsonParseException {
        try {
            return format.parse(json.b());
        } catch (ParseException e) {
            // Parse failures are rethrown as JsonParseException, keeping the cause.
            throw new JsonParseException(e);
        }
    }
}
