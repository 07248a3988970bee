// Stand-in for the Sentry SDK (error reporting to a server, not rebuilt): a user.
package io.sentry.protocol;

public class User {
    public String id, email, ipAddress, username;
}
