// Stand-in for the Sentry SDK (error reporting to a server, not rebuilt): the logger interface it is handed.
package io.sentry;

public interface ILogger {
    void f(SentryLevel level, String message, Throwable error);

    void g(SentryLevel level, String message);

    void e(SentryLevel level, Throwable error, String message);
}
