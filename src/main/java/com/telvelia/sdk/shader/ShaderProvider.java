/*
 * Supplies GLSL source strings: fixed pass-through, texture-matrix and YUV-conversion shaders,
 * plus three shaders generated from filter parameters. configure must run before the build
 * methods, because they bake in patchSize, ctSize, zoomFactor and the three class counts copied
 * from a FilterInfo, all zero before that. The generated vertex shader emits patchSize + 2
 * per-axis neighbour coordinates. The gradient shader reads them to classify each pixel by
 * gradient angle, strength and coherence, then sums patch luma times that class's coefficients
 * from a filter texture. The blend shader reads the same coordinates to mix two lumas and convert
 * to RGB.
 */
package com.telvelia.sdk.shader;

import com.telvelia.sdk.gl.FilterInfo;
import com.telvelia.sdk.gl.FrameSize;

import java.util.Locale;

public class ShaderProvider {

    private static ShaderProvider instance;

    /**
     * Copies of the FilterInfo header values; the build methods write them into the source as
     * constants, so shaders must be rebuilt after configure changes them.
     */
    private int zoomFactor;
    private int patchSize;
    private int ctSize;
    private int qangle;
    private int qcoherence;
    private int qstrength;

    private FrameSize program;

    /**
     * Passes position and texCoord straight through; the attribute names match GlProgram's default
     * initProgram names.
     */
    private final String defaultVertexShader = ""
                                             + " attribute vec4 position;\n"
                                             + " attribute vec2 texCoord;\n"
                                             + " \n"
                                             + " varying vec2 texCoordVarying;\n"
                                             + " \n"
                                             + " void main()\n"
                                             + " {\n"
                                             + "    gl_Position = position;\n"
                                             + "    texCoordVarying = texCoord;\n"
                                             + " }";
    /**
     * texCoord is a vec4 here so it can be multiplied by the texMatrix uniform, which GlProgram
     * can set through its mat4 uniform arrays; only xy is passed on.
     */
    private final String textureMatrixVertexShader = ""
                                                   + " attribute vec4 position;\n"
                                                   + " attribute vec4 texCoord;\n"
                                                   + " \n"
                                                   + " varying vec2 texCoordVarying;\n"
                                                   + " \n"
                                                   + " uniform mat4 texMatrix;\n"
                                                   + " \n"
                                                   + " void main()\n"
                                                   + " {\n"
                                                   + "    gl_Position = position;\n"
                                                   + "    texCoordVarying = (texMatrix * texCoord).xy;\n"
                                                   + " }";
    /**
     * Samples inputImageTexture at the interpolated coordinate and outputs it unchanged.
     */
    private final String defaultFragmentShader = ""
                                               + " varying highp vec2 texCoordVarying;\n"
                                               + " precision mediump float;\n"
                                               + " \n"
                                               + " uniform sampler2D inputImageTexture;\n"
                                               + " \n"
                                               + " void main()\n"
                                               + " {\n"
                                               + "     gl_FragColor = texture2D(inputImageTexture, texCoordVarying);\n"
                                               + " }";
    /**
     * Takes luma from SamplerY's red channel minus 16/255 for video range, and chroma from
     * SamplerUV's red and alpha channels centred by subtracting 0.5, then maps YUV to RGB with
     * colorConversionMatrix.
     */
    private final String yuvFragmentShader = ""
                                           + "varying highp vec2 texCoordVarying;\n"
                                           + " precision mediump float;\n"
                                           + " \n"
                                           + " uniform sampler2D SamplerY;\n"
                                           + " uniform sampler2D SamplerUV;\n"
                                           + " uniform mat3 colorConversionMatrix;\n"
                                           + " \n"
                                           + " void main()\n"
                                           + " {\n"
                                           + "    mediump vec3 yuv;\n"
                                           + "    lowp vec3 rgb;\n"
                                           + "    n    // Subtract constants to map the video range start at 0\n"
                                           + "    yuv.x = (texture2D(SamplerY, texCoordVarying).r - (16.0/255.0));\n"
                                           + "    yuv.yz = (texture2D(SamplerUV, texCoordVarying).ra - vec2(0.5, 0.5));\n"
                                           + "    \n"
                                           + "    rgb = colorConversionMatrix * yuv;\n"
                                           + "    \n"
                                           + "    gl_FragColor = vec4(rgb,1);\n"
                                           + " }";
    /**
     * Converts an external OES texture's RGB to YUV with colorConversionMatrix and adds 0.5 to the
     * chroma so it fits 0..1, matching the 0.5 that buildBlendShader subtracts from .gb.
     */
    private final String externalYuvFragmentShader = ""
                                                   + "#extension GL_OES_EGL_image_external : require\n"
                                                   + "varying highp vec2 texCoordVarying;\n"
                                                   + " \n"
                                                   + " uniform samplerExternalOES inputImageTexture;\n"
                                                   + " uniform mediump mat3 colorConversionMatrix;\n"
                                                   + " \n"
                                                   + " void main()\n"
                                                   + " {\n"
                                                   + "     mediump vec3 yuv = colorConversionMatrix * texture2D(inputImageTexture, texCoordVarying).rgb;\n"
                                                   + "     yuv.yz = yuv.yz + vec2(0.5, 0.5);\n"
                                                   + "     \n"
                                                   + "     gl_FragColor = vec4(yuv, 1);\n"
                                                   + " }";

    private ShaderProvider() {}

    /**
     * Lazily creates the single shared instance under the class lock.
     */
    public static synchronized ShaderProvider getInstance() {
        if (instance == null) {
            instance = new ShaderProvider();
        }
        return instance;
    }

    /**
     * Copies the header values the build methods need; call it after FilterInfo.loadFilter, since
     * an unloaded FilterInfo still has zero in these int fields.
     */
    public void configure(FilterInfo fi, FrameSize frameSize) {
        zoomFactor = fi.getZoomFactor();
        patchSize = fi.getPatchSize();
        ctSize = fi.getCtSize();
        qangle = fi.getQangle();
        qstrength = fi.getQstrength();
        qcoherence = fi.getQcoherence();

        this.program = frameSize;
    }

    public String getDefaultVertexShader() {
        return defaultVertexShader;
    }

    public String getTextureMatrixVertexShader() {
        return textureMatrixVertexShader;
    }

    public String getDefaultFragmentShader() {
        return defaultFragmentShader;
    }

    /**
     * Builds a new string on each call; the sampler uniform is named sampler2d.
     */
    public String getOesFragmentShader() {
        String shader = ""
                + " #extension GL_OES_EGL_image_external : require\n"
                + " precision mediump float;\n"
                + " \n"
                + " varying vec2 texCoordVarying;\n"
                + " \n"
                + " uniform samplerExternalOES sampler2d;\n"
                + " \n"
                + " void main() {\n"
                + "     gl_FragColor  = texture2D(sampler2d, texCoordVarying);\n"
                + "}";
        return shader;
    }

    public String getExternalYuvFragmentShader() {
        return externalYuvFragmentShader;
    }

    /**
     * Targets GLSL ES 3.00 with fixed attribute locations 0 and 1. Each coords entry moves x and y
     * by the same step i, so a consumer builds a 2D grid point by taking .x from one entry and .y
     * from another.
     */
    public String buildOffsetCoordsShader() {
        String shader = "";

        shader = shader + String.format(Locale.US, "#version 300 es\n" +
                "     layout(location = 0) in vec4 position;\n" +
                "     layout(location = 1) in vec2 texCoord;\n" +
                "     \n" +
                "     uniform float texelWidth;\n" +
                "     uniform float texelHeight;\n" +
                "     \n" +
                "     out vec2 texCoordVarying;\n" +
                "     out vec2 coords[%d];\n" +
                "     \n" +
                "     void main()\n" +
                "     {\n" +
                "     gl_Position = position;\n" +
                "     texCoordVarying = texCoord;\n" +
                "     \n", patchSize + 2);
        // Example with patchSize 5: i runs from -3 to 3, giving idx 0..6 and filling all 7
        // entries, with entry 3 at the centre. The extra step past each side of the patch lets the
        // gradient shader take central differences at the patch edge.
        for (int i = -patchSize / 2 - 1; i <= patchSize / 2 + 1; i++) {
            int idx = i + patchSize / 2 + 1;
            // Locale.US keeps the decimal separator a dot, which GLSL requires.
            shader = shader + String.format(Locale.US, "coords[%d] = vec2(texCoord.x + %f * texelWidth, texCoord.y + %f * texelHeight);\n", idx, (float)i, (float)i);
        }

        shader = shader + "}\n";

        return shader;
    }

    /**
     * Generates a fragment shader that builds a weighted structure tensor from gradients over the
     * patch for each pixel. It maps that tensor to one of qangle * qstrength * qcoherence filter
     * classes and one of zoomFactor squared sub-pixel positions. It then sums patch luma times the
     * matching coefficients read from SamplerFilter.
     */
    public String buildGradientShader() {
        String shader = "";

        float[] mAFilter = new float[patchSize * patchSize];
        // Coefficients are packed three per texel, so dim is patchSize squared divided by 3 and
        // rounded up, the same rounding FilterInfo uses for rowLength; patchSize 11 gives 41
        // texels.
        int dim = (patchSize * patchSize + 3 - 1) / 3;

        // mfscaleLen maps a texel column to a 0..1 coordinate across a row of zoomFactor squared *
        // dim texels; scalefactor does the same for rows, one row per filter class.
        float mfscaleLen = 1.0f / (zoomFactor * dim * zoomFactor);
        float scalefactor = 1.0f / (qcoherence * qstrength * qangle);

        // Gaussian weights over the patch, normalized to sum to 1
        float totalWeight = 0.0f;
        for (int y = -patchSize / 2; y <= patchSize / 2; y++) {
            for (int x = -patchSize/2; x <= patchSize/2; x++) {
                // Sigma is 1: before normalization the centre weight is 1 and a neighbour at
                // distance 1 weighs about 0.61.
                double exp = Math.exp(-((x * x) + (y * y)) / 2.0f);
                mAFilter[(x + patchSize / 2) + (y + patchSize / 2) * patchSize] = (float)exp;
                totalWeight = (float)(totalWeight + exp);
            }
        }

        for (int x = 0; x < patchSize * patchSize; x++) {
            mAFilter[x] /= totalWeight;
        }

        shader = shader + String.format(Locale.US, " #version 300 es\n" +
                "     precision mediump float;\n" +
                "     \n" +
                "     uniform sampler2D SamplerYUV;\n" +
                "     uniform sampler2D SamplerFilter;\n" +
                "     \n" +
                "     uniform highp float texelWidth;\n" +
                "     uniform highp float texelHeight;\n" +
                "     \n" +
                "     in highp vec2 texCoordVarying;\n" +
                "     in highp vec2 coords[%d];\n" +
                "     \n" +
                "     layout(location = 0) out vec4 o_fragColor;\n" +
                "     \n" +
                "     void main()\n" +
                "     {\n" +
                "         const float pi = 3.14159;\n" +
                "         \n" +
                "         mediump vec3 yuv;\n" +
                "         lowp vec3 rgb;\n" +
                "         \n" +
                "         float gradX = 0.0;\n" +
                "         float gradY = 0.0;\n" +
                "         float gradientX2 = 0.0;\n" +
                "         float gradientY2 = 0.0;\n" +
                "         float gradientXY = 0.0;\n" +
                "         \n" +
                "         float theta;\n" +
                "         float uu;\n" +
                "         float lamda;\n" +
                "         float tt;\n" +
                "         \n", patchSize + 2);

        // For patch cell (x, y) the centre sample is at coords[x + 1].x, coords[y + 1].y. gradX
        // subtracts the left neighbour from the right one, and gradY subtracts the lower-y
        // neighbour from the higher-y one, which is why coords reaches one step past the patch.
        for (int y = 0; y < patchSize; y++) {
            for (int x = 0; x < patchSize; x++) {
                float weight = mAFilter[x + patchSize * y];
                shader = shader + String.format(Locale.US, "gradX = (texture(SamplerYUV, vec2(coords[%d].x, coords[%d].y)).x - texture(SamplerYUV, vec2(coords[%d].x, coords[%d].y))).x;\n" +
                        "         gradY = (texture(SamplerYUV, vec2(coords[%d].x, coords[%d].y)).x - texture(SamplerYUV, vec2(coords[%d].x, coords[%d].y))).x;\n" +
                        "         gradientXY += gradX * gradY * %f;\n" +
                        "         gradientX2 += gradX * gradX * %f;\n" +
                        "         gradientY2 += gradY * gradY * %f;\n" +
                        "         \n", x + 2, y + 1, x, y + 1, x + 1, y + 2, x + 1, y, weight, weight, weight);
            }
        }

        // Dividing by 4 turns the two-texel differences into per-texel slopes. maxV and minV are
        // the eigenvalues of the tensor [X2 XY; XY Y2], and theta is the dominant eigenvector's
        // angle folded into [0, pi) and bucketed to 1..qangle; e.g. pi / 2 with qangle 24 gives
        // floor(12) + 1 = 13. lamda buckets sqrt(maxV) in steps of 0.05 / qstrength, clamped to
        // qstrength. uu scales the coherence, the difference of the square roots over their sum,
        // by qcoherence.
        shader = shader + String.format(Locale.US, "gradientXY /= 4.0;\n" +
                "         gradientX2 /= 4.0;\n" +
                "         gradientY2 /= 4.0;\n" +
                "         float maxV = (gradientX2 + gradientY2 + sqrt((gradientX2 - gradientY2) * (gradientX2 - gradientY2) + 4.0 * gradientXY * gradientXY)) / 2.0;\n" +
                "         float minV = (gradientX2 + gradientY2 - sqrt((gradientX2 - gradientY2) * (gradientX2 - gradientY2) + 4.0 * gradientXY * gradientXY)) / 2.0;\n" +
                "         \n" +
                "         theta = atan(maxV - gradientX2, gradientXY);\n" +
                "         if (theta < 0.0) {\n" +
                "             theta += pi;\n" +
                "         }\n" +
                "         theta = floor(theta / pi * %f) + 1.0;\n" +
                "         if (theta > %f) {\n" +
                "             theta = %f;\n" +
                "         }\n" +
                "         \n" +
                "         highp vec2 sqrtV = sqrt(vec2(maxV, minV));\n" +
                "         lamda = floor(sqrtV.x / 0.05 * %f) + 1.0;\n" +
                "         if (lamda > %f) {\n" +
                "             lamda = %f;\n" +
                "         }\n" +
                "         \n" +
                "         uu = floor(abs((sqrtV.x - sqrtV.y) / (sqrtV.x + sqrtV.y + 0.000001)) * %f);\n" +
                "         \n" +
                "         tt = floor(mod(texCoordVarying.x / texelWidth, %f)) * %f + floor(mod(texCoordVarying.y / texelHeight, %f));\n" +
                "         \n" +
                "         float locationY = (theta - 1.0) * %f * %f + (lamda - 1.0) * %f + uu;\n" +
                "         \n" +
                "         float sum = 0.0;\n" +
                "         \n",
                (float)qangle, (float)qangle, (float)qangle, (float)qstrength, (float)qstrength,
                (float)qstrength, (float)qcoherence, (float)zoomFactor, (float)zoomFactor, (float)zoomFactor,
                (float)qcoherence, (float)qstrength, (float)qcoherence);

        // tt picks the sub-pixel block from the pixel position: zoomFactor 2 with column 3 and row
        // 4 gives 1 * 2 + 0 = 2. locationY orders classes by angle, then strength, then coherence,
        // so theta 13, lamda 1, uu 2 with qstrength and qcoherence 3 give row 12 * 9 + 2 = 110.
        // Each cell reads texel (y * patchSize + x) / 3 of block tt in that row, component (y *
        // patchSize + x) % 3, and + 0.5 aims at texel centres. With patchSize 5, cell (3, 2) is
        // index 13: texel 4, component 1.
        for (int y = 0; y < patchSize; y++) {
            for (int x = 0; x < patchSize; x++) {
                shader = shader + String.format(Locale.US, "sum += texture(SamplerYUV, vec2(coords[%d].x, coords[%d].y)).x * texture(SamplerFilter, vec2((tt * %f + %f) * %f, (locationY + 0.5) * %f))[%d];\n\n", x + 1, y + 1, (float)dim, (y * patchSize + x) / 3 + 0.5, mfscaleLen, scalefactor, (y * patchSize + x) % 3);
            }
        }
        shader = shader + "\n";
        // Only the red channel carries the filtered value.
        shader = shader + "o_fragColor = vec4(sum, 0, 0, 1);\n" +
                "}\n";

        return shader;
    }

    /**
     * Generates the final pass: for each cell of a ctSize by ctSize window it compares the
     * neighbour with the centre in both SamplerYUV and SamplerZoom and counts where the two
     * results disagree. It weights the two lumas by that count and converts YUV to RGB.
     */
    public String buildBlendShader() {
        String shader = "";

        shader = shader + String.format(Locale.US, "#version 300 es\n" +
                "     precision mediump float;\n" +
                "     \n" +
                "     uniform sampler2D SamplerYUV;\n" +
                "     uniform sampler2D SamplerZoom;\n" +
                "     \n" +
                "     uniform mat3 colorConversionMatrix;\n" +
                "     \n" +
                "     in highp vec2 texCoordVarying;\n" +
                "     in highp vec2 coords[%d];\n" +
                "     \n" +
                "     layout(location = 0) out vec4 o_fragColor;\n" +
                "     \n" +
                "     void main()\n" +
                "     {\n" +
                "         \n" +
                "         mediump vec3 yuv;\n" +
                "         lowp vec3 rgb;\n" +
                "         lowp float mask = 0.0;\n" +
                "         bool mask1;\n" +
                "         bool mask2;\n" +
                "         \n", patchSize + 2);

        // The window is centred in the patch, starting (patchSize - ctSize) / 2 + 1 entries into
        // coords; patchSize 11 with ctSize 3 reads entries 5..7, with entry 6 at the centre. The
        // 0.008 margin means a neighbour counts as lower even when it is slightly above the centre
        // value.
        for (int y = 0; y < ctSize; y++) {
            for (int x = 0; x < ctSize; x++) {
                shader = shader + String.format(Locale.US, "         mask1 = texture(SamplerYUV, vec2(coords[%d].x, coords[%d].y)).x < texture(SamplerYUV, texCoordVarying).x + 0.008;\n" +
                        "         mask2 = texture(SamplerZoom, vec2(coords[%d].x, coords[%d].y)).x < texture(SamplerZoom, texCoordVarying).x + 0.008;\n" +
                        "         if (mask1 != mask2) {\n" +
                        "             mask += 1.0;\n" +
                        "         }\n" +
                        "         \n", x + 1 + (patchSize - ctSize) / 2, y + 1 + (patchSize - ctSize) / 2, x + 1 + (patchSize - ctSize) / 2, y + 1 + (patchSize - ctSize) / 2);
            }
        }

        shader = shader + "\n";

        // The centre compared with itself is true in both textures, so at most ctSize squared - 1
        // cells differ and weight stays within 0..1; with ctSize 3 and 4 mismatches the weight is
        // 0.5. More disagreement takes more luma from SamplerYUV and less from SamplerZoom.
        shader = shader + String.format(Locale.US, "         lowp float weight = mask / %f;\n" +
                "         float y = texture(SamplerYUV, texCoordVarying).x * weight + texture(SamplerZoom, texCoordVarying).x * (1.0 - weight);\n" +
                "         \n", (float) ctSize * ctSize - 1.0f);

        // Chroma comes from SamplerYUV's green and blue channels, re-centred by subtracting 0.5
        // before colorConversionMatrix maps YUV to RGB.
        shader = shader +
                "         yuv.x = y;\n" +
                "         yuv.yz = (texture(SamplerYUV, texCoordVarying).gb - vec2(0.5, 0.5));\n" +
                "         \n" +
                "         rgb = colorConversionMatrix * yuv;\n" +
                "         \n" +
                "         o_fragColor = vec4(rgb,1);\n" +
                "     }\n";

        return shader;
    }
}
