/*
 * Draws one textured quad from either a Bitmap or a sub-rectangle of an RGBA ByteBuffer. init()
 * must run first on a thread with a current GL context: it builds the program, looks up shader
 * locations and creates the texture. updateTexCoords then fills the shared interleaved vertex
 * buffer. setBitmap and setBuffer only record the source and mark it dirty, and draw() uploads it
 * lazily before the indexed draw.
 */
package app.abr;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * A {@link Renderable} implementation for rendering {@link Bitmap}s and {@link ByteBuffer}s.
 */
public class TextureRenderer implements Renderable {
  private static final String VERTEX_SHADER =
      "uniform mat4 uSTMatrix;\nuniform mat4 uMVPMatrix;\nattribute vec2 vPosition;\nattribute vec4 a_texCoord;\nvarying vec2 v_texCoord;\nvoid main() {\n  gl_Position = uMVPMatrix * vec4(vPosition.xy, 0.0, 1.0);\n  v_texCoord = (uSTMatrix * a_texCoord).xy;\n}";
  private static final String FRAGMENT_SHADER =
      "precision mediump float;\nuniform sampler2D uTexture;\nvarying vec2 v_texCoord;\nvoid main(void)\n{\n  gl_FragColor = texture2D(uTexture, v_texCoord);\n}";

  private final boolean flipped;
  /**
   * Zoom factor: texture coordinates span 1/scale around the centre 0.5.
   */
  private float scale;

  private int textureId;
  private int program;
  private int textureLocation;
  private int mvpMatrixLocation;
  private int stMatrixLocation;
  private int positionLocation;
  private int texCoordLocation;

  /**
   * Set by both setters and cleared in draw() once the texture has been re-uploaded.
   */
  private boolean dirty = false;
  private Bitmap bitmap;
  private ByteBuffer buffer = null;
  private final Rect srcRect = new Rect();
  private final Rect dstRect = new Rect();

  private final ByteBuffer indexBuffer = GlUtil.toByteBuffer(Renderable.INDICES);
  /**
   * Twenty floats hold four vertices, each with three position floats followed by two
   * texture-coordinate floats.
   */
  private final FloatBuffer vertexBuffer = GlUtil.toFloatBuffer(new float[20]);

  public TextureRenderer(boolean flipped) {
    this(flipped, 1.0f);
  }

  public TextureRenderer(boolean flipped, float scale) {
    this.flipped = flipped;
    this.scale = scale;
  }

  public void init() {
    program = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER, "primary_bitmap");
    mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
    stMatrixLocation = GLES20.glGetUniformLocation(program, "uSTMatrix");
    textureLocation = GLES20.glGetUniformLocation(program, "uTexture");

    positionLocation = GLES20.glGetAttribLocation(program, "vPosition");
    texCoordLocation = GLES20.glGetAttribLocation(program, "a_texCoord");

    int[] textures = new int[1];
    GLES20.glGenTextures(1, textures, 0);

    textureId = textures[0];
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
        GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
        GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

    // Allow non-opaque textures
    GLES20.glEnable(GLES20.GL_BLEND);
    // Blending is GL context state, so it stays enabled for every later draw on this context.
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
  }

  public void updateTexCoords(int width, int height) {
    GLES20.glUseProgram(program);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

    GLES20.glUniform1i(textureLocation, 0);

    float[] vertices;

    // With scale 2, min is 0.25 and max is 0.75, so only the middle half of the texture is
    // sampled; with scale 1 the range is 0 to 1.
    float min = (1f - 1 / scale) / 2;
    float max = (1f + 1 / scale) / 2;

    // Flipped vertices are in pixel units with y reversed, so mvpMatrix must map pixels; otherwise
    // the quad is in clip space from -1 to 1.
    if (flipped) {
      vertices = new float[] {
          0f, height, 0f, min,  min,
          width, height, 0f, max,  min,
          width,  0f, 0f, max, max,
          0f,  0f, 0f, min, max };
    } else {
      vertices = new float[] {
          -1f, -1f, 0f, min,  min,
          1f, -1f, 0f, max,  min,
          1f, 1f,  0f, max, max,
          -1f, 1f,  0f, min, max };
    }

    // Rewinding makes each call overwrite the same 20 floats instead of advancing past them.
    vertexBuffer.rewind();
    vertexBuffer.put(vertices);
  }

  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
    this.dirty = true;
  }

  public void setBuffer(ByteBuffer buffer, Rect srcRect, Rect dstRect) {
    this.buffer = buffer;
    this.srcRect.set(srcRect);
    this.dstRect.set(dstRect);
    this.dirty = true;
  }

  public void draw(float[] mvpMatrix, float[] texMatrix) {
    GLES20.glUseProgram(program);

    if (dirty) {
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
      // The buffer is used only when its source rectangle is non-empty; otherwise the bitmap is
      // uploaded, and if neither is usable the texture keeps its old contents.
      if (buffer == null || srcRect.width() == 0 || srcRect.height() == 0) {
        if (bitmap != null) {
          GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }
      } else {
        buffer.position(0);
        // Rows in the buffer are dstRect.width pixels long. Skipping rows converts the top-down
        // Rect to GL's bottom-up rows: with a dstRect height of 100 and a srcRect bottom of 80, 20
        // rows are skipped.
        GLES20.glPixelStorei(GLES30.GL_UNPACK_ROW_LENGTH, dstRect.width());
        GLES20.glPixelStorei(GLES30.GL_UNPACK_SKIP_PIXELS, srcRect.left);
        GLES20.glPixelStorei(GLES30.GL_UNPACK_SKIP_ROWS, dstRect.height() - srcRect.bottom);
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
            srcRect.width(), srcRect.height(), 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        // The unpack state is reset so later texture uploads on this context read tightly packed
        // data.
        GLES20.glPixelStorei(GLES30.GL_UNPACK_ROW_LENGTH, 0);
        GLES20.glPixelStorei(GLES30.GL_UNPACK_SKIP_PIXELS, 0);
        GLES20.glPixelStorei(GLES30.GL_UNPACK_SKIP_ROWS, 0);
      }
      dirty = false;
    }
    // If no source was ever set, the texture is empty, so nothing is drawn.
    if (bitmap == null && buffer == null) {
      return;
    }

    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

    GLES20.glEnableVertexAttribArray(positionLocation);
    vertexBuffer.position(0);
    // Positions are read from float 0 and texture coordinates from float 3, both with a 20-byte
    // stride. The shader reads only x and y of each position.
    GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);

    GLES20.glEnableVertexAttribArray(texCoordLocation);
    vertexBuffer.position(3);
    GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);

    GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);

    GLES20.glUniformMatrix4fv(stMatrixLocation, 1, false, texMatrix, 0);

    GLES20.glDrawElements(GLES20.GL_TRIANGLES, INDICES.length, GLES20.GL_UNSIGNED_BYTE, indexBuffer);
  }
}
