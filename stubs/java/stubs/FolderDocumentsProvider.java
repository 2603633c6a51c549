package stubs;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the system's documents provider, which serves the tree that the user grants
 * through ACTION_OPEN_DOCUMENT_TREE and which Robolectric lacks. It serves a folder on this
 * machine with real file operations: the root document's id is "root", and a document's id is
 * "root/" followed by its path under the folder. Runs and tests register it with registerOver(),
 * or with install(), which also grants its tree as a persisted URI permission, as the picker does.
 */
public class FolderDocumentsProvider extends DocumentsProvider {

    public static final String AUTHORITY = "stubs.documents";
    private static final String ROOT_ID = "root";
    private static final String[] DOCUMENT_COLUMNS = {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    private static File folder;

    /** Registers the provider over the folder and returns the URI of its tree. */
    public static Uri registerOver(Context context, File rootFolder) {
        folder = rootFolder;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.name = FolderDocumentsProvider.class.getName();
        info.packageName = context.getPackageName();
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        ResolverBridge.documents = Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get();
        // Registered last, so that the content resolver reaches the provider through it.
        Robolectric.buildContentProvider(ResolverBridge.class).create(info);
        // DocumentsContract knows a documents provider by this intent filter.
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(context.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID);
    }

    /** Registers the provider over the folder and grants its tree as the picker would. */
    public static Uri install(Context context, File rootFolder) {
        Uri tree = registerOver(context, rootFolder);
        context.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return tree;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File fileOf(String documentId) throws FileNotFoundException {
        if (documentId.equals(ROOT_ID)) {
            return folder;
        }
        if (!documentId.startsWith(ROOT_ID + "/") || documentId.contains("/../")) {
            throw new FileNotFoundException("No document " + documentId);
        }
        return new File(folder, documentId.substring(ROOT_ID.length() + 1));
    }

    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE |
                (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE));
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection :
                new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
        cursor.newRow().add(Root.COLUMN_ROOT_ID, ROOT_ID).add(Root.COLUMN_DOCUMENT_ID, ROOT_ID)
                .add(Root.COLUMN_TITLE, folder.getName()).add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE);
        return cursor;
    }

    /** A missing document gives an empty cursor. */
    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File file = fileOf(documentId);
        if (file.exists()) {
            addRow(cursor, documentId, file);
        }
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] children = fileOf(parentDocumentId).listFiles();
        if (children != null) {
            for (File child : children) {
                addRow(cursor, parentDocumentId + "/" + child.getName(), child);
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return new DetachableDescriptor(ParcelFileDescriptor.open(fileOf(documentId), ParcelFileDescriptor.parseMode(mode)));
    }

    /**
     * On a device the caller gets its own descriptor from the system. Robolectric's descriptor
     * cannot be detached (libcore's fd ownership calls are missing on the JVM), so this one hands
     * out the number of the open file and keeps the file open from then on, as a detached
     * descriptor stays open until its new owner closes it.
     */
    static class DetachableDescriptor extends ParcelFileDescriptor {
        private static final List<ParcelFileDescriptor> detached = new ArrayList<>();

        DetachableDescriptor(ParcelFileDescriptor opened) {
            super(opened);
        }

        @Override
        public int detachFd() {
            synchronized (detached) {
                detached.add(this);
            }
            return ReflectionHelpers.getField(getFileDescriptor(), "fd");
        }
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File file = new File(fileOf(parentDocumentId), displayName);
        try {
            boolean created = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile();
            if (!created) {
                throw new FileNotFoundException("Cannot create " + file);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return parentDocumentId + "/" + displayName;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!deleteTree(fileOf(documentId))) {
            throw new FileNotFoundException("Cannot delete " + documentId);
        }
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete();
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    /**
     * Robolectric's ContentResolver hands a query to the provider in the pre-O form, which
     * DocumentsProvider refuses; the platform's ContentResolver passes it in the Bundle form. This
     * bridge does what the platform does and hands everything else on as it is.
     */
    public static class ResolverBridge extends ContentProvider {
        static DocumentsProvider documents;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return documents.query(uri, projection, new Bundle(), null);
        }

        @Override
        public String getType(Uri uri) {
            return documents.getType(uri);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return documents.call(method, arg, extras);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return documents.openFile(uri, mode);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }
}
