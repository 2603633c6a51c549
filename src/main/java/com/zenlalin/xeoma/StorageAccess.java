/*
 * Maps paths under a virtual /shared_storage root onto a document tree the user granted, so file
 * operations can run through the storage access framework. Callers set the application context
 * once, and the first persisted URI permission then serves as the root. Each public operation
 * checks that the path is under the prefix and that a root exists. It then builds document URIs
 * from the path with constructUri and works through DocumentFile or the content resolver. Failures
 * give -1, false or an empty list rather than exceptions.
 */
package com.zenlalin.xeoma;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class StorageAccess {

    private static final String TAG = "Storage Access Wrapper";
    /**
     * Latches true: once a root is found it is not checked again. While it is false, every
     * isSupported call queries the persisted permissions anew.
     */
    private static AtomicBoolean isSharedStorageSupported = new AtomicBoolean(false);
    private static final String kSharedStorageName = "shared_storage";
    /**
     * With the / separator this is /shared_storage. isSharedStoragePath and PathsManager both rely
     * on this exact string.
     */
    public static final String kSharedStoragePrefix = File.separator + kSharedStorageName;
    private static final String kUriTree = "/tree/";
    private static final String kUriDocument = "/document/";
    /**
     * Encoded slash that joins path parts inside a single document id segment.
     */
    private static final String kUriEncodedDelimiter = "%2F";

    /**
     * Static and shared by all calls. Until it is set, getSharedStorageRoot returns Uri.EMPTY and
     * nothing is supported.
     */
    private static Context context;

    public static void setApplicationContext(Context appContext) {
        context = appContext;
    }

    public static boolean isSupported() {
        if (!isSharedStorageSupported.get()) {
            Uri rootDir = getSharedStorageRoot();
            isSharedStorageSupported.set(rootDir != null && !rootDir.equals(Uri.EMPTY));
        }
        return isSharedStorageSupported.get();
    }

    /**
     * Returns a raw descriptor detached from its ParcelFileDescriptor, so the caller owns it and
     * must close it; -1 means failure. An existing object of either type is opened directly.
     * Otherwise only modes that allow creation first make the file in its parent. Any exception is
     * logged and gives -1.
     */
    public static int openFileDescriptor(String path, String options) {
        if (options != null && path != null &&options.length() > 0  && isSharedStoragePath(path)) {
            UriInfo info = constructUri(path);
            FileMode fileMode = getAndroidFileMode(options);
            // An unknown mode maps to an empty string and is refused here.
            if (fileMode.mode.length() > 0) {
                try {
                    if (isExist(info.uri, FileSystemObjectType.Any)) {
                        return context.getContentResolver().openFileDescriptor(info.uri, fileMode.mode).detachFd();
                    } else if (fileMode.canCreateFile) {
                        DocumentFile newFile = createFile(info);
                        if (newFile != null) {
                            return  context.getContentResolver().openFileDescriptor(newFile.getUri(), fileMode.mode).detachFd();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "ERROR opening file. " + e.getLocalizedMessage());
                }
            }
        }

        return -1;
    }

    /**
     * The type must match: a directory asked for as a file returns false, and a file asked for as
     * a directory does too.
     */
    public static boolean isFileExist(String path, boolean isDirectory) {
        if (path != null && isSharedStoragePath(path)) {
            UriInfo info = constructUri(path);
            return isExist(info.uri, isDirectory ? FileSystemObjectType.Dir : FileSystemObjectType.File);
        }
        return false;
    }

    public static boolean removeFile(String path) {
        if (path != null && isSharedStoragePath(path)) {
            UriInfo info = constructUri(path);
            return remove(info.uri, false, false);
        }
        return false;
    }

    /**
     * The length test refuses /shared_storage and /shared_storage/ themselves, so the granted root
     * is never removed.
     */
    public static boolean removeDir(String path, boolean onlyIfEmpty) {
        if (path != null && isSharedStoragePath(path) &&
                path.length() > (kSharedStoragePrefix.length() + 1)) {
            UriInfo info = constructUri(path);
            return remove(info.uri, true, onlyIfEmpty);
        }
        return false;
    }

    /**
     * Walks the path one level at a time from the tree root, reusing existing directories and
     * creating missing ones, so /shared_storage/a/b makes both a and b when neither exists. A
     * non-directory in the way returns false at once, and levels already made stay. A bare
     * /shared_storage returns true with nothing made.
     */
    public static boolean createDir(String path) {
        if (path != null && isSharedStoragePath(path)) {

            String[] dirs = path.split(File.separator);
            DocumentFile currentDir = DocumentFile.fromTreeUri(context, getSharedStorageRoot());
            boolean result = true;

            // Index 2 skips the empty part before the leading slash and the shared_storage name
            // itself. Empty parts from doubled slashes are skipped too.
            for (int i = 2; i < dirs.length; i++) {

                if (dirs[i].length() > 0) {
                    String dirName = dirs[i].trim();
                    try {
                        DocumentFile subDir = currentDir.findFile(dirName);
                        if (subDir != null) {
                            if (subDir.isDirectory()) {
                                currentDir = subDir;
                            } else {
                                return false;
                            }
                        } else {
                            currentDir = currentDir.createDirectory(dirName);
                            if (currentDir == null) {
                                return false;
                            }
                        }
                     } catch (Exception e) {
                        Log.e(TAG, "ERROR create directory. " + e.getLocalizedMessage());
                        // A failed level stops the walk, so no later level is made under the
                        // wrong parent, and the result is false.
                        result = false;
                        break;
                    }
                }
            }

            return result;
        }

        return false;
    }

    /**
     * Returns child names only, not paths. A missing directory, a non-shared path or a listing
     * error all give an empty list.
     */
    public static ArrayList<String> listDir(String path) {
        ArrayList<String> result = new ArrayList<>();
        if (path != null && isSharedStoragePath(path)) {
            UriInfo info = constructUri(path);
            DocumentFile directory = DocumentFile.fromTreeUri(context, info.uri);

            if (directory != null) {
                try {
                    DocumentFile[] files = directory.listFiles();
                    if (files != null && files.length > 0) {
                        for (int i = 0; i < files.length; i++) {
                            result.add(files[i].getName());
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "ERROR list directory content. " + e.getLocalizedMessage());
                }
            }
        }

        return result;
    }

    // -----------------------------------------------------------------------------
    // Tools

    private static DocumentFile createFile(UriInfo info) {
        // The parent must already exist, since no intermediate directories are made here. The MIME
        // type is a wildcard.
        DocumentFile parent = DocumentFile.fromTreeUri(context, info.parentDir);
        if (parent != null && parent.exists()) {
            return parent.createFile("*/*", info.name);
        }
        return null;
    }

    /**
     * Any accepts both kinds, Dir needs a directory, and File needs a non-directory.
     */
    private static boolean isExist(Uri uri, FileSystemObjectType fileSystemObjectType) {
        DocumentFile file = DocumentFile.fromSingleUri(context, uri);
        return (file != null &&
                file.exists() &&
                (fileSystemObjectType == FileSystemObjectType.Any ||
                        file.isDirectory() == (fileSystemObjectType == FileSystemObjectType.Dir)));
    }


    // A missing object counts as removed.
    private static boolean remove(Uri uri, boolean isDirectory, boolean onlyIfEmpty) {
        boolean result = true;
        // Directories are opened as trees so their contents can be listed, and files are opened as
        // single documents.
        DocumentFile file = isDirectory ? DocumentFile.fromTreeUri(context, uri) : DocumentFile.fromSingleUri(context, uri);

        if (file != null && file.exists()) {
            boolean isTypeSuited = file.isDirectory() == isDirectory;

            if (isTypeSuited && onlyIfEmpty && isDirectory) {
                try {
                    // Emptiness is checked only for directories and only when asked. A failed
                    // listing counts as not empty, so nothing is deleted.
                    isTypeSuited = file.listFiles().length == 0;
                } catch (Exception e) {
                    Log.e(TAG, "ERROR list directory. " + e.getLocalizedMessage());
                    isTypeSuited = false;
                }
            }

            if (isTypeSuited) {
                 result = file.delete();
            } else {
                 result = false;
            }
        }

        return result;
    }

    private static Uri getSharedStorageRoot() {
        if (context != null) {
            List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
            if (permissions != null && permissions.size() > 0) {
                // Only the first persisted grant is used as the root, even when several exist.
                return permissions.get(0).getUri();
            }
        }
        return Uri.EMPTY;
    }

    private static String constructPath(Uri uri) {
        String root = getSharedStorageRoot().getPath();
        String origin = uri.getPath();
        // Strips the root's path, with /tree/ turned into /document/, from the URI path. For root
        // /tree/R, a URI path /document/R/a becomes /a and then /shared_storage/a.
        String path = origin.replace(root.replace(kUriTree, kUriDocument),"");
        if (path.startsWith(File.separator)) {
            path = path.substring(1);
        }
        return kSharedStoragePrefix + File.separator + path;
    }

    /**
     * Builds two document URIs inside the granted tree, one for the object and one for its parent,
     * and keeps the object's last name. For root path /tree/R and path /shared_storage/a/b, the
     * object path is /tree/R/document/R%2Fa%2Fb, the parent is /tree/R/document/R%2Fa, and the
     * name is b. For a direct child of the root, the parent is the tree URI /tree/R itself.
     */
    private static UriInfo constructUri(String path) {
        Uri uri = Uri.EMPTY;
        Uri parentDirUri = Uri.EMPTY;
        Uri sharedStorageRootUri = getSharedStorageRoot();
        String childName = "";
        String[] objects = path.split(File.separator);

        if (objects.length > 0) {
            childName = objects[objects.length - 1];

            StringBuilder encodedPathSuffix = new StringBuilder();
            StringBuilder parentDirEncodedPathSuffix = new StringBuilder();
            for (int i = 0; i < objects.length; i++) {
                // Only a shared_storage part met while the suffix is still empty is dropped; a
                // later folder with that name is kept. Each name is percent-encoded before being
                // joined with %2F.
                if (objects[i].length() > 0 &&
                        (encodedPathSuffix.length() > 0 || !objects[i].equals(kSharedStorageName))) {
                    String encoded = Uri.encode(objects[i]);
                    encodedPathSuffix.append(kUriEncodedDelimiter);
                    encodedPathSuffix.append(encoded);
                    if (i != objects.length - 1) {
                        parentDirEncodedPathSuffix.append(kUriEncodedDelimiter);
                        parentDirEncodedPathSuffix.append(encoded);
                    }
                }
            }

            String[] rootObjects = sharedStorageRootUri.getPath().split(File.separator);
            StringBuilder encodedRootPathSuffix = new StringBuilder();
            // The root's path comes back decoded, so its tree id is split again at slashes. It is
            // re-encoded from index 2, after the empty part and the tree segment.
            for (int i = 2; i < rootObjects.length; i++) {
                if (rootObjects[i].length() > 0) {
                    if (encodedRootPathSuffix.length() > 0) {
                        encodedRootPathSuffix.append(kUriEncodedDelimiter);
                    }
                    encodedRootPathSuffix.append(Uri.encode(rootObjects[i]));
                }
            }

            String rootPath = encodedRootPathSuffix.toString();

            Uri.Builder builder = new Uri.Builder();
            builder.scheme(sharedStorageRootUri.getScheme());
            builder.authority(sharedStorageRootUri.getAuthority());

            String treePrefix = kUriTree + rootPath;
            String rootPathPrefix =  treePrefix + kUriDocument + rootPath;

            builder.encodedPath(rootPathPrefix + encodedPathSuffix.toString());
            uri = builder.build();

            builder.encodedPath(treePrefix + (parentDirEncodedPathSuffix.length() > 0 ?
                    kUriDocument + rootPath + parentDirEncodedPathSuffix.toString() :
                    ""));
            parentDirUri = builder.build();
        }

        return new UriInfo(parentDirUri, uri, childName);
    }

    // Check is shared storage supported and this is a sub-directory of shared storage root.
    // File path must begin with /shared_storage
    private static boolean isSharedStoragePath(String path) {
        // For example, /shared_storage/x passes but /shared_storagex does not, since the character
        // after the prefix must be a separator.
        return path.startsWith(kSharedStoragePrefix) &&
                (path.length() == kSharedStoragePrefix.length() || path.charAt(kSharedStoragePrefix.length()) == File.separatorChar) &&
                isSupported();
    }

    private static class UriInfo {
        final Uri parentDir;
        final Uri uri;
        final String name;

        UriInfo(Uri parentDir, Uri uri, String name) {
            this.parentDir = parentDir;
            this.uri = uri;
            this.name = name;
        }
    }

    private static class FileMode {
        final String mode;
        final boolean canCreateFile;

        FileMode(String mode, boolean canCreateFile) {
            this.mode = mode;
            this.canCreateFile = canCreateFile;
        }
    }

    private enum FileSystemObjectType {
        Any,
        Dir,
        File
    }

    // EXAMPLE: 'a' --> 'wa', 'r' --> 'r', 'r+' --> 'rw', 'w' --> 'wt', 'w+' --> 'rwt'
    private static FileMode getAndroidFileMode(String fileMode) {
        StringBuilder builder = new StringBuilder();
        boolean canCreateFile = true;
        boolean plus = fileMode.contains("+");

        // The first matching letter wins, checked in the order a, then r, then w. So a+ gives wa,
        // and any other mode gives an empty string with no creation. Read modes never create a
        // file.
        if (fileMode.contains("a")) {
            builder.append("wa");
        } else if (fileMode.contains("r")) {
            builder.append("r");
            if (plus) {
                builder.append("w");
            }
            canCreateFile = false;
        } else if (fileMode.contains("w")) {
            if (plus) {
                builder.append("r");
            }
            builder.append("wt");
        } else {
            canCreateFile = false;
        }

        return new FileMode(builder.toString(), canCreateFile);
    }
}
