// Stand-in for ijkplayer's IMediaPlayer (tv.danmaku.ijk.media.player), which no registry serves (the
// player is native): the player type and the two listener interfaces the app uses.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
    int MEDIA_ERROR_UNKNOWN = 1;

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
