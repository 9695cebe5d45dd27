/*
 * Jackson deserializer that reads a LocalDateTime from text in several forms, choosing the parse
 * by the shape of the trimmed string.
 */
package com.weldanex.common.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * LocalDateTime 宽松反序列化：yyyy-MM-dd HH:mm:ss、ISO yyyy-MM-ddTHH:mm:ss、yyyy-MM-dd（当天 0 点）、毫秒时间戳；空白为 null。
 */
public class FlexibleLocalDateTimeDeserializer extends JsonDeserializer<LocalDateTime> {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String s = p.getValueAsString();
        if (s == null || s.isBlank()) {
            return null;
        }
        s = s.trim();
        try {
            // A string of digits only is read as epoch milliseconds in the JVM default zone. This
            // test runs first, so the length check below only sees strings with other characters,
            // such as yyyy-MM-dd.
            if (s.chars().allMatch(Character::isDigit)) {
                return LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(s)), ZoneId.systemDefault());
            }
            if (s.length() == 10) {
                return LocalDate.parse(s).atStartOfDay();
            }
            // A T after the first character selects ISO parsing of yyyy-MM-ddTHH:mm:ss. Anything
            // else must match yyyy-MM-dd HH:mm:ss exactly, so input without the seconds part
            // fails.
            return s.indexOf('T') > 0 ? LocalDateTime.parse(s) : LocalDateTime.parse(s, DATE_TIME);
        } catch (DateTimeParseException | NumberFormatException e) {
            // A parse failure becomes Jackson's invalid-format error that names the text which
            // failed, instead of passing on the java.time exception.
            throw ctxt.weirdStringException(s, LocalDateTime.class, "无法解析的时间格式");
        }
    }
}
