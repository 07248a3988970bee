// Stand-in for the Sentry SDK (error reporting to a server, not rebuilt): a breadcrumb.
package io.sentry;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Breadcrumb {
    public SentryLevel level;
    public String message, category, type;
    public Date timestamp = new Date();
    public final Map<String, Object> data = new HashMap<>();
}
