/*
 * Tests of the shared-storage layer, where StorageAccess takes paths under /shared_storage and
 * serves them from a document tree the user granted. Here the tree is a FolderDocumentsProvider
 * over a cache folder, whose real files the assertions inspect. The later tests cover the
 * first-start prompt that opens the tree picker, the grant that moves the core's picture and
 * document folders to /shared_storage, and a declined prompt that stays hidden.
 */
package com.zenlalin.xeoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.FolderDocumentsProvider;

public class SharedStorageTest extends AppTestSupport {

    @Test
    public void fileOperationsWorkOnTheGrantedTree() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File root = new File(context.getCacheDir(), "tree");
        root.mkdirs();
        // install() registers the provider and persists its tree grant before start(), as an
        // earlier pick by the user would. createDir then builds both missing levels, a and b.
        FolderDocumentsProvider.install(context, root);
        start();

        assertTrue(StorageAccess.createDir("/shared_storage/a/b"));
        assertTrue(new File(root, "a/b").isDirectory());

        // Opening a missing file for reading gives -1. Mode w creates the file and gives a
        // descriptor number, and writing through /proc/self/fd with that number lands in the file
        // under root.
        assertEquals(-1, StorageAccess.openFileDescriptor("/shared_storage/a/f.txt", "r"));
        int fd = StorageAccess.openFileDescriptor("/shared_storage/a/f.txt", "w");
        try (FileOutputStream out = new FileOutputStream("/proc/self/fd/" + fd, true)) {
            out.write("data".getBytes());
        }
        assertEquals("data", new String(Files.readAllBytes(new File(root, "a/f.txt").toPath())));

        // The second argument asks for a directory: the file passes with false and fails with
        // true, while folder b passes with true.
        assertTrue(StorageAccess.isFileExist("/shared_storage/a/f.txt", false));
        assertFalse(StorageAccess.isFileExist("/shared_storage/a/f.txt", true));
        assertTrue(StorageAccess.isFileExist("/shared_storage/a/b", true));
        // listDir gives names in no fixed order, so they are sorted before the comparison.
        List<String> names = new ArrayList<>(StorageAccess.listDir("/shared_storage/a"));
        Collections.sort(names);
        assertEquals(Arrays.asList("b", "f.txt"), names);

        // While a still holds b, removeDir returns false and leaves a in place. removeFile deletes
        // the single file.
        assertFalse(StorageAccess.removeDir("/shared_storage/a", true));
        assertTrue(new File(root, "a").isDirectory());
        assertTrue(StorageAccess.removeFile("/shared_storage/a/f.txt"));
        assertFalse(new File(root, "a/f.txt").exists());

        // Paths outside /shared_storage fail or come back empty, and /shared_storagex does not
        // count as lying under it.
        assertEquals(-1, StorageAccess.openFileDescriptor("/other/f.txt", "w"));
        assertFalse(StorageAccess.createDir("/other/c"));
        assertFalse(StorageAccess.isFileExist("/shared_storagex", true));
        assertTrue(StorageAccess.listDir("/other").isEmpty());
    }

    @Test
    public void sharedFolderPromptOpensThePickerAndTheGrantRemapsThePaths() {
        Context context = RuntimeEnvironment.getApplication();
        XeomaMain activity = start();
        String pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        // Before any grant, the core is pointed at the public Pictures folder.
        assertEquals("nativeSetPictureDirPath(" + pictures + ")", core("nativeSetPictureDirPath").get(0));

        // Accepting the first-start prompt starts the tree picker for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        File root = new File(context.getCacheDir(), "picked");
        root.mkdirs();
        // registerOver() makes the tree resolvable without granting it, so the persisted
        // permission checked next must come from the app's handling of the result.
        Uri tree = FolderDocumentsProvider.registerOver(context, root);
        ShadowLog.clear();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree, context.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals("nativeSetPictureDirPath(/shared_storage)", core("nativeSetPictureDirPath").get(0));
        assertEquals("nativeSetDocumentDirPath(/shared_storage)", core("nativeSetDocumentDirPath").get(0));
    }

    @Test
    public void ignoredSharedFolderPromptIsNotShownAgain() {
        start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        stopApp();
        start();
        // Across both starts, the declined prompt is the only dialog ever shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
