/*
 * Maps a throwable to a Result holding priority, category, error code and fallback code. It
 * matches the throwable and each cause in its chain against registered ExceptionBundle entries.
 * register adds a source's bundles to one static list. parseException walks the cause chain, takes
 * the most specific bundle for each throwable by class hierarchy depth, and keeps the
 * highest-priority match. DefaultParsers supplies bundles for common JDK exceptions, and
 * toFinalResult may remap a match depending on the configured vendor.
 */
package app.abr;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class ExceptionParser {
    /**
     * Monitor held while sources and their bundles are registered.
     */
    private static final Object LOCK = new Object();
    /**
     * Registered sources, compared by reference so one instance is added only once.
     */
    private static final ArrayList<ParserSource> parserSources = new ArrayList<>();
    /**
     * Bundles from all sources in registration order, with at most one per exception class; the
     * first one registered wins.
     */
    private static final List<ExceptionBundle<? extends Throwable>> exceptionBundles =
            new ArrayList<>();

    /**
     * A provider already present by reference is ignored. Distinct instances are each added, and
     * any bundle whose class is already registered is logged and dropped.
     */
    public static void register(final ParserSource provider) {
        synchronized (LOCK) {
            for (final ParserSource registeredSource : parserSources) {
                if (registeredSource == provider) {
                    return;
                }
            }
            parserSources.add(provider);
            registerBundles(provider.getBundles());
        }
    }

    /**
     * With no matching bundle the result has priority 0, category 1 and error code
     * Integer.MIN_VALUE, and it bypasses toFinalResult.
     */
    public static Result parseException(final Throwable t) {
        Result result = findResult(t);
        if (result != null) {
            result = toFinalResult(result);
        } else {
            result = new Result(0, 1, Integer.MIN_VALUE, t);
        }
        return result;
    }

    /**
     * Returns the result unchanged unless VendorConfig.vendor is one specific VendorType, in which
     * case ErrorMapper produces it.
     */
    public static Result toFinalResult(final Result result) {
        return (VendorConfig.vendor == VendorType.OKSUSU) ? ErrorMapper.mapResult(result) : result;
    }

    @SafeVarargs
    private static void registerBundles(final ExceptionBundle<? extends Throwable>... bundles) {
        for (final ExceptionBundle<? extends Throwable> bundle : bundles) {
            boolean registered = false;
            for (final ExceptionBundle<? extends Throwable> registeredBundle : ExceptionParser.exceptionBundles) {
                // Classes are compared by equality, so a bundle for a subclass is still added next
                // to one for its parent.
                if (bundle.exceptionClass.equals(registeredBundle.exceptionClass)) {
                    Logger.error("ExceptionParser",
                            "Exception " + bundle.exceptionClass.getName() + " is already registered");
                    registered = true;
                    break;
                }
            }
            if (!registered) {
                exceptionBundles.add(bundle);
            }
        }
    }

    /**
     * Checks the outermost throwable first, then each getCause() until null. A later cause
     * replaces the result only with strictly higher priority, so on a tie the outer match stays.
     * Example with the defaults: a RuntimeException wrapping a SocketTimeoutException first
     * matches the RuntimeException bundle (priority 0). The cause's bundle (priority 2) then
     * replaces it, giving code -110.
     */
    private static Result findResult(Throwable t) {
        Result result = null;
        do {
            final ExceptionBundle<? extends Throwable> bundle = findBundle(t.getClass());
            if (bundle != null && (result == null || result.priority < bundle.priority)) {
                int errorCode = bundle.errorCode;
                long errorFallbackCode = bundle.fallbackCode;
                // Extractors run only when the throwable's class is exactly the bundle's class; a
                // subclass matched through the bundle keeps the fixed codes.
                if (t.getClass().equals(bundle.exceptionClass)) {
                    final ExceptionBundle.IntExtractor<Throwable> intExtractor = (ExceptionBundle.IntExtractor<Throwable>)bundle.errorCodeExtractor;
                    if (intExtractor != null) {
                        errorCode = intExtractor.extractInt(t);
                    }
                    final ExceptionBundle.LongExtractor<Throwable> extractor = (ExceptionBundle.LongExtractor<Throwable>)bundle.fallbackCodeExtractor;
                    if (extractor != null) {
                        errorFallbackCode = extractor.extractLong(t);
                    }
                }
                // A new Result is built per winning throwable, carrying that bundle's category and
                // the throwable itself, not the top of the chain.
                result = new Result(bundle.priority, bundle.category, errorCode, t, errorFallbackCode);
            }
            t = t.getCause();
        }
        while (t != null);
        return result;
    }

    /**
     * Of the bundles whose class is the given class or a supertype of it, returns the deepest, or
     * null when none match. Example: for SocketTimeoutException both the IOException bundle (depth
     * 4) and the SocketTimeoutException bundle (depth 6) match, and the latter wins.
     */
    private static ExceptionBundle<? extends Throwable> findBundle(final Class<? extends Throwable> clazz) {
        ExceptionBundle<? extends Throwable> result = null;
        for (final ExceptionBundle<? extends Throwable> bundle : exceptionBundles) {
            if (bundle.exceptionClass.isAssignableFrom(clazz) && (result == null || result.depth < bundle.depth)) {
                result = bundle;
            }
        }
        return result;
    }

    /**
     * Describes how one exception class and its subclasses map to a result: fixed codes, optional
     * extractors, priority and category.
     */
    public static class ExceptionBundle<T extends Throwable> {
        public final Class<T> exceptionClass;
        /**
         * Number of classes from exceptionClass up to and including Object; a larger value means a
         * more specific class.
         */
        public final int depth;
        public final int priority;
        public final int errorCode;
        public final int category;
        public final IntExtractor<T> errorCodeExtractor;
        public final long fallbackCode;
        public final LongExtractor<T> fallbackCodeExtractor;

        /**
         * The public constructors always set category 1 and fallback code Integer.MIN_VALUE.
         */
        public ExceptionBundle(final Class<T> clazz, final int priority, final int errorCode,
                               final String tag) {
            this(clazz, priority, 1, errorCode, null, Integer.MIN_VALUE, null, tag);
        }

        /**
         * errorCode stays Integer.MIN_VALUE unless the extractor runs on an exact class match.
         */
        public ExceptionBundle(final Class<T> clazz, final int priority, final IntExtractor<T> errorCodeExtractor,
                               final String tag) {
            this(clazz, priority, 1, Integer.MIN_VALUE, errorCodeExtractor, Integer.MIN_VALUE, null, tag);
        }

        /**
         * Fixed error code, with the fallback code taken from the throwable by the extractor on an
         * exact class match.
         */
        public ExceptionBundle(final Class<T> clazz, final int priority, final int errorCode,
                               final LongExtractor<T> fallbackCodeExtractor, final String tag) {
            this(clazz, priority, 1, errorCode, null, Integer.MIN_VALUE, fallbackCodeExtractor, tag);
        }

        private ExceptionBundle(final Class<T> clazz, final int priority, final int category, final int errorCode,
                                final IntExtractor<T> errorCodeExtractor, final long fallbackCode, final LongExtractor<T> fallbackCodeExtractor,
                                final String tag) {
            this.exceptionClass = clazz;
            this.depth = countHierarchyDepth(clazz);
            this.priority = priority;
            this.category = category;
            this.errorCode = errorCode;
            this.errorCodeExtractor = errorCodeExtractor;
            this.fallbackCode = fallbackCode;
            this.fallbackCodeExtractor = fallbackCodeExtractor;
        }

        /**
         * Counts the class itself plus each superclass. Example: IOException gives 4 (IOException,
         * Exception, Throwable, Object).
         */
        private static int countHierarchyDepth(final Class<?> clazz) {
            int depth = 1;
            for (Class<?> current = clazz.getSuperclass(); current != null; current = current.getSuperclass()) {
                ++depth;
            }
            return depth;
        }

        @Override
        public String toString() {
            return "ExceptionBundle(" + this.exceptionClass.getSimpleName() + ", " + this.errorCode + ", l="
                    + this.depth + ")";
        }

        public interface IntExtractor<T> {
            int extractInt(final T throwable);
        }

        public interface LongExtractor<T> {
            long extractLong(final T throwable);
        }
    }

    /**
     * Supplies bundles; getBundles is read once, when the source is registered.
     */
    public interface ParserSource {
        ExceptionBundle<? extends Throwable>[] getBundles();
    }

    /**
     * Immutable parse outcome; fallbackCode defaults to Integer.MIN_VALUE when not given.
     */
    public static class Result {
        public final int priority;
        public final int category;
        public final int errorCode;
        public final Throwable throwable;
        public final long fallbackCode;

        public Result(final int priority, final int category, final int errorCode, final Throwable throwable) {
            this(priority, category, errorCode, throwable, Integer.MIN_VALUE);
        }

        public Result(final int priority, final int category, final int errorCode, final Throwable throwable,
                      final long fallbackCode) {
            this.priority = priority;
            this.category = category;
            this.errorCode = errorCode;
            this.throwable = throwable;
            this.fallbackCode = fallbackCode;
        }

        @Override
        public String toString() {
            return "Result(" + this.category + ", " + this.errorCode + ", "
                    + this.throwable.getClass().getSimpleName() + ")";
        }
    }

    public static class DefaultParsers implements ParserSource {
        /**
         * Built once through an anonymous ArrayList initializer and copied into an array, which
         * getBundles returns on every call. RuntimeException at priority 0 catches unchecked
         * exceptions that no deeper bundle matches. The network bundles beat IOException by both
         * priority and depth.
         */
        private static final ExceptionBundle<? extends Throwable>[] DEFAULT_BUNDLES =
                new ArrayList<ExceptionBundle<? extends Throwable>>() {
                    {
                        this.add(
                                new ExceptionBundle<MalformedURLException>(MalformedURLException.class,
                                        2, -1007, "ExceptionParser"));
                        this.add(
                                new ExceptionBundle<UnknownHostException>(UnknownHostException.class,
                                        2, -1002, "ExceptionParser"));
                        this.add(
                                new ExceptionBundle<SocketTimeoutException>(SocketTimeoutException.class,
                                        2, -110, "ExceptionParser"));
                        this.add(
                                new ExceptionBundle<IOException>(IOException.class, 1, -1004,
                                        "ExceptionParser"));
                        this.add(
                                new ExceptionBundle<IllegalStateException>(IllegalStateException.class,
                                        1, -38, "ExceptionParser"));
                        this.add(
                                new ExceptionBundle<IllegalAccessException>(IllegalAccessException.class,
                                        1, -100201, "ExceptionParser"));
                        this.add(new ExceptionBundle<IndexOutOfBoundsException>(
                                IndexOutOfBoundsException.class, 2, -100874, "ExceptionParser"));
                        this.add(
                                new ExceptionBundle<RuntimeException>(RuntimeException.class, 0,
                                        Integer.MIN_VALUE, "ExceptionParser"));
                    }
                }.toArray(new ExceptionBundle[0]);
        /**
         * Shared instance to pass to register to install the defaults.
         */
        private static final ParserSource INSTANCE = new DefaultParsers();

        public static ParserSource getInstance() {
            return INSTANCE;
        }

        @Override
        public ExceptionBundle<? extends Throwable>[] getBundles() {
            return DefaultParsers.DEFAULT_BUNDLES;
        }
    }
}
