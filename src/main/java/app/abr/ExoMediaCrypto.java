package app.abr;

/** Marks a type of crypto object that decodes protected media. */
public interface ExoMediaCrypto {
}
