/*
 * Helpers for OpenGL ES 2.0 setup: they copy Java arrays into direct buffers that GL calls can
 * read, and compile and link a vertex and fragment shader pair into a program. createProgram calls
 * loadShader for each stage, then attaches, links and checks the link status. Each failure path
 * there logs and returns 0 instead of throwing, while checkGlError turns a pending GL error into a
 * RuntimeException. GL calls need a current GL context on the calling thread.
 */
package app.abr;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlUtil {

  /** Wraps a {@code float[]}-typed array in a {@link FloatBuffer}. */
  public static FloatBuffer toFloatBuffer(float[] array) {
    // Four bytes per float. The buffer is direct so GL can read memory outside the Java heap, and
    // it uses native order so the floats match the platform's byte layout.
    ByteBuffer bb = ByteBuffer.allocateDirect(array.length * 4);
    bb.order(ByteOrder.nativeOrder());
    FloatBuffer fb = bb.asFloatBuffer();
    fb.put(array);
    // Rewinds after put so the buffer is read from its first element; otherwise a GL call would
    // see no remaining floats.
    fb.position(0);
    return fb;
  }

  public static ByteBuffer toByteBuffer(byte[] array) {
    ByteBuffer bb = ByteBuffer.allocateDirect(array.length * 1);
    bb.put(array);
    bb.position(0);
    return bb;
  }

  public static int createProgram(String vertexShaderCode, String fragmentShaderCode, String tag) {
    int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode, tag + ":vertex shader");
    int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode, tag + ":fragment shader");

    // Either stage failing aborts. GL ignores a delete of shader name 0, so both deletes are
    // issued without checking which stage failed.
    if (vertexShader == 0 || fragmentShader == 0) {
      Logger.error(TAG, "failed to load shaders");
      GLES20.glDeleteShader(vertexShader);
      GLES20.glDeleteShader(fragmentShader);
      return 0;
    } else {
      Logger.debug(TAG, "shader loaded. vsh=" + vertexShader + " fsh=" + fragmentShader);
    }

    int program = GLES20.glCreateProgram();
    if (program == 0) {
      Logger.error(TAG, "could not crate program");
      return 0;
    }

    GLES20.glAttachShader(program, vertexShader);
    checkGlError("glAttachShader");
    GLES20.glAttachShader(program, fragmentShader);
    checkGlError("glAttachShader");
    GLES20.glLinkProgram(program);
    GLES20.glLinkProgram(program);
    int[] linkStatus = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
    if (linkStatus[0] != GLES20.GL_TRUE) {
      Logger.error(TAG, "Could not link program: ");
      Logger.error(TAG, GLES20.glGetProgramInfoLog(program));
      GLES20.glDeleteProgram(program);
      program = 0;
    }

    Logger.debug(TAG, "shader compilation done: program=" + program);

    return program;
  }

  private static int loadShader(int shaderType, String source, String tag) {
    Logger.debug(TAG, "loadShader: " + tag + " ===> " + source);

    int shader = GLES20.glCreateShader(shaderType);
    checkGlError("glCreateShader type=" + shaderType + " shader=" + shader);

    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    int[] compiled = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
    // A zero compile status means failure: the shader is deleted and 0 returned, which
    // createProgram treats as a load failure.
    if (compiled[0] == 0) {
      Logger.error(TAG, "shader creation error: " + tag);
      Logger.error(TAG, " " + GLES20.glGetShaderInfoLog(shader));
      GLES20.glDeleteShader(shader);
      shader = 0;
    }
    return shader;
  }

  public static void checkGlError(String op) {
    int error;
    // Throws on the first pending error, so any further queued GL errors are left for a later
    // glGetError call.
    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
      String msg = op + ": glError 0x" + Integer.toHexString(error);
      Logger.error(TAG, msg);
      throw new RuntimeException(msg);
    }
  }

  private static final String TAG = "GlUtil";
}
