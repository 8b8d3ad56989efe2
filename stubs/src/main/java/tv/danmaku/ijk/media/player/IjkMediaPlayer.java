// Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player), which no registry serves:
// its static native hooks (loading libijkplayer, profiling) have no native library to drive here.
package tv.danmaku.ijk.media.player;

public final class IjkMediaPlayer {
    private static boolean librariesLoaded;
    private static String profiling;

    private IjkMediaPlayer() {
    }

    public static void loadLibrariesOnce(Object libLoader) {
        librariesLoaded = true;
    }

    public static void native_profileBegin(String libName) {
        profiling = libName;
    }

    public static void native_profileEnd() {
        profiling = null;
    }
}
