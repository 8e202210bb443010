package com.velretro.helpers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the dates of the badge service, written as "/Date(milliseconds)/" with an optional zone
 * suffix such as "+0200". The milliseconds count from the epoch in UTC, so the suffix does not
 * change the instant.
 */
public class DateDeserializer implements JsonDeserializer<Date> {

	private static final Pattern DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");

	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		Matcher m = DATE.matcher(json.getAsString());
		if (!m.matches())
			throw new JsonParseException("Not a service date: " + json.getAsString());
		return new Date(Long.parseLong(m.group(1)));
	}
}
