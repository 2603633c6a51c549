/*
 * Collects the app's storage locations and passes each one to native code through its own setter.
 * setPaths logs and sends six paths in a fixed order: internal data, external storage, cache,
 * pictures, movies and documents. On Android 10 or later, when StorageAccess finds a granted tree,
 * the four shared locations are all replaced by the one shared-storage prefix. Native code then
 * sees the same /shared_storage string for all four.
 */
package com.zenlalin.xeoma;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

public class PathsManager {
    private static final String TAG = "PathsManager";

    private Context context;

    PathsManager(Context context) {
        this.context = context;
    }

    /**
     * StorageAccess needs its application context set before this runs. Without it no tree is
     * found, and the real shared paths are sent.
     */
    void setPaths() {
        String dataDirPath = getInternalStorageDirPath();
        Log.d(TAG, "Internal storage directory path is " + dataDirPath);
        nativeSetInternalStorageDirPath(dataDirPath);

        String externalStorageDirPath = getExternalStorageDirPath();
        Log.d(TAG, "External storage directory path is " + externalStorageDirPath);
        nativeSetExternalStorageDirPath(externalStorageDirPath);

        String cachePath = getCacheDirPath();
        Log.d(TAG, "Cache directory path is " + cachePath);
        nativeSetCacheDirPath(cachePath);

        String picturePath = getPictureDirPath();
        Log.d(TAG, "Picture directory path is " + picturePath);
        nativeSetPictureDirPath(picturePath);

        String videoPath = getVideoDirPath();
        Log.d(TAG, "Video directory path is " + videoPath);
        nativeSetVideoDirPath(videoPath);

        String docPath = getDocumentDirPath();
        Log.d(TAG, "Document directory path is " + docPath);
        nativeSetDocumentDirPath(docPath);
    }

    /**
     * The internal data and cache paths are always the app's own real paths and never go through
     * getSharedDirPath.
     */
    private String getInternalStorageDirPath() {
        return context.getApplicationInfo().dataDir;
    }

    private String getExternalStorageDirPath() {
        return getSharedDirPath(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    private String getCacheDirPath() {
        return context.getCacheDir().getAbsolutePath();
    }

    private String getPictureDirPath() {
        return getSharedDirPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
    }

    private String getVideoDirPath() {
        return getSharedDirPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath());
    }

    private String getDocumentDirPath() {
        return getSharedDirPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
    }

    private String getSharedDirPath(String dirPath) {
        // The Q check comes first, so StorageAccess is not consulted on older releases. There the
        // given absolute path is returned unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && StorageAccess.isSupported()) {
            return StorageAccess.kSharedStoragePrefix;
        } else {
            return dirPath;
        }
    }

    private native void nativeSetInternalStorageDirPath(String path);
    private native void nativeSetExternalStorageDirPath(String path);
    private native void nativeSetCacheDirPath(String path);
    private native void nativeSetPictureDirPath(String path);
    private native void nativeSetVideoDirPath(String path);
    private native void nativeSetDocumentDirPath(String path);
}
