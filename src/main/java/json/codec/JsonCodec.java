package json.codec;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;

import o9.k_2;
import o9.l_2;
import r9.n_2;
import v9.a_2;

public final class JsonCodec {

  public static k_2 parse(a_2 in) {
    // Stays true until the first token has been peeked; only an end of input hit before that point
    // counts as an empty document.
    boolean lenient = true;
    try {
      in.S0();
      // From here on an end of input falls to the rethrow below, so a document cut off partway
      // through is a syntax error.
      lenient = false;
      return n_2.X.read(in);
    } catch (EOFException e) {
      // Reaching the end before the first token means an empty document.
      if (lenient) {
        return l_2.a;
      }
      throw new JsonSyntaxException(e);
    } catch (MalformedJsonException e) {
      throw new JsonSyntaxException(e);
    } catch (IOException e) {
      // Other read failures are rethrown as unchecked JsonIOException, kept apart from malformed
      // content.
      throw new JsonIOException(e);
    } catch (NumberFormatException e) {
      // A number token that cannot be converted is reported as a syntax error, like other
      // malformed input.
      throw new JsonSyntaxException(e);
    }
  }

  public static void write(k_2 element, JsonWriter out) {
    n_2.X.write(out, element);
  }
}
