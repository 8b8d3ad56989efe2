package com.iqiyi.openqiju.manager.ijkplayer;

import android.content.Context;
import android.widget.MediaController;

/**
 * Playback controls of the meeting player.
 */
public class AndroidMediaController extends MediaController {
    /**
     * A plain MediaController with no behaviour added.
     */
    public AndroidMediaController(Context context) {
        super(context);
    }
}
