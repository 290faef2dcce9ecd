/*
 * Checks that a span attached with SpanUtils.withSpan comes back as the same instance from
 * SpanUtils.currentSpan, and that a context holding no span yields BlankSpan.INSTANCE.
 */
package trace.context;

import static org.junit.Assert.assertSame;

import io.grpc.Context;
import io.opencensus.trace.BlankSpan;
import io.opencensus.trace.EndSpanOptions;
import io.opencensus.trace.Link;
import io.opencensus.trace.Span;
import io.opencensus.trace.SpanContext;
import io.opencensus.trace.AttributeValue;
import io.opencensus.trace.Annotation;

import java.util.Map;

import org.junit.Test;

public class SpanUtilsTest {
    /**
     * A do-nothing span that exists only as a distinct instance for assertSame to match.
     */
    private static final Span SPAN = new Span(SpanContext.INVALID, null) {
        @Override public void addAnnotation(String description, Map<String, AttributeValue> attributes) {}
        @Override public void addAnnotation(Annotation annotation) {}
        @Override public void addLink(Link link) {}
        @Override public void end(EndSpanOptions options) {}
    };

    @Test
    public void returnsTheSpanAContextHoldsOrTheBlankSpan() {
        Context root = Context.ROOT;
        Context withSpan = SpanUtils.withSpan(root, SPAN);
        assertSame(SPAN, SpanUtils.currentSpan(withSpan));
        // The root context passed to withSpan still yields BlankSpan, so attaching a span leaves
        // the starting context unchanged.
        assertSame(BlankSpan.INSTANCE, SpanUtils.currentSpan(root));
    }
}
