/*
 * Plays one video URI with Android's MediaPlayer inside a frame, exposed as an IMediaPlayer.
 * setVideoURI opens a fresh player and prepares it asynchronously. mCurrentState holds the state
 * the player has reached, and mTargetState holds what the caller last asked for, so a start()
 * issued while preparing is carried out when onPrepared fires. The surface and the player can
 * appear in either order, and whichever comes second joins them. Video sizes from the player go to
 * the measurer, which sizes the surface on the next layout.
 */
package com.iqiyi.openqiju.manager.ijkplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TableLayout;

import com.iqiyi.openqiju.utils.LogUtil;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Video view of the meeting player: plays a recorded or live meeting video through Android's
 * MediaPlayer on a surface sized by VideoSizeMeasurer, reports completion and errors through the
 * IMediaPlayer listeners, and fills the HUD table with the stream's details.
 */
public class IjkVideoView extends FrameLayout implements IMediaPlayer {
    private static final String TAG = "IjkVideoView";

    /**
     * Only PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED let calls reach the player; see
     * isInPlaybackState.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private Uri mUri;
    private MediaPlayer mMediaPlayer;
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    private SurfaceHolder mSurfaceHolder;
    private final SurfaceView mSurfaceView;
    private final VideoSizeMeasurer mMeasurer;
    private MediaInfoTable mHudViewHolder;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // This runs only at layout time, after the constructor has assigned mMeasurer.
                mMeasurer.measure(widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(mMeasurer.getMeasuredWidth(), mMeasurer.getMeasuredHeight());
            }
        };
        // The measurer is created after the surface view because it is given that view.
        mMeasurer = new VideoSizeMeasurer(mSurfaceView);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // A player opened before the surface existed gets its display here.
                mSurfaceHolder = holder;
                if (mMediaPlayer != null) {
                    mMediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The player is detached so it does not draw to a destroyed surface.
                mSurfaceHolder = null;
                if (mMediaPlayer != null) {
                    mMediaPlayer.setDisplay(null);
                }
            }
        });
        // The view wraps its content and is centred, so the measured video size sits in the middle
        // of the frame.
        addView(mSurfaceView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setHudView(TableLayout tableLayout) {
        mHudViewHolder = new MediaInfoTable(getContext(), tableLayout);
    }

    public void setVideoURI(Uri uri) {
        mUri = uri;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    private void openVideo() {
        if (mUri == null) {
            return;
        }
        // Any earlier player is released, but the target state is kept, so a pending start still
        // applies to the new player.
        release(false);
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setDataSource(getContext(), mUri);
            // Without a surface yet, surfaceCreated attaches the display later.
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            // prepareAsync returns at once. onPrepared moves the state on later, and any start()
            // called meanwhile only sets the target.
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException | IllegalStateException ex) {
            LogUtil.logWarn(TAG, "Unable to open content: " + mUri + " " + ex);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // Posted, so a listener set right after setVideoURI hears it.
            final MediaPlayer failed = mMediaPlayer;
            post(new Runnable() {
                @Override
                public void run() {
                    // The call goes through mErrorListener, which marks the error state and
                    // forwards it to the caller's listener.
                    mErrorListener.onError(failed, MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mCurrentState = STATE_PREPARED;
            // The measurer needs the video size before the relayout below, or the surface keeps
            // its old measure.
            mMeasurer.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            if (mHudViewHolder != null) {
                mHudViewHolder.addRow("player", "AndroidMediaPlayer");
                mHudViewHolder.addRow("url", String.valueOf(mUri));
                mHudViewHolder.addRow("resolution", mp.getVideoWidth() + " x " + mp.getVideoHeight());
            }
            mSurfaceView.requestLayout();
            // Carries out a start() that arrived while the player was preparing.
            if (mTargetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            mMeasurer.setVideoSize(width, height);
            // A size change during playback resizes the surface on the next layout.
            mSurfaceView.requestLayout();
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Completed still counts as a playback state, so a later start() reaches the player
            // and plays again from the beginning.
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(IjkVideoView.this);
            }
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            LogUtil.logDebug(TAG, "Error: " + what + "," + extra);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(IjkVideoView.this, what, extra);
            }
            // Returning true tells MediaPlayer the error is handled, so it does not also call
            // onCompletion.
            return true;
        }
    };

    public void start() {
        // Before preparation ends, only the target is recorded, and onPrepared replays it.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        // A player that is not playing is left alone, but the target still becomes paused, so
        // onPrepared will not start it.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public Uri getVideoUri() {
        return mUri;
    }

    /**
     * Unlike release, this also gives up audio focus; nothing happens when no player is open.
     */
    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.abandonAudioFocus(null);
            }
        }
    }

    public void releasePlayer() {
        release(true);
    }

    /**
     * The player does not go on in the background: leaving the screen pauses it.
     */
    public boolean isBackgroundPlayEnabled() {
        return false;
    }

    public void enterBackground() {
        pause();
    }

    public void resumeFromBackground() {
        start();
    }

    private void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            // reset stops playback and drops the data source before the player is released.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            // releasePlayer passes true; openVideo passes false to keep a pending start.
            if (clearTargetState) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    private boolean isInPlaybackState() {
        // True only when a player exists and is in PREPARED, PLAYING, PAUSED or
        // PLAYBACK_COMPLETED.
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }
}
