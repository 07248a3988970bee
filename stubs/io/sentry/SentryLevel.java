// Stand-in for the Sentry SDK (error reporting to a server, not rebuilt): event levels.
package io.sentry;

public enum SentryLevel { DEBUG, INFO, WARNING, ERROR, FATAL }
