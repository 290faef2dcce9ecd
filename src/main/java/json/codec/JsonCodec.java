/*
 * Converts between Gson's JsonReader and JsonWriter streams and JsonElement trees, maps reader
 * failures onto Gson's unchecked exceptions, and treats empty input as JsonNull.
 */
package json.codec;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;

public final class JsonCodec {

  public static JsonElement parse(JsonReader in) {
    // Stays true only until peek finds a first token, which tells empty input apart from input cut
    // off mid-element.
    boolean lenient = true;
    try {
      in.peek();
      lenient = false;
      return TypeAdapters.JSON_ELEMENT.read(in);
    } catch (EOFException e) {
      // Reaching the end before the first token means an empty document.
      if (lenient) {
        return JsonNull.INSTANCE;
      }
      throw new JsonSyntaxException(e);
    } catch (MalformedJsonException e) {
      throw new JsonSyntaxException(e);
    } catch (IOException e) {
      // Any other read failure becomes a JsonIOException.
      throw new JsonIOException(e);
    } catch (NumberFormatException e) {
      throw new JsonSyntaxException(e);
    }
  }

  public static void write(JsonElement element, JsonWriter out) throws IOException {
    TypeAdapters.JSON_ELEMENT.write(out, element);
  }
}
