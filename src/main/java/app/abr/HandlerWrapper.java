package app.abr;

/**
 * A handler as handed out by {@link Clock#createHandler}.
 */
public interface HandlerWrapper {
}
