// Stand-in for the engine's decoder of formats it cannot decode: it decodes nothing.
package app.abr;

/**
 * Declares no members, so it has only what Decoder itself provides.
 */
public class NullDecoder implements Decoder {
}
