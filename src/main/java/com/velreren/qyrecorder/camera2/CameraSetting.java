/*
 * Applies recording-oriented parameters to one opened legacy Camera: a focus mode chosen by
 * support and device model, auto white balance, the NV21 preview format and a preview size. The
 * requested size lives in static fields set beforehand through setPreviewSizeAndTimeout. When the
 * device lacks that exact size, configure ranks the supported sizes by aspect ratio and writes the
 * pick back into those statics, so later reads see the size actually used. All parameters are
 * committed in a single setParameters call at the end.
 */
package com.velreren.qyrecorder.camera2;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import com.velreren.qyrecorder.ConfigLoader;
import com.velreren.qyrecorder.stats.RecorderConfig;

import java.util.List;

public final class CameraSetting
{
    private final String logTag = "CameraSetting";
    /**
     * Overwritten from the display category on each configure call.
     */
    private boolean debug = true;
    private Camera camera    = null;
    private int  index       = 0;
    private String focusMode = null;
    /**
     * Static, so the requested size is shared by every instance and must be set before configure;
     * the fallback search overwrites it.
     */
    private static int previewWidth  = 1280;
    private static int previewHeight = 720;
    private static int frameRate = 0;
    private static int bitRate = 0;
    private static int recordTimeout  = 30000;

    static  private void setPreviewSize(int width, int height)
    {
        previewWidth  = width;
        previewHeight = height;
    }

    static public void setPreviewSizeAndTimeout(int width, int height, int timeout)
    {
        previewWidth  = width;
        previewHeight = height;
        recordTimeout = timeout;
    }


    /**
     * A null list counts as unsupported.
     */
    static public boolean supportsValue(List<String> list, String value) {
        return list != null && list.contains(value);
    }

    public CameraSetting(Camera camera)
    {
        this.camera = camera;
    }


    /**
     * Called by CameraController.openCamera right after Camera.open.
     */
    public final void configure()
    {
        ConfigLoader.getEngine();
        this.debug = RecorderConfig.isCategoryEnabled("display");

        Camera.Parameters parameters = camera.getParameters();
        // A separate copy is queried for focus support, while parameters alone carries the changes
        // to commit.
        Camera.Parameters defaultParams = camera.getParameters();
        if (defaultParams == null) {
            focusMode = "";
        } else {
                final List<String> supported_focus_modes = defaultParams.getSupportedFocusModes();
                // Priority is continuous video, then continuous picture only on the listed models,
                // then auto; if none is supported, the mode is empty.
                if( CameraSetting.supportsValue(supported_focus_modes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ) {
                    focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                }else if ((Build.MODEL.startsWith("GT-I950") || Build.MODEL.endsWith("SCH-I959") || Build.MODEL.endsWith("MEIZU MX3"))
                        && CameraSetting.supportsValue(supported_focus_modes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
                    focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                }else if( CameraSetting.supportsValue(supported_focus_modes, Camera.Parameters.FOCUS_MODE_AUTO) ) {
                    focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                } else {
                    focusMode = "";
                }
        }
        // An empty mode leaves the device default in place, which is read back after the commit.
        if(focusMode.length() >1){
            parameters.setFocusMode(focusMode);
        }

        String white_balance = "";
        if(CameraSetting.supportsValue(parameters.getSupportedWhiteBalance(), Camera.Parameters.WHITE_BALANCE_AUTO)) {
            white_balance = Camera.Parameters.WHITE_BALANCE_AUTO;
            parameters.setWhiteBalance(white_balance);
        }

        final List<Integer> supportedPreviewFormats = parameters.getSupportedPreviewFormats();
        // This loop only logs the supported formats in debug; NV21 is set below regardless of the
        // list.
        for(int i=0; i<supportedPreviewFormats.size(); ++i) {

            if(debug) {
                String previewFormat;
                switch (supportedPreviewFormats.get(i)) {
                    case ImageFormat.RGB_565:
                        previewFormat = "RGB_565";
                        break;
                    case ImageFormat.NV16:
                        previewFormat = "NV16";
                        break;
                    case ImageFormat.NV21:
                        previewFormat = "NV21";
                        break;
                    case ImageFormat.YUY2:
                        previewFormat = "YUY2";
                        break;
                    case ImageFormat.JPEG:
                        previewFormat = "JPEG";
                        break;
                    case 0x32315659:
                        previewFormat = "YV12";
                        break;
                    default:
                        previewFormat = "UNKNOWN";
                        break;
                }
                Log.d(logTag, "supportedPreviewFormats[" + i + "]=" + previewFormat);
            }
        }


        parameters.setPreviewFormat(ImageFormat.NV21);

        final List<Camera.Size> cameraPreviewSizes = parameters.getSupportedPreviewSizes();
        boolean supportSize = false;

         // Looks for an exact width and height match in the supported list; only then is the
         // requested size used as is.
         for(int i=0; i<cameraPreviewSizes.size(); ++i) {
            if (previewWidth == cameraPreviewSizes.get(i).width) {
                if(previewHeight == cameraPreviewSizes.get(i).height) {
                    supportSize = true;
                    break;
                }
            }
         }

        if(supportSize) {
             parameters.setPreviewSize(previewWidth, previewHeight);
        } else {
            Log.e(logTag, "camera Preview size not suppurt:" + previewWidth + "x" + previewHeight);

            // rank of the best aspect ratio found so far (0 = none)
            int sizeSquare = 0;
            // Candidates whose width plus height exceeds the request's are skipped, so the pick
            // never grows past the requested size by this measure.
            int preSize = previewWidth + previewHeight;
            boolean is800x480 = false;
            boolean is768x432 = false;
            boolean is480x320 = false;
            boolean is640x480 = false;
            boolean is320x240 = false;
            for (int i = 0; i < cameraPreviewSizes.size(); i++) {
                int w = cameraPreviewSizes.get(i).width;
                int h = cameraPreviewSizes.get(i).height;
                // p and v read the statics, which setPreviewSize updates, so after the first pick
                // they hold the current best. Within one rank, a candidate replaces it only if it
                // is larger (s > p + v) and at least as wide (w*v >= p*h).
                int p = previewWidth;
                int v = previewHeight;
                int s = cameraPreviewSizes.get(i).width + cameraPreviewSizes.get(i).height;

                // Ranks by width-to-height band: between 15:9 and 16:9 gives 6 when the ratio is
                // at least 1.75 and 5 otherwise; from 3:2 up to 15:9 gives 4; above 4:3 and below
                // 3:2 gives 3; exactly 4:3 gives 2; from 5:4 up to 4:3 gives 1.
                if (w * 9 >= h * 15 && w * 9 <= h * 16 && preSize >= s) {//16:9,15:9
                    // For example, with an unsupported request of 1280x720 (sum 2000), 1024x576
                    // (ratio 1.78, sum 1600) takes rank 6; a later 960x540 with sum 1500 is not
                    // larger, so 1024x576 stays.
                    if (5 > sizeSquare || 6 == sizeSquare && w >= h * 1.75 && s > p + v || 5 == sizeSquare && w * v >= p * h && s > p + v) {
                        if (w >= h * 1.75) {
                            sizeSquare = 6;
                        } else {
                            sizeSquare = 5;
                        }
                        setPreviewSize(cameraPreviewSizes.get(i).width, cameraPreviewSizes.get(i).height);
                    }
                } else if (w * 9 < h * 15 && w * 2 >= h * 3 && preSize >= s) {//3:2
                    if (4 > sizeSquare || 4 == sizeSquare && w * v >= p * h && s > p + v) {
                        sizeSquare = 4;
                        setPreviewSize(cameraPreviewSizes.get(i).width, cameraPreviewSizes.get(i).height);
                    }
                } else if (w * 3 > h * 4 && w * 9 <= h * 16 && preSize >= s) {//4:3
                    if (3 > sizeSquare || 3 == sizeSquare && w * v >= p * h && s > p + v) {
                        sizeSquare = 3;
                        setPreviewSize(cameraPreviewSizes.get(i).width, cameraPreviewSizes.get(i).height);
                    }

                } else if (w * 3 >= h * 4 && w * 9 <= h * 16 && preSize >= s) {//4:3
                    if (2 > sizeSquare || 2 == sizeSquare && w * v >= p * h && s > p + v) {
                        sizeSquare = 2;
                        setPreviewSize(cameraPreviewSizes.get(i).width, cameraPreviewSizes.get(i).height);
                    }

                } else if (w * 4 >= h * 5 && w * 9 <= h * 16 && preSize >= s) {//5:4
                    if (sizeSquare <= 0 || (1 == sizeSquare && w * v >= p * h && s > p + v)) {
                        sizeSquare = 1;
                        setPreviewSize(cameraPreviewSizes.get(i).width, cameraPreviewSizes.get(i).height);
                    }
                } else
                    if (0 == sizeSquare && preSize >= s) {
                    if (w * 3 >= h * 4 && w * 9 <= h * 16) {
                        sizeSquare = 2;
                    }else{
                        sizeSquare = 1;
                    }
                    setPreviewSize(cameraPreviewSizes.get(i).width, cameraPreviewSizes.get(i).height);
                }
                // Records which well-known small sizes exist, for use when no candidate fits
                // within the requested sum.
                if (800 == cameraPreviewSizes.get(i).width && 480 == cameraPreviewSizes.get(i).height) {
                    is800x480 = true;
                } else if (768 == cameraPreviewSizes.get(i).width && 432 == cameraPreviewSizes.get(i).height) {
                    is768x432 = true;
                } else if (480 == cameraPreviewSizes.get(i).width && 320 == cameraPreviewSizes.get(i).height) {
                    is480x320 = true;
                } else if (640 == cameraPreviewSizes.get(i).width && 480 == cameraPreviewSizes.get(i).height) {
                    is640x480 = true;
                } else if (320 == cameraPreviewSizes.get(i).width && 240 == cameraPreviewSizes.get(i).height) {
                    is320x240 = true;
                }
            }
            // Nothing fit under the requested sum, so this picks a listed well-known size whose
            // threshold the request meets, or else the first supported size.
            if (0 == sizeSquare) {
                if (is800x480 || is768x432 || is480x320 || is640x480 || is320x240) {
                    if (is800x480 && (preSize >= 1280)) {
                        setPreviewSize(800, 480);
                    } else if (is768x432 && preSize >= 1200) {
                        setPreviewSize(768, 432);
                    } else if (is480x320 ) {
                        setPreviewSize(480, 320);
                    } else if (is640x480 && preSize >= 1120) {
                        setPreviewSize(640, 480);
                    } else if (is320x240 ) {
                        setPreviewSize(320, 240);
                    } else {
                        setPreviewSize(cameraPreviewSizes.get(0).width, cameraPreviewSizes.get(0).height);
                    }
                    // The statics were just updated, so this applies the fallback pick.
                    parameters.setPreviewSize(previewWidth, previewHeight);
                } else if (cameraPreviewSizes.size() > 0) {
                    setPreviewSize(cameraPreviewSizes.get(0).width, cameraPreviewSizes.get(0).height);
                    parameters.setPreviewSize(previewWidth, previewHeight);
                }
            } else {
                parameters.setPreviewSize(previewWidth, previewHeight);
            }
        }
        // If the commit throws, the error is only logged, and the statics keep the chosen size.
        try
        {
            camera.setParameters(parameters);

            // With no chosen focus mode, this records whatever mode the device reports after the
            // commit.
            if (!(focusMode != null && !focusMode.isEmpty()))
            {
                focusMode = camera.getParameters().getFocusMode();
            }
            if ( debug ) {
                parameters = camera.getParameters();
                Log.d(logTag, "camera Preview size set:" + parameters.getPreviewSize().width + "x" + parameters.getPreviewSize().height);
            }
        }
        catch (Exception e) {
            Log.e("CameraSetting", "error:setParameters camera; " + e.toString());
        }
    }
}
