/*
 * A checked exception type that declares no members beyond those it inherits from Exception.
 */
package app.abr;

public class StreamException extends Exception {

}
