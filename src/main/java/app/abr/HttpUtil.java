/*
 * Static helpers for HTTP header maps and retried calls. parseHeaders fills a map from
 * colon-separated lines, and two helpers insert single entries. callWithRetry repeats a Callable,
 * waiting between attempts for the time chosen by a caller-given function.
 */
package app.abr;

import com.google.common.base.Function;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

public class HttpUtil {
    private static final Pattern WHITESPACE_PREFIX = Pattern.compile("^\\s+");

    /**
     * Stops at the first empty line or at the end. Keys are kept as written, and a repeated key
     * overwrites the earlier value. A line without a colon throws, and the catch below ends
     * parsing while keeping the headers read before it. Example: "Accept:   text/html" stores
     * "Accept" mapped to "text/html".
     */
    public static void parseHeaders(final Map<String, String> headers, final String data) {
        BufferedReader reader = new BufferedReader(new StringReader(data));
        try {
            while (true) {
                String line = reader.readLine();
                if (line == null || line.length() == 0) {
                    // End of headers
                    break;
                }

                // Splits at the first colon, so any later colons stay in the value.
                int i = line.indexOf(":");
                if (i >= 0) {
                    String key = line.substring(0, i);
                    String val = line.substring(i + 1);
                    val = WHITESPACE_PREFIX.matcher(val).replaceAll("");
                    headers.put(key, val);
                } else {
                    throw new IOException("Header string is not valid: ["+line+"]");
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public static void putIfAbsent(final Map<String,String> map, final String key, final String value) {
        // containsKey keeps an existing entry even when its value is null.
        if (!map.containsKey(key)) {
            map.put(key, value);
        }
    }

    public static void put(final Map<String,String> map, final String key, final String value) {
        map.put(key, value);
    }

    /**
     * The function gets the failure count, starting at 1. A non-negative result is a sleep in
     * milliseconds before retrying, and a negative result rethrows the last exception. Example:
     * 100 * n for n below 3 and -1 after that sleeps 100 ms, then 200 ms, then throws on the third
     * failure.
     */
    public static <V> V callWithRetry(final Callable<V> callable, final Function<Integer,Long> backoffFn) throws Exception{
        int attempts = 0;
        while (true) {
            try {
                return callable.call();
            }
            catch (final Exception e) {
                attempts++;
                long backoff = backoffFn.apply(attempts);
                if (backoff >= 0) {
                    try {
                        Thread.sleep(backoff);
                    } catch (InterruptedException ex) {
                        // Restores the interrupt flag, and the loop retries at once.
                        Thread.currentThread().interrupt();
                    }
                } else {
                    throw e; // Exhausted attempts
                }
            }
        }
    }


}
