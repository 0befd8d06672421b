/*
 * Draws one textured quad whose texture is an external OES texture fed by a SurfaceTexture.
 * createProgram must run on a thread with a current GL context before draw, and before
 * getSurfaceTexture returns anything but null. It compiles the shaders, looks up attribute and
 * uniform handles, creates the texture and wraps it in the SurfaceTexture. draw clears the
 * buffers, binds the interleaved vertex data (xyz then uv, five floats per vertex), uploads both
 * matrices and draws INDICES as triangles.
 */
package app.abr;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/* Renders a single primary_video at a time. */

public class VideoRect implements Renderable {

    /** Draw order indices for the primary_video. */
    private final ByteBuffer drawOrder;
    /** Vertex buffer (to be drawn). */
    private FloatBuffer vertexBuffer;
    /** Handle to shader program. */
    private int program;
    /** Handle to attribute POSITION. */
    private int positionHandle;
    /** Handle to attribute UV. */
    private int texCoordHandle;
    /** Handle to view transformation. */
    private int mvpMatrixHandle;

    /**
     * Right operand of the multiply in draw, so mvpMatrix ends up equal to the caller's mvMatrix.
     */
    private final float[] identityMatrix  = new float[16];

    /**
     * Result array reused on every draw instead of allocating a new one.
     */
    private final float[] mvpMatrix       = new float[16];

    /** Frame buffer/texture id for rendering. */
    private int textureId = -1;

    /** Handle to STMatrix. */
    private int stMatrixHandle;

    /**
     * Null until createProgram runs.
     */
    private SurfaceTexture surfaceTexture;

    public VideoRect() {

        drawOrder = GlUtil.toByteBuffer(INDICES);
        // Four vertices of five zeroed floats; until setVertexBuffer supplies real data, every
        // vertex sits at the origin and the quad covers no area.
        vertexBuffer = GlUtil.toFloatBuffer(new float[5 * 4]);

        Matrix.setIdentityM(identityMatrix, 0);
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void createProgram() {
        // The vertex shader transforms uv by uSTMatrix, the texture transform passed to draw,
        // before handing it to the fragment stage.
        final String vs =  "" + "\n" +
        "uniform mat4 uMVPMatrix;\n" +
        "uniform mat4 uSTMatrix;\n" +
        "attribute vec4 vPosition;\n" +
        "attribute vec4 a_texCoord;\n" +
        "varying vec2 v_texCoord;\n" +
        "void main() {\n" +
        "  gl_Position = uMVPMatrix * vPosition;\n" +
        "  v_texCoord = (uSTMatrix * a_texCoord).xy;\n" +
        "}";

        // External OES textures must be sampled through samplerExternalOES, which needs the
        // GL_OES_EGL_image_external extension.
        final String ps =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "varying vec2 v_texCoord;\n" +
        "uniform samplerExternalOES s_texture;\n" +
        "void main() {\n" +
        "  gl_FragColor = texture2D(s_texture, v_texCoord);\n" +
        "}";
        program = GlUtil.createProgram(vs, ps, "primary_video");

        // With LEQUAL, a fragment at the same depth as one already drawn still passes the test.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);

        // get handle to vertex shader's vPosition member
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        stMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");
        texCoordHandle = GLES20.glGetAttribLocation(program, "a_texCoord");
        Logger.log("VideoRect", "handles prog=" + program +
                " pos=" + positionHandle +
                " mvp=" + mvpMatrixHandle +
                " st=" + stMatrixHandle +
                " uv="+ texCoordHandle);

        // create texture
        final int textureDims = 1;
        final int[] textures = new int[textureDims];
        // Generates a single texture name, bound below as an external texture on unit 0.
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0]; // external texture fed by the SurfaceTexture
        Logger.log("VideoRect", "texture: " + textureId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Nearest sampling when the video is shrunk, linear filtering when it is enlarged.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        // Frames sent to this SurfaceTexture land in textureId, which draw samples.
        surfaceTexture = new SurfaceTexture(textureId);
    }

    public void setSize(int w, int h) {

    }

    /**
     * The buffer must keep the same layout: five floats per vertex, position at offset 0 and uv at
     * offset 3, with enough vertices for every index in INDICES.
     */
    public void setVertexBuffer(FloatBuffer buffer) {
        vertexBuffer = buffer;
    }

    public void draw(float[] mvMatrix, float[] stMatrix) {
        // Both color and depth are cleared each call, so every draw replaces the whole frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glUseProgram(program);

        // pass in the position information
        GLES20.glEnableVertexAttribArray(positionHandle);
        ((Buffer) vertexBuffer).position(0);
        // Stride 4 * 5 = 20 bytes steps one whole vertex; with the buffer at position 0, three
        // floats of xyz are read from each vertex.
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT,
                false, 4* 5, vertexBuffer);

        // pass in texture where primary_video will be drawn
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        ((Buffer) vertexBuffer).position(3);
        // glVertexAttribPointer reads from the buffer's current position, so position(3) makes uv
        // start 12 bytes into each 20-byte vertex.
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false,
                4 * 5, vertexBuffer);

        // Multiplying by the identity copies mvMatrix into mvpMatrix.
        Matrix.multiplyMM(mvpMatrix, 0, mvMatrix, 0, identityMatrix, 0);
        // Pass the MVP transformation to the shader
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        // Pass the surface texture transformation to shader
        GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);

        // bind updated texture
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        // draw the primary_video
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, INDICES.length,
                GLES20.GL_UNSIGNED_BYTE, drawOrder);

    }

}
