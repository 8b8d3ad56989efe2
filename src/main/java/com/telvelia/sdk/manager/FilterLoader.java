/*
 * Fetches a filter file in the background and later finds it on local storage. downloadFilter
 * passes a fixed release description to ReleaseDownloader on a new thread. The success callback
 * stores the first release's file name in a static field. getLocalFilterFile reads that same field
 * and looks for the name inside the storage directory, so it only finds the file after a download
 * has reported success.
 */
package com.telvelia.sdk.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.telvelia.sdk.download.ReleaseDownloader;
import com.telvelia.sdk.download.listener.DownloadListener;
import com.telvelia.sdk.download.model.ReleaseInfo;
import com.telvelia.sdk.download.util.StorageUtils;

import java.io.File;
import java.util.List;

public class FilterLoader {
    private static FilterLoader instance;

    /**
     * Empty until the success callback runs. getLocalFilterFile treats empty as meaning there is
     * no filter yet.
     */
    private static String filterName = "";

    private FilterLoader() {

    }

    public static synchronized FilterLoader getInstance() {
        if (instance == null) {
            instance = new FilterLoader();
        }

        return instance;
    }

    /**
     * Returns at once, and the download and its callbacks run on the new thread. Callers cannot
     * assume filterName is set when this returns.
     */
    public static void downloadFilter (final Context context) {
        new Thread (new Runnable() {
            @Override
            public void run() {
                // Inline release description used as the download source. Its versionName matches
                // the "2.0" version argument passed to download below.
                String content = "{\n" +
                    "         'releases':\n" +
                    "         [\n" +
                    "             {\n" +
                    "                 'pkgInfo':\n" +
                    "                 {\n" +
                    "                     'versionName':'2.0',\n" +
                    "                     'installerURL':'https://downloads.example/apks/releases/20180130/01b40aabe0b03bca4e157d129ac016d4fb12789d9afddb377c08c7cff66ab7fffilters.bin',\n" +
                    "                     'checksum':'01b40aabe0b03bca4e157d129ac016d4fb12789d9afddb377c08c7cff66ab7ff'\n" +
                    "\n" +
                    "                 }\n" +
                    "             }\n" +
                    "         ]\n" +
                    "\n" +
                    "       }";
                ReleaseDownloader downloader=new ReleaseDownloader();
                downloader.download(context,content,"2.0",new DownloadListener() {

                    @Override
                    public void onModelFilesAvailable(List<ReleaseInfo> releaseInfos) {
                        // Reads only the first entry, so this relies on the list holding at least
                        // one release.
                        filterName = releaseInfos.get(0).getFileName();
                    }

                    @Override
                    public void onModelFilesUnavailable(int errorCode, String message) {
                        Log.i("TelveLiaDownloader","initFilter, onModelFilesUnavailable: "+message);
                    }

                    @Override
                    public void onModelFilesDownloading() {
                        Log.i("TelveLiaDownloader","initFilter, onModelFilesDownloading");
                    }
                });
            }
        }).start();
    }

    /**
     * Returns null in two cases: no file name has been recorded yet, or the named file does not
     * exist in the storage directory.
     */
    public static File getLocalFilterFile(Context context) {
        Log.i("TelveLiaDownloader","getLocalFilterFile mFilename = "+  filterName);
        if (TextUtils.isEmpty(filterName)) return null;
        String filterPath = StorageUtils.getStorageDir(context) + File.separator + filterName;
        File filterFile = new File(filterPath);
        if (!filterFile.exists()) return null;
        Log.i("TelveLiaDownloader","getLocalFilterFile path = "+  filterPath);
        return filterFile;
    }
}
