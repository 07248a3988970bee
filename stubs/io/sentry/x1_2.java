// Stand-in for the Sentry SDK (error reporting to a server, not rebuilt): a trace context: trace id a and span id b.
package io.sentry;

public class x1_2 {
    public static class SpanId {
        private final String id;

        public SpanId(String id) {
            this.id = id;
        }

        public String a() {
            return id;
        }
    }

    public final Object a;
    public final SpanId b;

    public x1_2(Object traceId, SpanId spanId) {
        a = traceId;
        b = spanId;
    }
}
