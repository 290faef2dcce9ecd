/*
 * Checks JsonCodec's conversion between Gson readers, trees and writers, including empty and
 * truncated input.
 */
package json.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class JsonCodecTest {
    /**
     * Wraps the text in a JsonReader, the input JsonCodec.parse takes.
     */
    private static JsonElement parse(String text) {
        return JsonCodec.parse(new JsonReader(new StringReader(text)));
    }

    @Test
    public void parsesATreeAndWritesItBack() throws Exception {
        JsonElement tree = parse("{\"a\":[1,\"x\",null],\"b\":{\"c\":true}}");
        assertEquals("x", tree.getAsJsonObject().getAsJsonArray("a").get(1).getAsString());
        StringWriter out = new StringWriter();
        JsonCodec.write(tree, new JsonWriter(out));
        // Writing gives back the input text exactly: compact, with key order and the null element
        // kept.
        assertEquals("{\"a\":[1,\"x\",null],\"b\":{\"c\":true}}", out.toString());
    }

    @Test
    public void emptyDocumentIsNullAndCutOffOneIsASyntaxError() {
        // Empty input parses to JsonNull rather than throwing, while input cut off after a key
        // throws JsonSyntaxException.
        assertEquals(JsonNull.INSTANCE, parse(""));
        assertThrows(JsonSyntaxException.class, () -> parse("{\"a\":"));
    }
}
