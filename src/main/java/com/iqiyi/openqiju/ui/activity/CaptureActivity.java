/*
 * Shows the camera preview and opens the camera as soon as the preview surface exists. That
 * happens in onResume if the surface is already there, otherwise in surfaceCreated. It then scales
 * the on-screen scan frame into camera-frame pixels, which CaptureHandler reads through getX,
 * getY, getCropWidth and getCropHeight. Decoded text comes back in handleDecode: a code with a
 * tokenCode opens ExternalLoginActivity for a result, and any result closes this screen, while
 * other text restarts the preview. onPause stops the handler and releases the camera, so every
 * resume opens them again.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.camera.CallManager;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.LogUtil;
import com.zbar.lib.decode.CaptureHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * QR scan: shows the camera preview, decodes frames within the scan frame (com.zbar.lib.decode),
 * and opens the desktop-login approval for a desktop client's login code.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {
    private static final String TAG = "CaptureActivity";
    /**
     * Matched in onActivityResult to close the scanner once the login screen returns.
     */
    private static final int REQUEST_EXTERNAL_LOGIN = 1;

    /**
     * Created only after the camera opens and set back to null in onPause, so getHandler returns
     * null while paused or when no camera could be opened.
     */
    private CaptureHandler handler;
    /**
     * Tells onResume whether to open the camera at once or to wait for surfaceCreated.
     */
    private boolean hasSurface;
    private boolean isNeedCapture = false;

    /**
     * Scan rectangle in camera-frame pixels; it stays 0 until initCamera sets it and keeps its old
     * values if no resolution is known.
     */
    private int x = 0;
    private int y = 0;
    private int cropWidth = 0;
    private int cropHeight = 0;

    private RelativeLayout mContainer;
    private RelativeLayout mCropLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // Done before any CallManager.getInstance() call in initCamera and onPause.
        CallManager.initialize(getApplication());
        mContainer = (RelativeLayout) findViewById(R.id.capture_containter);
        mCropLayout = (RelativeLayout) findViewById(R.id.capture_crop_layout);
        TextView back = (TextView) findViewById(R.id.tv_capture_back);
        back.setOnClickListener(this);
        hasSurface = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            // The handler is stopped and dropped before the camera is released; the next
            // initCamera creates a new one.
            handler.stop();
            handler = null;
        }
        CallManager.getInstance().releaseCamera();
    }

    public Handler getHandler() {
        return handler;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getCropWidth() {
        return cropWidth;
    }

    public int getCropHeight() {
        return cropHeight;
    }

    public boolean isNeedCapture() {
        return isNeedCapture;
    }

    /**
     * A desktop client's login code carries the three values ExternalLoginActivity reads
     * (tokenCode, mac, os), as a JSON object or as the query of a URL; it opens the approval.
     * Any other code is shown and the scan goes on.
     */
    public void handleDecode(String result) {
        LogUtil.logInfo(TAG, "decoded: " + result);
        Intent login = parseLoginCode(result);
        if (login != null) {
            startActivityForResult(login, REQUEST_EXTERNAL_LOGIN);
            return;
        }
        ToastManager.show(getString(R.string.qiju_capture_unknown_code, result), Toast.LENGTH_SHORT);
        if (handler != null) {
            // Asks the handler to resume scanning after showing the unknown code.
            handler.sendEmptyMessage(R.id.restart_preview);
        }
    }

    private Intent parseLoginCode(String result) {
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        String tokenCode = null;
        String mac = null;
        String os = null;
        try {
            JSONObject code = new JSONObject(result);
            tokenCode = code.optString("tokenCode", null);
            mac = code.optString("mac", null);
            os = code.optString("os", null);
        } catch (JSONException e) {
            Uri uri = Uri.parse(result);
            if (uri.isHierarchical()) {
                tokenCode = uri.getQueryParameter("tokenCode");
                mac = uri.getQueryParameter("mac");
                os = uri.getQueryParameter("os");
            }
        }
        // Without a tokenCode no intent is built; mac may still be null and is passed as it is.
        if (TextUtils.isEmpty(tokenCode)) {
            return null;
        }
        Intent intent = new Intent(this, ExternalLoginActivity.class);
        intent.putExtra("tokenCode", tokenCode);
        intent.putExtra("mac", mac);
        // os is added only as an int: "2" becomes 2, while "win" is dropped, leaving the extra
        // absent.
        if (!TextUtils.isEmpty(os)) {
            try {
                intent.putExtra("os", Integer.parseInt(os));
            } catch (NumberFormatException ignored) {
            }
        }
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EXTERNAL_LOGIN) {
            // Any result, including a cancel, closes the scanner.
            finish();
        }
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            // On failure no handler is created, so nothing is decoded on this screen until the
            // next resume.
            CallManager.getInstance().openCamera(surfaceHolder);
        } catch (IOException | RuntimeException e) {
            LogUtil.logWarn(TAG, "open camera failed: " + e.getMessage());
            ToastManager.show(getString(R.string.qiju_capture_no_camera), Toast.LENGTH_SHORT);
            return;
        }

        // The preview is turned 90 degrees, so the frame's width runs along the screen's height;
        // the scan frame's place in the view is scaled to the frame's pixels.
        Point point = CallManager.getInstance().getCameraResolution();
        // Before layout the views measure 0 wide. In that case, and to avoid dividing by zero, the
        // whole frame is scanned instead. Example: resolution (1280, 720), container 1080x1920,
        // scan frame at (270, 480) sized 540x540 gives x=180, y=320, cropWidth=360,
        // cropHeight=360; integer division truncates.
        if (point != null && mContainer.getWidth() > 0 && mContainer.getHeight() > 0) {
            int width = point.y;
            int height = point.x;
            x = mCropLayout.getLeft() * width / mContainer.getWidth();
            y = mCropLayout.getTop() * height / mContainer.getHeight();
            cropWidth = mCropLayout.getWidth() * width / mContainer.getWidth();
            cropHeight = mCropLayout.getHeight() * height / mContainer.getHeight();
        } else if (point != null) {
            x = 0;
            y = 0;
            cropWidth = point.y;
            cropHeight = point.x;
        }

        // Only one handler exists per camera session.
        if (handler == null) {
            handler = new CaptureHandler(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against a second surfaceCreated opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume waits for a fresh surface before opening the camera.
        hasSurface = false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_capture_back) {
            finish();
        }
    }
}
