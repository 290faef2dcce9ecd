package trace.context;

import io.grpc.Context;

import javax.annotation.Nullable;

import io.opencensus.internal.Utils;
import io.opencensus.trace.BlankSpan;
import io.opencensus.trace.Span;

/** Util methods/functionality to interact with the {@link Context}. */
public final class SpanUtils {

  // Key under which the current span is stored in a Context.
  private static final Context.Key<Span> spanKey =
      Context.key("opencensus-trace-span-key");


  /**
   * Never returns null: when the context holds no span, BlankSpan.INSTANCE is returned.
   */
  public static Span currentSpan(Context context) {
    Span span = spanKey.get(Utils.checkNotNull(context, "context"));
    return span == null ? BlankSpan.INSTANCE : span;
  }

  /**
   * Returns a new Context and leaves the given one unchanged; a null span makes currentSpan fall
   * back.
   */
  public static Context withSpan(Context context, @Nullable Span span) {
    return Utils.checkNotNull(context, "context").withValue(spanKey, span);
  }
}
