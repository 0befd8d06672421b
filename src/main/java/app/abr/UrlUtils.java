/*
 * Splits base and reference with one pattern, chooses each part from the reference or the base,
 * normalises the chosen path with removeDotSegments and joins the parts for Uri.parse.
 */
package app.abr;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Resolves URI references as RFC 3986 section 5.2 does. */
final class UrlUtils {
    /** RFC 3986 appendix B; groups 1, 3, 6 and 8 keep their delimiters so that empty parts stay. */
    private static final Pattern URI_PARTS =
            Pattern.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?");

    public static Uri resolve(String baseUri, String reference) {
        Matcher base = URI_PARTS.matcher(baseUri);
        Matcher ref = URI_PARTS.matcher(reference);
        // Every group is optional or may be empty, so matches() always succeeds and the groups can
        // be read; group 5, the path, is never null.
        base.matches();
        ref.matches();
        String scheme = base.group(1);
        String authority;
        String path;
        String query = ref.group(6);
        if (ref.group(1) != null) {
            scheme = ref.group(1);
            authority = ref.group(3);
            path = removeDotSegments(ref.group(5));
        } else if (ref.group(3) != null) {
            authority = ref.group(3);
            path = removeDotSegments(ref.group(5));
        } else {
            authority = base.group(3);
            String basePath = base.group(5);
            // An empty reference path keeps the base path, and the base query as well unless the
            // reference has its own.
            if (ref.group(5).isEmpty()) {
                path = basePath;
                if (query == null) {
                    query = base.group(6);
                }
            } else if (ref.group(5).startsWith("/")) {
                path = removeDotSegments(ref.group(5));
            } else if (authority != null && basePath.isEmpty()) {
                path = removeDotSegments("/" + ref.group(5));
            } else {
                // Drops the base path after its last '/': base path /b/c/d and reference ../g make
                // /b/c/../g, which becomes /b/g.
                path = removeDotSegments(
                        basePath.substring(0, basePath.lastIndexOf('/') + 1) + ref.group(5));
            }
        }
        StringBuilder out = new StringBuilder();
        // Each part still holds its delimiters, so plain concatenation rebuilds the URI; the
        // fragment always comes from the reference.
        for (String part : new String[]{scheme, authority, path, query, ref.group(8)}) {
            if (part != null) {
                out.append(part);
            }
        }
        return Uri.parse(out.toString());
    }

    /** RFC 3986 section 5.2.4. */
    private static String removeDotSegments(String path) {
        StringBuilder out = new StringBuilder();
        String in = path;
        while (!in.isEmpty()) {
            if (in.startsWith("../")) {
                in = in.substring(3);
            } else if (in.startsWith("./") || in.startsWith("/./")) {
                in = in.substring(2);
            } else if (in.equals("/.")) {
                in = "/";
            } else if (in.startsWith("/../") || in.equals("/..")) {
                in = "/" + in.substring(in.length() == 3 ? 3 : 4);
                // Removes the last output segment with its '/': output /b/c becomes /b, or empty
                // when no '/' is left.
                out.setLength(Math.max(out.lastIndexOf("/"), 0));
            } else if (in.equals(".") || in.equals("..")) {
                in = "";
            } else {
                int end = in.indexOf('/', 1);
                if (end < 0) {
                    end = in.length();
                }
                out.append(in, 0, end);
                in = in.substring(end);
            }
        }
        return out.toString();
    }
}
