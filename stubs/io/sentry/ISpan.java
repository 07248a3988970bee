// Stand-in for the Sentry SDK (error reporting to a server, not rebuilt): an interface it is handed.
package io.sentry;

public interface ISpan {
}
