package com.ibm.iotf.devicemgmt.resource;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.joda.time.DateTime;

/**
 * Holds a Date for device management. It serialises the value as an ISO-8601 UTC string with a
 * time-zone offset and parses incoming strings with Joda DateTime. update stores the parsed value,
 * optionally firing a change event, and returns getRC(); the one-argument overload always fires
 * the event.
 */
public class DateResource extends Resource<Date> {

    public DateResource(String name, Date value) {
        super(name, value);
    }

    @Override
    public JsonElement toJsonObject() {
        String utcTime = DateFormatUtils.formatUTC(getValue(),
                DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.getPattern());
        return new JsonPrimitive(utcTime);
    }

    @Override
    public int update(JsonElement json, boolean fireEvent) {
        // A string that is not ISO-8601 makes the DateTime constructor throw
        // IllegalArgumentException, which is not caught here.
        DateTime dt = new DateTime(json.getAsString());
        super.setValue(new Date(dt.getMillis()), fireEvent);
        return getRC();
    }

    @Override
    public int update(JsonElement json) {
        return update(json, true);
    }

}
