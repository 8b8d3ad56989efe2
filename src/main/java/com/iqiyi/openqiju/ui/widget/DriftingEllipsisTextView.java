/*
 * Animates a loading ellipsis: the text becomes the prefix followed by one of dotCount precomputed
 * frames, advancing one frame per interval. start builds the frames and, if not already running,
 * makes the view visible and launches a fresh background task whose loop publishes a tick and
 * sleeps. Each tick runs advanceFrame on the main thread. stop cancels that task. start, stop and
 * setPrefix all synchronize on the same lock, and start must be called on the main thread, since
 * AsyncTask.execute requires it.
 */
package com.iqiyi.openqiju.ui.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

public class DriftingEllipsisTextView extends AppCompatTextView {

    private boolean running = false;
    /**
     * Frames shown in turn. They are rebuilt on every start call, and advanceFrame reads this
     * field each tick, so a running animation picks up the new array at its next frame.
     */
    private String[] dots;

    private String prefix;
    private long interval;
    private int dotCount;
    private char dotChar;
    private boolean compact;
    private boolean useIdeographicSpace;
    private AsyncTask<Object, Integer, Double> animTask;
    /**
     * Empty array used only as the monitor for the synchronized blocks.
     */
    private final byte[] lock;

    public DriftingEllipsisTextView(Context context) {
        super(context);
        this.prefix = "";
        this.interval = 500L;
        this.dotCount = 3;
        this.dotChar = '·';
        this.compact = false;
        this.useIdeographicSpace = false;
        this.lock = new byte[0];
        this.animTask = null;
    }

    public DriftingEllipsisTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.prefix = "";
        this.interval = 500L;
        this.dotCount = 3;
        this.dotChar = '·';
        this.compact = false;
        this.useIdeographicSpace = false;
        this.lock = new byte[0];
        this.animTask = null;
    }

    public DriftingEllipsisTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.prefix = "";
        this.interval = 500L;
        this.dotCount = 3;
        this.dotChar = '·';
        this.compact = false;
        this.useIdeographicSpace = false;
        this.lock = new byte[0];
        this.animTask = null;
    }

    public void start() {
        synchronized (this.lock) {
            // each frame: (i + spaces) dots padded with blanks to dotCount characters
            this.dots = new String[dotCount];
            // With compact off each frame gets one extra dot: for dotCount 3 the frames are "·  ",
            // "·· " and "···". With compact on they are "   ", "·  " and "·· ", so the first frame
            // shows no dot.
            int spaces = this.compact ? 0 : 1;

            for (int i = 0; i < dotCount; ++i) {
                StringBuilder sb = new StringBuilder();
                for (int s = 0; s < i + spaces; ++s) {
                    sb.append(this.dotChar);
                }
                for (int s = 0; s < dotCount - i - spaces; ++s) {
                    // Pads with the full-width ideographic space instead of an ASCII space when
                    // that option is set.
                    sb.append(this.useIdeographicSpace ? "　" : " ");
                }
                dots[i] = sb.toString();
            }

            // Repeat calls while running only refresh the frames; a second task is never started.
            if (!running) {
                running = true;
                this.setVisibility(View.VISIBLE);

                // A new task is built each time because an AsyncTask instance can be executed only
                // once.
                this.initTask();
                this.animTask.execute();
            }
        }
    }

    public void stop() {
        synchronized (this.lock) {
            if (running) {
                running = false;
                // Cancelling interrupts the sleep; the loop then sees the cancel and exits, and
                // advanceFrame ignores any update queued after the cancel.
                this.animTask.cancel(true);
                // Dropping the reference lets the next start create and run a new task.
                this.animTask = null;
            }
        }
    }

    public DriftingEllipsisTextView setPrefix(String prefix) {
        synchronized (this.lock) {
            this.prefix = prefix;
            return this;
        }
    }

    public boolean isRunning() {
        return running;
    }

    private void initTask() {

        this.animTask = new AsyncTask<Object, Integer, Double>() {

            // The counter belongs to each task, so every start begins again from the first frame.
            private int frameIndex = 0;

            @Override
            protected Double doInBackground(Object[] objects) {
                // Polls the cancelled state each tick, so stopping takes at most one interval to end
                // the loop.
                while (!isCancelled()) {
                    try {
                        // Published with no values; the tick only triggers advanceFrame, which
                        // ignores them.
                        publishProgress();
                        Thread.sleep(DriftingEllipsisTextView.this.interval);
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Double result) {
                this.onAnimationDone(result);
            }


            @Override
            protected void onProgressUpdate(Integer[] values) {
                this.advanceFrame(values);
            }

            protected void advanceFrame(Integer... values) {
                super.onProgressUpdate(values);
                if (isCancelled()) {
                    return;
                }

                // Runs on the main thread, where setText is allowed. The prefix is read anew each
                // tick, so setPrefix takes effect at the next frame.
                DriftingEllipsisTextView.this.setText(DriftingEllipsisTextView.this.prefix + DriftingEllipsisTextView.this.dots[frameIndex]);
                // Wraps around: with 3 frames the index runs 0, 1, 2, 0 and so on.
                frameIndex = (frameIndex + 1) % DriftingEllipsisTextView.this.dots.length;
            }

            protected void onAnimationDone(Double result) {
            }
        };
    }

}
