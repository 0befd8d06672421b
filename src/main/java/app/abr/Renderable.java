package app.abr;

/**
 * Something a GL renderer draws as one textured quad of four vertices.
 */
public interface Renderable {
    /** Two triangles over the quad's vertices 0-1-2-3. */
    byte[] INDICES = {0, 1, 2, 0, 2, 3};
}
