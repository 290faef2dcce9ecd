package trace.context;

import io.grpc.Context;

import javax.annotation.Nullable;

import lb.b_2;

import mb.o_2;

/** Util methods/functionality to interact with the {@link Context}. */
public final class SpanUtils {

  // Key under which the current span is stored in a Context.
  private static final Context.Key<o_2> spanKey =
      Context.key("opencensus-trace-span-key");


  /**
   * Never returns null: when the context holds no span, mb.j_2.e is returned.
   */
  public static o_2 currentSpan(Context context) {
    o_2 span = spanKey.get(b_2.b(context, "context"));
    return span == null ? mb.j_2.e : span;
  }

  /**
   * Returns a new Context and leaves the given one unchanged; a null span makes currentSpan fall
   * back.
   */
  public static Context withSpan(Context context, @Nullable o_2 span) {
    return b_2.b(context, "context").withValue(spanKey, span);
  }
}
