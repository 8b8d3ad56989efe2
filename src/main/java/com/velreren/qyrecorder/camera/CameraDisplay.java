/*
 * Renders the camera preview on a GLSurfaceView and hands each drawn frame to a shared static
 * DropStats recorder for encoding. Camera frames arrive in an external OES SurfaceTexture, and
 * each one triggers a render. onDrawFrame samples that texture through cameraInputFilter, then the
 * optional filter, then displayFilter, and passes the resulting texture id and timestamp to the
 * recorder. resumePreview, pausePreview and onSurfaceCreated open or close the camera under the
 * static initializing flag, and GL objects are created and released only inside GL-thread
 * callbacks or queued jobs. switchCamera uses frameLock with pendingTextureCount and textureReady
 * to keep drawing and a camera switch from overlapping.
 */
package com.velreren.qyrecorder.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.ViewGroup;

import com.velreren.qyrecorder.ConfigLoader;
import com.velreren.qyrecorder.audio.AudioRecorderThread;
import com.velreren.qyrecorder.camera2.CameraController;
import com.velreren.qyrecorder.encoder.DropStats;
import com.velreren.qyrecorder.face.DisplayUtil;
import com.velreren.qyrecorder.face.FaceDetector;
import com.velreren.qyrecorder.face.FaceOverlayView;
import com.velreren.qyrecorder.face.RectOverlayView;
import com.velreren.qyrecorder.filter.base.AdaptiveFilter;
import com.velreren.qyrecorder.filter.base.gpuimage.GPUImageFilterNative;
import com.velreren.qyrecorder.filter.gles.GlCapabilities;
import com.velreren.qyrecorder.buffer.PacketQueue;
import com.velreren.qyrecorder.stats.RecorderConfig;
import com.velreren.qyrecorder.stats.Streamer;
import com.velreren.qyrecorder.utils.ImageSource;
import com.velreren.qyrecorder.utils.TextureRotationUtil;

import java.io.File;
import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class CameraDisplay extends BaseDisplayRenderer
{
  private static final String TAG = "CameraDisplay";
  /**
   * Static and set from the "display" config category in the constructor; it gates every Log.d
   * call, including those in the queued jobs.
   */
  private static boolean debugLog = false;
  /**
   * When nonzero, applyShift trims a thin border from one texture axis on every frame.
   */
  private static int shiftLevel = 0;
  /**
   * Static, so the encoder state outlives any single CameraDisplay; it receives the EGL context,
   * texture id, timestamp and buffer handles from this class.
   */
  private static DropStats recorder = new DropStats();
  /**
   * When true, prepareCamera allocates a fresh OES texture and SurfaceTexture. onSurfaceCreated
   * and the queued switchCamera job set it, and prepareCamera clears it once a SurfaceTexture
   * exists.
   */
  private static volatile boolean needTextureInit;
  /**
   * Static flag checked and then set around every camera open or close block, so a block is
   * skipped while another one has it set.
   */
  private static volatile boolean initializing;
  /**
   * Static scratch 4x4 column-major matrix, refilled from the SurfaceTexture each frame and then
   * changed in place by the mirror and shift steps.
   */
  private static float[] transformMatrix = new float[16];
  /**
   * Set when opening the camera fails; the public entry points then report error 113 with their
   * own detail code and return early.
   */
  private volatile boolean cameraUnavailable = false;
  // 0: idle, 1: recording, 2: recording requested
  private int recordStatus;
  /**
   * The requested recording state, set by the queued start and stop jobs and by onSurfaceCreated;
   * onDrawFrame brings recordStatus in line with it.
   */
  private boolean recording;
  private volatile int orientation = 0;
  /**
   * Makes the queued startRecord and stopRecord jobs run one at a time.
   */
  private Object lock = new Object();
  private WeakReference<Context> contextRef;
  private SurfaceTexture surfaceTexture;
  /**
   * Set by onFilterDetach while recording; the next drawn frame calls glFinish once inside
   * DropStats.LOCK and clears it.
   */
  private boolean glFinishPending;
  String recordName;
  /**
   * Sized in startRecord and shared with both the recorder and ConfigLoader.startRecord.
   */
  private PacketQueue frameBuffer;
  private AudioRecorderThread audioRender = null;
  private OrientationListener orientationListener;
  /**
   * First draw stage, which samples the OES camera texture. onSurfaceCreated creates it and the
   * queued pause job destroys it.
   */
  private AdaptiveFilter cameraInputFilter;

  /**
   * Each new camera frame asks the GLSurfaceView to render, which leads to onDrawFrame on the GL
   * thread.
   */
  private final SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener()
  {
    @Override
    public final void onFrameAvailable(SurfaceTexture paramAnonymousSurfaceTexture)
    {
      CameraDisplay.this.surfaceView.requestRender();
    }
  };

  /**
   * Adds both face overlay views with the GL view's own layout params so they cover it. The
   * orientation listener is created here but not enabled until resumePreview.
   */
  public CameraDisplay(Activity paramActivity, GLSurfaceView paramGLSurfaceView)
  {
    super(paramActivity.getApplicationContext(), paramGLSurfaceView);
    ConfigLoader.getInstance();
    debugLog  = RecorderConfig.isCategoryEnabled("display");
    Context localContext = paramActivity.getApplicationContext();
    this.contextRef = new WeakReference(localContext);
    CameraController.faceDetector.faceView = new FaceOverlayView(localContext);
    CameraController.faceDetector.rectView = new RectOverlayView(localContext);
    this.orientationListener = new OrientationListener(localContext);
    ViewGroup.LayoutParams localLayoutParams = paramGLSurfaceView.getLayoutParams();
    paramActivity.addContentView(CameraController.faceDetector.faceView, localLayoutParams);
    paramActivity.addContentView(CameraController.faceDetector.rectView, localLayoutParams);
  }

  // Crops shiftLevel * 0.0004 of the texture from both ends of one axis.
  private void applyShift(float[] matrix)
  {
    if (shiftLevel == 0)
      return;
    // Example: shiftLevel 5 gives offset 0.002 and f 0.996, so a coordinate t maps to 0.996 t +
    // 0.002 and the range 0..1 becomes 0.002..0.998.
    float f = 1.0f - 2.0f * shiftLevel * 0.0004f;
    float offset = shiftLevel * 0.0004f;
    // When the view orientation and the value from Streamer.setRotation(-1) agree modulo 180, the
    // second output coordinate is scaled; otherwise the first is. For example, 90 and 270 both
    // give 90, so the second coordinate is scaled.
    int j = this.orientation % 180;
    int k = Streamer.setRotation(-1) % 180;
    int i = 0;
    if (j == k)
    {
      while (i < 4)
      {
        int row = 4 * i;
        // Rows 1 and 3 of a column-major matrix sit at indices 1, 5, 9, 13 and 3, 7, 11, 15, so
        // this sets y' = f*y + offset*w.
        matrix[row + 1] = matrix[row + 1] * f + matrix[row + 3] * offset;
        i += 1;
      }
      return;
    }
    while (i < 4)
    {
      int row = 4 * i;
      matrix[row] = matrix[row] * f + matrix[row + 3] * offset;
      i += 1;
    }
  }

  /**
   * Creates the camera texture if needed, derives the output size from the preview size, queues a
   * filter resize and starts the preview. If the preview size is null, the early return also skips
   * startPreview.
   */
  private void prepareCamera()
  {
    try
    {
      if (needTextureInit)
      {
        this.surfaceTextureId = GPUImageFilterNative.getExternalOESTextureID();
        this.surfaceTexture = new SurfaceTexture(this.surfaceTextureId);
      }
      if (this.surfaceTexture != null)
      {
        // Cleared only after a SurfaceTexture exists; if creating one throws, the flag stays true
        // and the next call tries again.
        needTextureInit = false;
        this.surfaceTexture.setOnFrameAvailableListener(this.frameListener);
        if (!this.cameraUnavailable)
          ConfigLoader.getInstance().isTagEnabled(141, "");
      }
      Camera.Size localSize = CameraController.getPreviewSize2();
      if (localSize == null)
      {
        ConfigLoader.getInstance().notifyError(113, 2, "open camera failed, need permission");
        return;
      }
      int i = CameraController.getCameraOrientation();
      // For sensors mounted at 90 or 270 degrees, width and height are swapped; for example, a
      // 1280x720 preview at 90 gives 720x1280 output.
      if ((i == 90) || (i == 270))
      {
        this.outputWidth = localSize.height;
        this.outputHeight = localSize.width;
      }
      else
      {
        this.outputWidth = localSize.width;
        this.outputHeight = localSize.height;
      }
      // The resize is queued so it runs on the GL thread. The job checks for null again because
      // the pause job may have released the filter before it runs.
      if ((this.surfaceTextureId != -1) && (this.cameraInputFilter != null))
        this.surfaceView.queueEvent(new Runnable()
        {
          @Override
          public final void run()
          {
            if (CameraDisplay.this.cameraInputFilter != null)
            {
              if (CameraDisplay.debugLog)
                Log.d("CameraDisplay", "mCameraInputFilter.onOutputSizeChanged");
              CameraDisplay.this.cameraInputFilter.setOutputSize(CameraDisplay.this.outputWidth, CameraDisplay.this.outputHeight);
            }
          }
        });
    }
    catch (Exception localException)
    {
      Log.e("CameraDisplay", localException.toString());
    }
    // The preview starts even after a caught exception.
    CameraController.startPreview(this.surfaceTexture);
  }

  @Override
  public final int stopRecord()
  {
    this.surfaceView.queueEvent(new Runnable()
    {
      @Override
      public final void run()
      {
        synchronized (CameraDisplay.this.lock)
        {
          ConfigLoader.getInstance().getErrorCode();
          if (CameraDisplay.this.audioRender != null)
          {
            CameraDisplay.this.audioRender.stopRecording();
            CameraDisplay.this.audioRender.setListener(null);
            CameraDisplay.this.audioRender = null;
          }
          if (CameraDisplay.recorder.isRecording())
          {
            CameraDisplay.recorder.stop();
            CameraDisplay.this.recordStatus = 0;
          }
          CameraDisplay.this.recording = false;
          return;
        }
      }
    });
    return 0;
  }

  @Override
  public final int startRecord(final String name)
  {
    // Refuses with -1 while streaming, and also while the camera is unavailable after reporting
    // error 113/7.
    if ((ConfigLoader.getInstance().isStreaming()) || (this.cameraUnavailable))
    {
      if (this.cameraUnavailable)
        ConfigLoader.getInstance().notifyError(113, 7, "open camera failed, need permission");
      return -1;
    }
    this.surfaceView.queueEvent(new Runnable()
    {
      @Override
      public final void run()
      {
        synchronized (CameraDisplay.this.lock)
        {
          CameraDisplay.this.recordName = name;
          if (CameraDisplay.recorder.isRecording())
            CameraDisplay.recorder.stop();
          if (CameraDisplay.this.audioRender == null)
          {
            CameraDisplay.this.audioRender = new AudioRecorderThread();
            CameraDisplay.this.audioRender.setName("audio_render");
            CameraDisplay.this.audioRender.setListener(ConfigLoader.getInstance().getAudioCallback());
            CameraDisplay.this.audioRender.start();
          }
          // The queue capacity is cache level times frame rate; for example, 3 and 30 give 90
          // entries.
          int i = Streamer.getCacheLevel() * Streamer.setFps(-1);
          CameraDisplay.this.frameBuffer = new PacketQueue(i);
          boolean bool = true;
          // At rotation 0 or 180 the configured width and height are used as they are; otherwise
          // they are swapped, so a 1280x720 config at 90 degrees records 720x1280.
          if (!((Streamer.setRotation(-1) == 0) || (Streamer.setRotation(-1) == 180)))
            bool = false;
          int j = bool ? ConfigLoader.getInstance().getWidth() : ConfigLoader.getInstance().getHeight();
          int k = bool ? ConfigLoader.getInstance().getHeight() : ConfigLoader.getInstance().getWidth();
          // This job runs on the GL thread, so eglGetCurrentContext returns the renderer's own
          // context, which is passed to the encoder.
          CameraDisplay.recorder.start(new DropStats.EncoderConfig(CameraDisplay.this.frameBuffer, j, k, Streamer.bitrate(-1), Streamer.setFps(-1), EGL14.eglGetCurrentContext(), CameraDisplay.this.audioRender));
          CameraDisplay.this.recording = true;
          // Status 2 makes the next drawn frame call updateSharedContext and move to status 1.
          CameraDisplay.this.recordStatus = 2;
          ConfigLoader.getInstance().startRecord(CameraDisplay.this.recordName, CameraDisplay.this.frameBuffer);
          if (CameraDisplay.debugLog)
            Log.d("CameraDisplay", "START recorded");
        }
      }
    });
    return 0;
  }

  @Override
  public final int switchFlash(boolean paramBoolean)
  {
    // Returns 0 rather than -1 when the camera is unavailable, after reporting error 113/10.
    if (this.cameraUnavailable)
    {
      ConfigLoader.getInstance().notifyError(113, 10, "open camera failed, need permission");
      return 0;
    }
    return CameraController.toggleFlash(paramBoolean);
  }

  @Override
  public final void setBeautyLevel(int paramInt)
  {
    if (this.cameraInputFilter != null)
      this.cameraInputFilter.setBeautyLevel(paramInt);
  }

  @Override
  public final void setDebugParams(int paramInt1, int paramInt2)
  {
    FaceDetector.setCameraFlags(paramInt1, paramInt2);
  }

  @Override
  public final void setPreviewParams(int paramInt1, int paramInt2, int paramInt3)
  {
    CameraController.setRecordParams(paramInt1, paramInt2, paramInt3);
  }

  @Override
  public final void setEncoderParams(int paramInt1, int paramInt2, Float paramFloat)
  {
    // The first argument is multiplied by 1000, so 800 becomes 800000. The Float is unboxed, so a
    // null argument throws.
    Streamer.bitrate(1000 * paramInt1);
    Streamer.setFps(paramInt2);
    Streamer.setSmoothing(paramFloat.floatValue());
  }

  @Override
  protected final void onBitmapCaptured(Bitmap paramBitmap)
  {
    // frameSource is the ImageSource that takeSnapshot created just before the capture that
    // delivers this bitmap.
    this.frameSource.execute(new Bitmap[] { paramBitmap });
  }

  @Override
  public final void takeSnapshot(File paramFile)
  {
    if (this.cameraUnavailable)
    {
      ConfigLoader.getInstance().notifyError(113, 9, "open camera failed, need permission");
      return;
    }
    // A snapshot is ignored while one is saving; markBusy is set before the capture, so a second
    // call made meanwhile returns early.
    if (ImageSource.isSaving())
      return;
    ImageSource.markBusy();
    this.frameSource = new ImageSource(paramFile);
    captureFrame();
  }

  @Override
  public final int setMirror(int facing)
  {
    if (this.cameraUnavailable)
    {
      ConfigLoader.getInstance().notifyError(113, 11, "open camera failed, need permission");
      return -1;
    }
    // Works only for the camera with facing 1. An argument of 1 enables front mirroring, 0
    // disables it, and any other value only queries it; the result is 1 when getMirrorMode(0) is
    // positive.
    if (CameraController.getCameraFacing() != 1)
      return -1;
    if (facing == 1)
      CameraController.setFrontMirror(true);
    else if (facing == 0)
      CameraController.setFrontMirror(false);
    return (CameraController.getMirrorMode(0) > 0) ? 1 : 0;
  }

  @Override
  public final void resumePreview()
  {
    if (debugLog)
      Log.d(TAG, "onResume start");
    try
    {
      // The orientation listener is recreated if release cleared it, opening is skipped when the
      // camera is already open, and the GL view is resumed even when opening fails.
      super.resumePreview();
      if (this.orientationListener == null)
      {
        Context localContext = (Context)this.contextRef.get();
        if (localContext != null)
          this.orientationListener = new OrientationListener(localContext);
      }
      if (this.orientationListener != null)
        this.orientationListener.enable();
      // Called with false here, while onDrawFrame calls it with true after each frame it draws or
      // fails on.
      ConfigLoader.getInstance().recordStreak(false);
      if (!initializing)
      {
        initializing = true;
        // The camera is opened only when none is open, using the facing already selected.
        if ((CameraController.getCamera() == null) && (CameraController.openCamera(CameraController.getCameraFacing()) == null))
        {
          this.cameraUnavailable = true;
          initializing = false;
          this.surfaceView.onResume();
          ConfigLoader.getInstance().notifyError(113, 1, "open camera failed, need permission");
          return;
        }
        this.cameraUnavailable = false;
        prepareCamera();
        initializing = false;
      }
      // An audio thread is kept running while previewing even when not recording, so startRecord
      // reuses it.
      if (this.audioRender == null)
      {
        this.audioRender = new AudioRecorderThread();
        this.audioRender.setName("audio_render");
        this.audioRender.setListener(ConfigLoader.getInstance().getAudioCallback());
        this.audioRender.start();
      }
      this.surfaceView.onResume();
    }
    catch (Exception localException)
    {
      Log.e("CameraDisplay", localException.toString());
    }
    if (debugLog)
      Log.d("CameraDisplay", "onResume end");
  }

  @Override
  public final void pausePreview()
  {
    if (debugLog)
      Log.d("CameraDisplay", "onPause start");
    try
    {
      super.pausePreview();
      if (this.orientationListener != null)
        this.orientationListener.disable();
      if (!initializing)
      {
        initializing = true;
        // The camera is closed under the initializing flag so this cannot overlap the open blocks
        // in resumePreview and onSurfaceCreated.
        CameraController.closeCamera();
        initializing = false;
      }
      // stopRecord only queues its work, so the audio thread is also stopped here, at once, on
      // the calling thread.
      stopRecord();
      if (this.audioRender != null)
      {
        this.audioRender.stopRecording();
        this.audioRender.setListener(null);
        this.audioRender = null;
      }
      // GL objects belong to the GL thread's context, so they are released inside a queued job
      // rather than on the calling thread.
      this.surfaceView.queueEvent(new Runnable()
      {
        @Override
        public final void run()
        {
          try
          {
            if (CameraDisplay.this.surfaceTexture != null)
            {
              if (CameraDisplay.debugLog)
                Log.d("CameraDisplay", "renderer pausing -- releasing SurfaceTexture");
              CameraDisplay.this.surfaceTexture.release();
              CameraDisplay.this.surfaceTexture = null;
            }
            // -1 marks that no texture exists, which prepareCamera checks before queueing a filter
            // resize.
            CameraDisplay.this.surfaceTextureId = -1;
            if (CameraDisplay.this.cameraInputFilter != null)
            {
              CameraDisplay.this.cameraInputFilter.destroy();
              CameraDisplay.this.cameraInputFilter.release();
              CameraDisplay.this.cameraInputFilter = null;
            }
            if (CameraDisplay.this.filter != null)
            {
              CameraDisplay.this.filter.destroy();
              CameraDisplay.this.filter.release();
              CameraDisplay.this.filter = null;
            }
            // maskX and maskY use -1 for none; resetting them means a repeated pause skips the
            // release call.
            if (CameraDisplay.this.maskX != -1)
            {
              TextureRotationUtil.a(CameraDisplay.this.maskX);
              CameraDisplay.this.maskX = -1;
            }
            if (CameraDisplay.this.maskY != -1)
            {
              TextureRotationUtil.a(CameraDisplay.this.maskY);
              CameraDisplay.this.maskY = -1;
            }
            return;
          }
          catch (Exception localException)
          {
            Log.e("CameraDisplay", localException.toString());
          }
        }
      });
      this.surfaceView.onPause();
    }
    catch (Exception localException)
    {
      Log.e("CameraDisplay", localException.toString());
    }
    if (debugLog)
      Log.d("CameraDisplay", "onPause end");
  }

  @Override
  public final void release()
  {
    if (debugLog)
      Log.d("CameraDisplay", "onDestroy start");
    super.release();
    this.orientationListener = null;
    CameraController.faceDetector.faceView = null;
    CameraController.faceDetector.rectView = null;
  }

  @Override
  public final void setDisplayMode(int orientation)
  {
    // Only landscape inputs map to 90; every other value, including 180, maps to 0.
    int i = 0;
    if ((orientation == 90) || (orientation == 270))
      i = 90;
    RecorderConfig.setRotation(i);
    CameraController.setRotationOffset(i);
    if (debugLog)
      Log.d("CameraDisplay", "view orientations:" + orientation);
  }

  @Override
  public final boolean startFaceDetect()
  {
    if (this.cameraUnavailable)
    {
      ConfigLoader.getInstance().notifyError(113, 8, "open camera failed, need permission");
      return false;
    }
    // Face detection starts only while the preview is running; otherwise this returns false.
    if (CameraController.isPreviewRunning())
      return CameraController.startFaceDetection();
    return false;
  }

  @Override
  public final int switchCamera()
  {
    int i = CameraController.getCameraFacing();
    synchronized (this.frameLock)
    {
      if ((this.pendingTextureCount != 0) || (this.textureReady))
        return i;
      // This count blocks drawing until the queued texture delete and the queued prepare below
      // have each taken one off it.
      this.pendingTextureCount = 2;
      recorder.onCameraSwitching();
      if (!CameraController.switchCamera())
      {
        this.pendingTextureCount = 0;
        return i;
      }
    }
    // The gate is released here because neither queued job will run to decrement it.
    if (CameraController.getCamera() == null)
    {
      this.cameraUnavailable = true;
      synchronized (this.frameLock)
      {
        this.pendingTextureCount = 0;
      }
      ConfigLoader.getInstance().notifyError(113, 3, "open camera failed, need permission");
      return i;
    }
    this.cameraUnavailable = false;
    final int j = CameraController.getCameraFacing();
    deleteSurfaceTexture();
    this.surfaceView.queueEvent(new Runnable()
    {
      @Override
      public final void run()
      {
        synchronized (CameraDisplay.this.frameLock)
        {
          // A new texture is forced so the new camera's preview gets a fresh SurfaceTexture.
          CameraDisplay.needTextureInit = true;
          CameraDisplay.this.prepareCamera();
          BaseDisplayRenderer localBaseDisplayRenderer = CameraDisplay.this;
          // This decrement and the one for the texture delete bring the count from 2 back to 0,
          // which lets onDrawFrame draw again.
          localBaseDisplayRenderer.pendingTextureCount = (-1 + localBaseDisplayRenderer.pendingTextureCount);
          return;
        }
      }
    });
    return j;
  }

  @Override
  public final int getCameraId()
  {
    return CameraController.getCameraFacing();
  }

  @Override
  protected final void applyFilterSize()
  {
    super.applyFilterSize();
    if (this.cameraInputFilter != null)
    {
      this.cameraInputFilter.setDisplaySize(this.viewWidth, this.viewHeight);
      this.cameraInputFilter.setOutputSize(this.outputWidth, this.outputHeight);
    }
  }

  @Override
  protected final void onFilterDetach()
  {
    synchronized (DropStats.LOCK)
    {
      recorder.setTextureId(0);
    }
    if (recorder.isRecording())
      this.glFinishPending = true;
  }

  @Override
  public final void onDrawFrame(GL10 gl)
  {
    if (!CameraController.isPreviewRunning())
      return;
    synchronized (this.frameLock)
    {
      if (this.pendingTextureCount != 0)
        return;
      this.textureReady = true;
    }
    frameDone:
    {
      try
      {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        synchronized (this.frameLock)
        {
          // The count is checked again because switchCamera can raise it between the first check
          // and this lock.
          if (this.pendingTextureCount == 0)
          {
            this.surfaceTexture.updateTexImage();
            if (this.recording)
            {
              // When recording is requested, status 0 or 2 hands the current EGL context to the
              // recorder and moves to 1. When recording is off, the status falls back to 0. An
              // unknown value throws, and the catch below logs it.
              switch (this.recordStatus)
              {
                case 0:
                  if (debugLog)
                    Log.d("CameraDisplay", "START recording");
                  recorder.updateSharedContext(EGL14.eglGetCurrentContext());
                  this.recordStatus = 1;
                  break;
                case 1:
                  break;
                case 2:
                  recorder.updateSharedContext(EGL14.eglGetCurrentContext());
                  this.recordStatus = 1;
                  break;
                default:
                  throw new RuntimeException("unknown status " + this.recordStatus);
              }
            }
            else
            {
              switch (this.recordStatus)
              {
                case 0:
                  break;
                case 1:
                case 2:
                  this.recordStatus = 0;
                  break;
                default:
                  throw new RuntimeException("unknown status " + this.recordStatus);
              }
            }
            this.surfaceTexture.getTransformMatrix(transformMatrix);
            float[] matrix = transformMatrix;
            // The orientation decides the mirror mode: 0 leaves the matrix as it is, 1 flips the
            // second axis, and any other value flips the first.
            int mirror = CameraController.getMirrorMode(this.orientation);
            if (mirror != 0)
            {
              // A copy is needed because entries are overwritten in place while later entries
              // still read the original values.
              float[] copy = (float[])matrix.clone();
              if (mirror == 1)
              {
                // flip the second texture axis
                matrix[0] = copy[0];
                matrix[1] = copy[1];
                matrix[2] = copy[2];
                matrix[3] = copy[3];
                matrix[4] = -copy[4];
                matrix[5] = -copy[5];
                matrix[6] = -copy[6];
                matrix[7] = -copy[7];
                matrix[8] = copy[8];
                matrix[9] = copy[9];
                matrix[10] = copy[10];
                matrix[11] = copy[11];
                // Column 1 becomes its negative and column 3 becomes column 1 plus column 3, so
                // the result equals the original matrix applied to (s, 1 - t); for example, t = 0
                // now samples where t = 1 did.
                matrix[12] = copy[4] + copy[12];
                matrix[13] = copy[5] + copy[13];
                matrix[14] = copy[6] + copy[14];
                matrix[15] = copy[7] + copy[15];
              }
              else
              {
                // flip the first texture axis
                matrix[0] = -copy[0];
                matrix[1] = -copy[1];
                matrix[2] = -copy[2];
                matrix[3] = -copy[3];
                matrix[4] = copy[4];
                matrix[5] = copy[5];
                matrix[6] = copy[6];
                matrix[7] = copy[7];
                matrix[8] = copy[8];
                matrix[9] = copy[9];
                matrix[10] = copy[10];
                matrix[11] = copy[11];
                // In the same way, the new matrix equals the original applied to (1 - s, t).
                matrix[12] = copy[0] + copy[12];
                matrix[13] = copy[1] + copy[13];
                matrix[14] = copy[2] + copy[14];
                matrix[15] = copy[3] + copy[15];
              }
            }
            applyShift(transformMatrix);
            // The frame's timestamp goes to the recorder before the frame is drawn.
            long timestamp = this.surfaceTexture.getTimestamp();
            recorder.setTimestamp(timestamp);
            this.cameraInputFilter.setTextureMatrix(transformMatrix);
            // The whole draw chain and setTextureId run under DropStats.LOCK, so the recorder only
            // receives an id after that texture has been drawn in this frame.
            synchronized (DropStats.LOCK)
            {
              this.outputTextureId = this.cameraInputFilter.drawToTexture(this.surfaceTextureId);
              if (this.filter != null)
                this.outputTextureId = this.filter.drawToTexture(this.outputTextureId);
              this.displayFilter.draw(this.outputTextureId, this.maskX, this.maskY);
              recorder.setTextureId(this.outputTextureId);
              if (this.glFinishPending)
              {
                GLES20.glFinish();
                this.glFinishPending = false;
              }
            }
            break frameDone;
          }
          // Reached only when a switch began between the two checks; the frame is skipped and
          // recordStreak is not called.
          this.textureReady = false;
        }
      }
      catch (Exception localException)
      {
        Log.e("CameraDisplay", "onDrawFrame ERROR: " + localException.getMessage());
        break frameDone;
      }
      finally
      {
        this.textureReady = false;
      }
      return;
    }
    // Reached after a frame is drawn, and also after a caught error.
    ConfigLoader.getInstance().recordStreak(true);
  }

  @Override
  public final void onSurfaceChanged(GL10 gl, int width, int height)
  {
    if (debugLog)
      Log.d("CameraDisplay", "onSurfaceChanged end");
    GLES20.glViewport(0, 0, width, height);
    this.viewWidth = width;
    this.viewHeight = height;
    // The filters are resized after the view size is stored, because applyFilterSize reads
    // viewWidth and viewHeight.
    applyFilterSize();
  }

  @Override
  public final void onSurfaceCreated(GL10 gl, EGLConfig config)
  {
    if (debugLog)
      Log.d("CameraDisplay", "onSurfaceCreated start");
    // A new GL context invalidates earlier GL objects, so the camera texture must be recreated.
    needTextureInit = true;
    // An active recording resumes with status 2, so the first frame hands the recorder the new
    // context.
    this.recording = recorder.isRecording();
    if (this.recording)
      this.recordStatus = 2;
    else
      this.recordStatus = 0;
    this.cameraInputFilter = new AdaptiveFilter(this.appContext);
    if (this.cameraInputFilter == null)
      Log.e("CameraDisplay", "error to create mCameraInputFilter");
    else if (debugLog)
      Log.d("CameraDisplay", "create mCameraInputFilter");
    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
    GlCapabilities.load(gl);
    this.maskX = TextureRotationUtil.a();
    if (!initializing)
    {
      initializing = true;
      if ((CameraController.getCamera() == null) && (CameraController.openCamera(CameraController.getCameraFacing()) == null))
      {
        this.cameraUnavailable = true;
        initializing = false;
        ConfigLoader.getInstance().notifyError(113, 5, "open camera failed, need permission");
        return;
      }
      this.cameraUnavailable = false;
      if (CameraController.getCamera() != null)
      {
        boolean frontFacing = CameraController.isFrontCamera();
        // maskY is built from the sensor orientation and the facing, so it must be built after the
        // camera is open.
        this.maskY = TextureRotationUtil.a(CameraController.getCameraOrientation(), frontFacing, !frontFacing);
      }
      prepareCamera();
      initializing = false;
    }
    // Missing buffers are only logged; setup continues with -1 handles.
    if ((this.maskY == -1) || (this.maskX == -1))
      Log.e("CameraDisplay", "mGLTextureBuffer==-1 || mGLCubeBuffer==-1");
    // The recorder receives the same buffer handles the display uses.
    recorder.setCubeBuffer(this.maskX);
    recorder.setTextureBuffer(this.maskY);
    this.cameraInputFilter.start();
    this.displayFilter.init();
    // The current filterType is applied again because the earlier filter objects belonged to the
    // previous context.
    applyFilter(this.filterType);
    if (debugLog)
      Log.d("CameraDisplay", "onSurfaceCreated end");
  }

  /**
   * Turns raw device angles into a quadrant with hysteresis, adds the display rotation, and pushes
   * changes to orientation and the face detector.
   */
  private final class OrientationListener extends OrientationEventListener
  {
    private int snappedOrientation;
    private int displayOrientation;

    public OrientationListener(Context context)
    {
      // A rate of 3 is SensorManager.SENSOR_DELAY_NORMAL.
      super(context, 3);
      DisplayUtil.getDisplayRotation(context);
    }

    @Override
    public final void onOrientationChanged(int orientation)
    {
      // -1 is ORIENTATION_UNKNOWN, reported when the device lies flat; the last value is kept.
      if (orientation == -1)
        return;
      int previous = this.snappedOrientation;
      // snap to the nearest quadrant only after a turn of at least 50 degrees
      boolean changed = true;
      if (previous != -1)
      {
        // The gap is measured around the circle; for example, previous 0 and new 340 give min(340,
        // 20) = 20, which is under 50, so nothing changes.
        int j = Math.abs(orientation - previous);
        if (Math.min(j, 360 - j) < 50)
          changed = false;
      }
      // Rounds to the nearest quadrant; for example, 130 gives (175 / 90) * 90 = 90, and 330 gives
      // 360 % 360 = 0.
      this.snappedOrientation = changed ? (90 * ((45 + orientation) / 90) % 360) : previous;
      Context localContext = (Context)CameraDisplay.this.contextRef.get();
      if (localContext == null)
        return;
      int m = (this.snappedOrientation + DisplayUtil.getDisplayRotation(localContext)) % 360;
      // Only a change in the combined value updates the display orientation and notifies the face
      // detector.
      if (this.displayOrientation == m)
        return;
      this.displayOrientation = m;
      CameraDisplay.this.orientation = (m % 360);
      CameraController.faceDetector.onOrientationChanged(this.displayOrientation);
      if (CameraDisplay.debugLog)
        Log.d("displayOrientation", "onOrientationChanged faceDetect:" + orientation + "; " + this.snappedOrientation + ";" + this.displayOrientation);
    }
  }
}
