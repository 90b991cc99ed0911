/*
 * Stand-in for the logging facade that the app ships obfuscated as org.apache.a.a (commons-logging's
 * Log under renamed names; no registry serves the renamed classes): a(message) logs at info level,
 * a(message, error) logs the error.
 */
package org.apache.a.a;

public interface a_2 {
    void a(Object message);

    void a(Object message, Throwable error);
}
