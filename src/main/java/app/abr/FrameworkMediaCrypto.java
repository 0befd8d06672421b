package app.abr;

/** The crypto type of the device's own DRM. */
public final class FrameworkMediaCrypto implements ExoMediaCrypto {
}
