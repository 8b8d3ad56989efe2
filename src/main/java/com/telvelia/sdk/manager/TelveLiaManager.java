/*
 * Runs an optional filter-based zoom on camera frames through GL programs and draws the result.
 * The static init starts the filter download and a remote support lookup whose answer is saved in
 * preferences. initTelveLia then checks support, loads the local filter into a texture, and builds
 * the YUV, filter, blend and RGB display programs with their vertex buffers; it builds the OES
 * display program in every case. On each frame, getTexture runs three offscreen passes at the
 * zoomed size when both the request flag and the setup flag are true, and tells the caller which
 * texture to draw with displayRgb or displayOes.
 */
package com.telvelia.sdk.manager;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.os.Build;
import android.util.Log;

import com.telvelia.sdk.download.util.ResponseParser;
import com.telvelia.sdk.gl.FilterInfo;
import com.telvelia.sdk.gl.FrameSize;
import com.telvelia.sdk.gl.GlProgram;
import com.telvelia.sdk.shader.ShaderProvider;
import com.telvelia.sdk.util.GlUtils;
import com.telvelia.sdk.util.PrefUtils;

import e.ab;
import e.e_2;
import e.f_2;
import e.w;
import e.z;

import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TelveLiaManager {

    /**
     * Fallback list matched against Build.MODEL, checked only when no support value has been
     * stored in preferences.
     */
    private static final List<String> supportedModels  =
            Arrays.asList(new String[]{"OPPO R11s", "MI_6", "cht_mrd"});

    private Context context;
    private GlProgram yuvProgram;;
    private GlProgram filterProgram;;
    private GlProgram blendProgram;;
    private GlProgram displayRgbProgram;;
    private GlProgram displayOesProgram;

    private int filterTexture;

    /**
     * Scale applied to the input size for the offscreen passes. setupFilter replaces it with the
     * filter's value, so it stays 1 until a filter loads.
     */
    private int zoomFactor = 1;

    /**
     * Full-screen quad for the three offscreen programs, drawn as two triangles through drawOrder.
     */
    private float[] vertexCoords = {
            -1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, -1.0f,
            1.0f, 1.0f,
    };

    private float[] textureCoords = {
            0, 1,
            0, 0,
            1, 0,
            1, 1,
    };

    /**
     * The same quad as vertexCoords with its vertices listed in a different order. Both display
     * programs use it, paired with flippedTextureCoords and flippedDrawOrder.
     */
    private float[] flippedVertexCoords =  {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    private float[] flippedTextureCoords = {
            0, 0,
            1, 0,
            0, 1,
            1, 1,
    };

    private final short drawOrder[] = {
            0, 1, 2,
            0, 2, 3
    };

    /**
     * Indices for the reordered vertices: 0,1,2 forms the lower-left triangle and 1,2,3 the
     * upper-right one.
     */
    private final short flippedDrawOrder[] = {
            0, 1, 2,
            1, 2, 3
    };

    // BT.601, which is the standard for SDTV.
    private final float rgbToYuvMatrix[] = {
            0.299f, -0.169f, 0.5f,
            0.587f, -0.331f, -0.419f,
            0.114f, 0.5f, -0.081f
    };

    // BT.601 YUV to RGB
    private final float yuvToRgbMatrix[] = {
            1.164f, 1.164f, 1.164f,
            0.0f, -0.392f, 2.017f,
            1.596f, -0.813f, 0.0f},
            yuvToRgbFullRangeMatrix[] = {
                    1.0f, 1.0f, 1.0f,
                    0.0f, -.343f, 1.765f,
                    1.4f, -0.711f, 0.0f},
            yuvToRgbBt709Matrix[] = {
                    1.164f, 1.164f, 1.164f,
                    0.0f, -0.213f, 2.112f,
                    1.793f, -0.533f, 0.0f
            };

    /**
     * Set once per set of programs, so the framebuffers keep the size of the first zoomed frame;
     * later size changes do not resize them.
     */
    private boolean fboInitialized = false;

    /**
     * Set only by setTelveLiaOn. getTexture reads it on every frame, so a change takes effect from
     * the next frame.
     */
    private boolean telveLiaOn = false;
    /**
     * telveLiaOn is the caller's request and telveLiaOnStatus is whether the filter and programs were
     * set up; both must be true to zoom.
     */
    private boolean telveLiaOnStatus = false;

    public TelveLiaManager(Context context) {
        this.context = context;

    }

    /**
     * getTexture calls this on every zoomed frame, but it allocates only once until
     * initTelveLiaPrograms clears the flag. Programs that are still null are skipped.
     */
    private void setupFBOs(int width, int height) {

        if (fboInitialized) return;
        Log.i("TelveLiaManager","setupFBOs");
        if (yuvProgram != null) {
            yuvProgram.createFramebufferTexture(width, height);
        }
        if (filterProgram != null) {
            filterProgram.createFramebufferTexture(width, height);
        }
        if (blendProgram != null) {
            blendProgram.createFramebufferTexture(width, height);
        }
        fboInitialized = true;

    }

    /**
     * Static, so no instance is needed. The filter download runs on its own thread, so this must
     * run well before initTelveLia for the filter file to be available there.
     */
    public static  void init (Context context) {
        FilterLoader.getInstance().downloadFilter(context);
        fetchRemoteSupport(context);
    }

    /**
     * FilterInfo must already be loaded, because ShaderProvider is configured from it before any
     * shader source is requested. Clearing fboInitialized makes the next zoomed frame allocate
     * framebuffers for the new programs.
     */
    private void initTelveLiaPrograms(FilterInfo filterInfo) {

        Log.i("TelveLiaManager","initTelveLiaPrograms");
        fboInitialized = false;
        ShaderProvider shaderProvider = ShaderProvider.getInstance();
        FrameSize frameSize = new FrameSize(0,0);
        shaderProvider.configure(filterInfo,frameSize );

        yuvProgram = new GlProgram();
        yuvProgram.initProgram(ShaderProvider.getInstance().getDefaultVertexShader(),
                ShaderProvider.getInstance().getExternalYuvFragmentShader());

        filterProgram = new GlProgram();
        filterProgram.initProgram(ShaderProvider.getInstance().buildOffsetCoordsShader(),
                ShaderProvider.getInstance().buildGradientShader());

        blendProgram = new GlProgram();
        blendProgram.initProgram(ShaderProvider.getInstance().buildOffsetCoordsShader(),
                ShaderProvider.getInstance().buildBlendShader());

        displayRgbProgram = new GlProgram();
        displayRgbProgram.initProgram(ShaderProvider.getInstance().getTextureMatrixVertexShader(),
                ShaderProvider.getInstance().getDefaultFragmentShader());

    }

    /**
     * Loads the filter into the shared FilterInfo and uploads its data as a float texture. Returns
     * false, leaving the texture untouched, if loading fails. Width uses integer division first: a
     * row length of 27 with 2 channels gives 27/3*2 = 18. Height is the filter count times
     * channels, so 4 filters with 2 channels give 8.
     */
    private boolean setupFilter(File filterFile) {

        Log.i("TelveLiaManager","setupFilter");
        FilterInfo filterInfo = FilterInfo.getInstance();
        filterInfo.loadFilter(filterFile);
        filterInfo = FilterInfo.getInstance();
        if (!filterInfo.isLoaded()) return false;
        zoomFactor = filterInfo.getZoomFactor();
        int channels = filterInfo.getChannels();
        int filterW = filterInfo.getRowLength()/3 * channels;
        int filterH = filterInfo.getFilterCount() * channels;
        FloatBuffer filterBuffer = GlUtils.createFloatBuffer(filterInfo.getFilterData());
        filterTexture = GlUtils.createTexture(filterW, filterH, filterBuffer);
        Log.i("TelveLiaManager","setupFilter: mTexFilter = "+ filterTexture);
        return true;
    }

    /**
     * Chains the three offscreen passes, each reading the previous program's texture, and returns
     * the blend output. A result of 0 means the programs were never built, and getTexture treats
     * that as no zoom.
     */
    private int getZoomedTexture(int tex, int scaledWidth, int scaledHeight) {
        int texture = 0;
        if (blendProgram == null) return texture;

        Log.i("TelveLiaManager","getZoomedTexture");
        convertRGB2YUV(tex, scaledWidth, scaledHeight);
        zoomWithFilter(scaledWidth, scaledHeight);
        blend(scaledWidth, scaledHeight);

        texture = blendProgram.getTexture();

        Log.i("TelveLiaManager","getZoomedTexture: texture = "+ texture);
        return texture;
    }

    /**
     * Second pass: samples the YUV output together with the filter texture. texelWidth and
     * texelHeight are one pixel in texture units, for example 1/2560 = 0.000390625 for a target
     * 2560 pixels wide.
     */
    private void zoomWithFilter(int width, int height) {
        if (filterProgram == null) return;

        Log.i("TelveLiaManager","zoomWithFilter: mProgYuv.getTexture() = "+ yuvProgram.getTexture());
        int inputTextures[] = {GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_2D};
        int textures[] = {yuvProgram.getTexture(), filterTexture};
        String uniformTextureNames[] = {
                "SamplerYUV",
                "SamplerFilter",
        };
        String uniformFloatNames[] = { "texelWidth", "texelHeight" };
        float uniformFloatValues[] = {1.0F / (float)width, 1.0F / (float)height};

        filterProgram.render(inputTextures, textures, uniformTextureNames, uniformFloatNames,
                uniformFloatValues,null,null,0,0,width,height,true);
    }

    /**
     * Third pass: samples the YUV output and the filter pass output, and passes the full-range
     * matrix as colorConversionMatrix. The blend program's texture is what getZoomedTexture
     * returns.
     */
    private void blend(int width, int height) {
        if (blendProgram == null) return;
        Log.i("TelveLiaManager","blend: mProgZoom.getTexture() = "+ filterProgram.getTexture());
        int inputTextures[] = {GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_2D};
        int textures[] = {yuvProgram.getTexture(), filterProgram.getTexture()};
        String uniformTextureNames[] = {
                "SamplerYUV",
                "SamplerZoom",
        };

        FloatBuffer[] matrixBuffers = { GlUtils.createFloatBuffer(yuvToRgbFullRangeMatrix) };
        String uniformMatrixNames[] = { "colorConversionMatrix" };

        blendProgram.render(inputTextures, textures,uniformTextureNames,null, null,uniformMatrixNames,
                matrixBuffers,0,0,width,height,true);


    }

    /**
     * First pass: reads the camera frame through the external OES target using rgbToYuvMatrix. The
     * later passes then read from the YUV program's texture instead of the OES texture.
     */
    private void convertRGB2YUV(int tex, int width, int height) {
        if (yuvProgram == null) return;

        Log.i("TelveLiaManager","convertRGB2YUV: input texture = "+ tex);
        int inputTextures[] = {GLES11Ext.GL_TEXTURE_EXTERNAL_OES};
        int textures[] = {tex};
        String uniformTextureNames[] = {
                "inputImageTexture",

        };

        FloatBuffer[] matrixBuffers = { GlUtils.createFloatBuffer(rgbToYuvMatrix) };
        String uniformMatrixNames[] = { "colorConversionMatrix" };

        yuvProgram.render(inputTextures, textures,uniformTextureNames, null,
                null,uniformMatrixNames, matrixBuffers,0,0,width,height,true);


    }

    /**
     * Sends the device model to a remote service and stores the parsed answer in preferences.
     * isDeviceSupportTelveLia reads that value on the next initTelveLia.
     */
    private static void fetchRemoteSupport(final Context context) {

        String url = String.format("http://config.example/hydra/api/TelveLiaInfo?deviceName=%s&os=%s&apiLevel=%s",
                Build.MODEL, "Android", "23");
        w okHttpClient = new w();

        z request = new z.a_2()
                .a(url)
                .a()
                .b();
        e_2 call = okHttpClient.a(request);

        call.a(new f_2() {
            @Override
            public void a(e_2 call, ab response) throws IOException {
                String result = response.g().e();
                int support = ResponseParser.parseSupport(result);
                Log.i("TelveLiaManager","getRemoteTelveLiaSupport onResponse, result = " + result
                        + ", parseResult = " + support);
                // A parse result of -2 is not stored, so any earlier stored value stays in effect.
                if (support != -2)
                    PrefUtils.setTelveLiaSupport(context, support);
            }

            @Override
            public void a(e_2 call, IOException e) {
                // Nothing is stored on failure, which leaves the previous preference or the
                // model-list fallback in place.
                Log.i("TelveLiaManager","getRemoteTelveLiaSupport onFailure, exception = "
                        + e.getMessage());
            }
        });


    }

    /**
     * A stored 1 means supported. Any other stored value except -1 means unsupported, so a stored
     * 0 disables the feature even on a listed model.
     */
    private boolean isDeviceSupportTelveLia () {
        int status = PrefUtils.getTelveLiaSupport(context);
        Log.i("TelveLiaManager","isDeviceSupportTelveLia: prefSupport = "+status);
        if (status != -1) {
            return (status == 1);
        } else {
            // Nothing stored yet: fall back to the built-in model list
            return (supportedModels.contains(Build.MODEL));
        }
    }

    /**
     * Built whether or not zoom is supported, so displayOes also works on devices without zoom
     * support.
     */
    private void initOesProgram () {
        Log.i("TelveLiaManager","initOesProgram");
        displayOesProgram = new GlProgram();
        displayOesProgram.initProgram(ShaderProvider.getInstance().getTextureMatrixVertexShader(),
                ShaderProvider.getInstance().getOesFragmentShader());
    }

    /**
     * Must run after initTelveLiaPrograms, because programs not yet created are skipped. The
     * offscreen programs get the plain quad and the RGB display program gets the reordered one.
     */
    private void setupZoomAIVBOs() {
        Log.i("TelveLiaManager","setupZoomAIVBOs");
        if (yuvProgram != null) {
            yuvProgram.initVbos(vertexCoords, textureCoords, drawOrder);
        }

        if (filterProgram != null) {
            filterProgram.initVbos(vertexCoords, textureCoords, drawOrder);
        }

        if (blendProgram != null) {
            blendProgram.initVbos(vertexCoords, textureCoords, drawOrder);
        }

        if (displayRgbProgram != null) {
            displayRgbProgram.initVbos(flippedVertexCoords, flippedTextureCoords, flippedDrawOrder);
        }

    }

    private void setupOesVBOs() {
        Log.i("TelveLiaManager","setupOesVBOs");
        if (displayOesProgram != null)
            displayOesProgram.initVbos(flippedVertexCoords, flippedTextureCoords, flippedDrawOrder);
    }

    // Returns a single entry: the texture to draw, mapped to whether it is the zoomed one
    public Map<Integer, Boolean> getTexture (int oesTexture,int inputWidth, int inputHeight) {
        int textureId = oesTexture;
        boolean zoomed = false;
        Log.i("TelveLiaManager","getTexture: bTelveLiaOn = " + telveLiaOn + ", bTelveLiaOnStatus = "
                + telveLiaOnStatus + ", width = " + inputWidth + ", height = " + inputHeight);

        Map<Integer, Boolean> result = new HashMap<>();

        // Zooms only when requested and set up; otherwise the OES texture is returned mapped to
        // false. For example, a 1280x720 input with a zoom factor of 2 runs the passes at
        // 2560x1440.
        if (telveLiaOn && telveLiaOnStatus) {

            int scaledWidth = inputWidth * zoomFactor;
            int scaledHeight = inputHeight * zoomFactor;
            setupFBOs(scaledWidth, scaledHeight);

            int zoomedTexture = getZoomedTexture(oesTexture, scaledWidth, scaledHeight);
            // A zero texture means the passes did not run, so the OES texture is kept.
            zoomed = (zoomedTexture != 0);
            textureId = zoomed ? zoomedTexture : textureId;

        }

        result.put(textureId, zoomed);
        return result;
    }

    /**
     * Support comes from preferences or the model list, and the filter file comes from
     * FilterLoader, which gives null until the download has finished. On an unsupported device
     * telveLiaOnStatus keeps its previous value, and the zoom programs are not rebuilt.
     */
    public void initTelveLia() {
        Log.i("TelveLiaManager","initGL TelveLia params");

        if (isDeviceSupportTelveLia()) {
            Log.i("TelveLiaManager","initGL device support TelveLia");
            File filterFile = FilterLoader.getInstance().getLocalFilterFile(context);
            if (setupFilter(filterFile)) {

                telveLiaOnStatus = true;
                initTelveLiaPrograms(FilterInfo.getInstance());
                setupZoomAIVBOs();

            } else {

                telveLiaOnStatus = false;
            }

        }

        Log.i("TelveLiaManager","initGL: bTelveLiaOnStatus = " + telveLiaOnStatus);
        initOesProgram();
        setupOesVBOs();

    }

    /**
     * Draws an RGB texture, such as the zoomed one from getTexture, into the given viewport. Does
     * nothing if the filter never loaded, because displayRgbProgram is built only in that case.
     */
    public void displayRgb(int texture, FloatBuffer matrixBuffers[], int xoffset, int yoffset,
                           int width, int height) {
        if (displayRgbProgram == null) return;
        Log.i("TelveLiaManager","displayRgb: input texture = "+ texture);
        int[] inputTextures = {GLES30.GL_TEXTURE_2D};
        int[] textures = {texture};
        String[] uniformTextureNames = new String[] {
                "inputImageTexture",

        };


        String[] uniformMatrixNames = new String[] {
                "texMatrix",
        };

        // Uses the render overload that takes no float uniforms and passes false as the final
        // flag; the offscreen passes pass true.
        displayRgbProgram.render(inputTextures, textures, uniformTextureNames, uniformMatrixNames,
                matrixBuffers, xoffset, yoffset, width, height, false);
    }

    /**
     * Only records the request. getTexture zooms only once telveLiaOnStatus is also true.
     */
    public void setTelveLiaOn(boolean telveLiaOn) {
        Log.i("TelveLiaManager","setTelveLiaOn: telveLiaOn = "+telveLiaOn);
        this.telveLiaOn = telveLiaOn;
    }

    /**
     * Draws the camera's external texture directly, for frames where getTexture mapped its chosen
     * texture to false.
     */
    public void displayOes(int  oesTexture, FloatBuffer matrixBuffers[], int xoffset, int yoffset,
                           int width, int height) {
        if (displayOesProgram == null) return;
        Log.i("TelveLiaManager","displayOes: input texture = "+ oesTexture);
        int[] inputTextures = {GLES11Ext.GL_TEXTURE_EXTERNAL_OES};
        int[] textures = {oesTexture};
        String[] uniformTextureNames = new String[] {
                "sampler2d",

        };


        String[] uniformMatrixNames = new String[] {
                "texMatrix",
        };

        displayOesProgram.render(inputTextures, textures, uniformTextureNames, uniformMatrixNames,
                matrixBuffers, xoffset, yoffset, width, height, false);
    }



}
