/*
 * Checks that serialize and deserialize round-trip maps, lists, boxed numbers, dates and long
 * arrays, that deserialize refuses a class it does not allow, and that convertStreamToString reads
 * text line by line.
 */
package com.zoho.zia.ziatalos.sdk.utils;

import com.zoho.zia.ziatalos.sdk.Exceptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ObjectSerializerUtilTest {

    @Test
    void roundTripsAllowedClassesAndRefusesOthers() throws Exception {
        HashMap<String, Object> model = new HashMap<>();
        model.put("count", 3);
        model.put("scores", new ArrayList<>(Arrays.asList(1.5, 2L)));
        model.put("trained", new Date(0));
        assertEquals(model, ObjectSerializerUtil.deserialize(ObjectSerializerUtil.serialize(model)));
        assertArrayEquals(new long[] {1, 2}, (long[]) ObjectSerializerUtil.deserialize(ObjectSerializerUtil.serialize(new long[] {1, 2})));

        // File serializes without error, but deserialize rejects its class with
        // InvalidClassException.
        assertThrows(InvalidClassException.class, () -> ObjectSerializerUtil.deserialize(ObjectSerializerUtil.serialize(new File("model.bin"))));
    }

    @Test
    void convertStreamToStringJoinsLinesAndRefusesNull() throws Exception {
        // CRLF and LF both end a line, and lines are joined with \n with no final newline, so
        // one\r\ntwo\n gives one\ntwo.
        assertEquals("one\ntwo", ObjectSerializerUtil.convertStreamToString(new ByteArrayInputStream("one\r\ntwo\n".getBytes(StandardCharsets.UTF_8))));
        // A null stream is refused with DataDeserializationException.
        assertThrows(Exceptions.DataDeserializationException.class, () -> ObjectSerializerUtil.convertStreamToString(null));
    }
}
