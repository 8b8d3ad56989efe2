/*
 * Wraps one OpenGL ES 3.0 shader program with its vertex, texture-coordinate and index buffers,
 * plus an optional offscreen framebuffer and texture, and runs one pass with them. On the GL
 * thread the expected order is initProgram, then initVbos, optionally createFramebufferTexture,
 * then any number of render calls. If the program handle is still zero, render retries creation
 * from the shader strings that initProgram saved. Each render call binds the program, attributes
 * and textures and sets named float, mat3 and mat4 uniforms. It then picks the screen or the
 * framebuffer as target, clears it, passes the index buffer to GlUtils and disables the attributes
 * again.
 */
package com.telvelia.sdk.gl;

import android.opengl.GLES30;
import android.text.TextUtils;
import android.util.Log;

import com.telvelia.sdk.util.GlUtils;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GlProgram {

    /**
     * Two floats per vertex for positions and for texture coordinates alike, so both attributes
     * share one stride.
     */
    private final int coordsPerVertex = 2;
    private final int vertexStride = coordsPerVertex * 4; // 4 bytes per float

    /**
     * Zero means no program yet; render checks this to retry creation.
     */
    private int programHandle = 0;
    private int positionHandle = 0;
    private int texCoordHandle = 0;
    private int vertexBuffer = 0;
    private int texCoordBuffer = 0;
    private int indexBuffer = 0;
    private int framebuffer = 0;
    private int texture = 0;

    /**
     * Kept only for its length, which render passes along with the index buffer; it is null until
     * initVbos runs, so a render call before initVbos throws NullPointerException.
     */
    private short[] indices;

    private String vertexShader;
    private String fragmentShader;
    private String positionName;
    private String texCoordName;

    public int getTexture() {
        return texture;
    }

    /**
     * Stores the framebuffer and texture ids that render uses only when isBindFrameBuffer is true;
     * width and height size the texture.
     */
    public void createFramebufferTexture(int width, int height) {
        framebuffer = GlUtils.createFramebuffer();
        Log.i("TelveLiaProgram", "mFBO = " + framebuffer);

        texture = GlUtils.createTexture(width, height, 1, null);
        Log.i("TelveLiaProgram", "mTexture = " + texture + " width = " + width + " height = " + height);
    }

    public void initProgram(String vertexShader, String fragmentShader) {
        // These default names match the position and texCoord attributes declared in
        // ShaderProvider's default and texture-matrix vertex shaders.
        initProgram(vertexShader, fragmentShader, "position", "texCoord");
    }

    public void initProgram(String vertexShader, String fragmentShader, String positionName, String texCoordName) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        this.positionName = positionName;
        this.texCoordName = texCoordName;

        // If either shader string is empty, no program is built and the handles keep their earlier
        // values (zero at first), so render will retry with the same strings.
        if (!TextUtils.isEmpty(vertexShader) && !TextUtils.isEmpty(fragmentShader)) {
            programHandle = GlUtils.createProgram(vertexShader, fragmentShader);
            Log.i("TelveLiaProgram", "CreateProgram: mProgramHandle = " + programHandle);

            // glGetAttribLocation returns -1 when the name is not an active attribute of the
            // linked program.
            positionHandle = GLES30.glGetAttribLocation(programHandle, positionName);
            GlUtils.checkGlError("glGetAttribLocation pos");

            texCoordHandle = GLES30.glGetAttribLocation(programHandle, texCoordName);
            GlUtils.checkGlError("glGetAttribLocation textCoord");
        }
        Log.i("TelveLiaProgram", "initTelveLiaPrograms: mPosHandle = " + positionHandle + " mTexCoordHandle = " + texCoordHandle);
    }

    public void initVbos(float[] gLCubeVertex,
                         float[] gLTextureVertex,
                         short[] gLCubeIndices) {
        Log.i("TelveLiaProgram", "initVbos");
        // The field keeps the raw array; the local ShortBuffer below shadows it inside this
        // method.
        indices = gLCubeIndices;
        FloatBuffer vertices = GlUtils.toFloatBuffer(gLCubeVertex);
        FloatBuffer texCoords = GlUtils.toFloatBuffer(gLTextureVertex);
        ShortBuffer indices = GlUtils.toShortBuffer(gLCubeIndices);
        // Sizes are in bytes, 4 per float and 2 per short: 8 vertex floats give 32 bytes and 6
        // indices give 12.
        vertexBuffer = GlUtils.createBuffer(GLES30.GL_ARRAY_BUFFER, vertices.capacity() * 4, vertices);
        texCoordBuffer = GlUtils.createBuffer(GLES30.GL_ARRAY_BUFFER, texCoords.capacity() * 4, texCoords);
        indexBuffer = GlUtils.createBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, indices.capacity() * 2, indices);
    }

    public void render(
            int[] textureTargets,
            int[] textures,
            String[] samplers,
            String[] floatUniformNames,
            float[] floatValues,
            String[] matrix3Names,
            FloatBuffer[] matrix3Values,
            int x,
            int y,
            int width,
            int height,
            boolean isBindFrameBuffer) {
        // Forwards with no mat4 uniforms.
        render(textureTargets, textures, samplers, floatUniformNames, floatValues, matrix3Names, matrix3Values, null, null, x, y, width, height, isBindFrameBuffer);
    }

    public void render(
            int[] textureTargets,
            int[] textures,
            String[] samplers,
            String[] floatUniformNames,
            float[] floatValues,
            String[] matrix3Names,
            FloatBuffer[] matrix3Values,
            String[] matrix4Names,
            FloatBuffer[] matrix4Values,
            int x,
            int y,
            int width,
            int height,
            boolean isBindFrameBuffer) {
        // The lazy retry lets a program whose shader strings were empty, or whose first build
        // returned zero, be built on a later frame.
        if (programHandle == 0) {
            initProgram(vertexShader, fragmentShader, positionName, texCoordName);
        }
        if (programHandle == 0) {
            Log.i("TelveLiaProgram", "useProgram create new program fail");
            return;
        }
        Log.i("TelveLiaProgram", "useProgram: mProgramHandle = " + programHandle + ", mPosHandle = " + positionHandle + ", mTexCoordHandle = " + texCoordHandle);
        GLES30.glUseProgram(programHandle);
        GlUtils.checkGlError("glUseProgram");

        GlUtils.useBuffer(0, vertexBuffer, coordsPerVertex, vertexStride, positionHandle);
        GlUtils.useBuffer(0, texCoordBuffer, coordsPerVertex, vertexStride, texCoordHandle);

        // textures and samplers are read at the same index as textureTargets, so they must be at
        // least as long; samplers may be null, which leaves the sampler uniforms unset.
        if (textureTargets != null && textures != null) {
            for (int i = 0; i < textureTargets.length; i++) {
                // The texture unit is chosen from the loop index, and the sampler uniform is set
                // to that same number.
                GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + i);
                GlUtils.checkGlError("glActiveTexture");

                GLES30.glBindTexture(textureTargets[i], textures[i]);
                GlUtils.checkGlError("glBindTexture");

                if (samplers != null) {
                    GLES30.glUniform1i(GLES30.glGetUniformLocation(programHandle, samplers[i]), i);
                    GlUtils.checkGlError("glUniform1i");
                }
            }
        }

        // The names array sets the loop count and values are matched by position, so floatValues
        // needs at least as many entries; each location is looked up by name on every call.
        if (floatUniformNames != null && floatValues != null) {
            for (int i = 0; i < floatUniformNames.length; i++) {
                GLES30.glUniform1f(GLES30.glGetUniformLocation(programHandle, floatUniformNames[i]), floatValues[i]);
                GlUtils.checkGlError("glUniform1f");
            }
        }

        // Each entry uploads a single 3x3 matrix, not transposed; the mat4 loop below works the
        // same way.
        if (matrix3Names != null && matrix3Values != null) {
            for (int i = 0; i < matrix3Names.length; i++) {
                GLES30.glUniformMatrix3fv(GLES30.glGetUniformLocation(programHandle, matrix3Names[i]), 1, false, matrix3Values[i]);
                GlUtils.checkGlError("glUniformMatrix3fv");
            }
        }

        if (matrix4Names != null && matrix4Values != null) {
            for (int i = 0; i < matrix4Names.length; i++) {
                GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(programHandle, matrix4Names[i]), 1, false, matrix4Values[i]);
                GlUtils.checkGlError("glUniformMatrix4fv");
            }
        }

        // Zero ids are passed when drawing to the default target, so createFramebufferTexture is
        // needed only for offscreen passes.
        int fbo = 0;
        int fboTexture = 0;
        if (isBindFrameBuffer) {
            fbo = framebuffer;
            fboTexture = texture;
        }
        GlUtils.bindRenderTarget(x, y, width, height, isBindFrameBuffer, fbo, fboTexture);

        // Clears only the color buffer of the target that bindRenderTarget selected.
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);


        // Runs after the target is bound and cleared; the index count comes from the array kept by
        // initVbos.
        GlUtils.useBuffer(1, indexBuffer, indices.length, 0, 0);

        // Disables both attribute arrays before returning, so they are not left enabled for other
        // programs on the same context.
        disableAttribArrays();
    }

    public void render(
            int[] textureTargets,
            int[] textures,
            String[] samplers,
            String[] matrix4Names,
            FloatBuffer[] matrix4Values,
            int x,
            int y,
            int width,
            int height,
            boolean isBindFrameBuffer) {
        // Forwards with no float or mat3 uniforms; this fits the texture-matrix vertex shader,
        // whose texMatrix is a mat4.
        render(textureTargets, textures, samplers, null, null, null, null, matrix4Names, matrix4Values, x, y, width, height, isBindFrameBuffer);
    }

    public void disableAttribArrays() {
        GLES30.glDisableVertexAttribArray(positionHandle);
        GLES30.glDisableVertexAttribArray(texCoordHandle);
    }
}
