/*
 * Serializes Date to and from JSON strings in the same UTC ISO 8601 pattern as
 * DateUtil.formatIso8601, with one formatter per adapter. The public Gson entry points delegate to
 * private synchronized methods, so calls from several threads take turns on that formatter.
 */
package com.ralmevan.geappkit.json.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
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
public final class DateJsonAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
    private final DateFormat format;

    public DateJsonAdapter() {
        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The Z in the pattern is literal, so the zone is fixed to UTC for both formatting and
        // parsing.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public final JsonElement serialize(Date src, Type type, JsonSerializationContext context) {
        return serialize(src);
    }

    @Override
    public final Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        return deserialize(json);
    }

    private synchronized JsonElement serialize(Date src) {
        return new JsonPrimitive(format.format(src));
    }

    private synchronized Date deserialize(JsonElement json) throws JsonParseException {
        try {
            return format.parse(json.getAsString());
        } catch (ParseException e) {
            // Parse errors are wrapped in JsonParseException, the exception type Gson
            // deserializers throw.
            throw new JsonParseException(e);
        }
    }
}
