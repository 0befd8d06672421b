/*
 * A marker interface over a result type R that declares no methods.
 */
package app.abr;

public interface ResultHandler<R> {
}
