/*
 * Feeds raw response bodies through CleanGsonConverter and checks that one parenthesis is dropped
 * at each end where present, while parentheses inside the JSON stay.
 */
package net.bravonex.rest.converter;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import org.junit.Test;

import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;

public class CleanGsonConverterTest {

    @Test
    public void stripsOneLeadingAndTrailingParenthesisOnly() throws Exception {
        assertEquals("{\"statusurl\":\"http://h/?id=(1)\"}", parse("({\"statusurl\":\"http://h/?id=(1)\"})", JsonElement.class));
        assertEquals("{\"a\":\"(b)\"}", parse("{\"a\":\"(b)\"}", JsonElement.class));
        assertEquals("{\"a\":\"x)\"}", parse("({\"a\":\n\"x)\"}", JsonElement.class));
        assertEquals("{\"e\":\"(\"}", parse("{\"e\":\"(\"})", JsonElement.class));
        // Nested wrapping loses only its outer pair: ((1)) parses to the string (1).
        assertEquals("(1)", parse("((1))", String.class));
    }

    /**
     * Compares by toString, so a JsonElement result is checked as compact JSON, which is why the
     * newline in the third body is gone.
     */
    private static String parse(String body, Type type) throws Exception {
        return new CleanGsonConverter(new Gson()).fromBody(new TypedByteArray("application/json", body.getBytes("UTF-8")), type).toString();
    }
}
