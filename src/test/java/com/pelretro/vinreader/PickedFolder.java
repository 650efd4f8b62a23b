/*
 * pick stores the folder in the static root, registers an instance under the external-storage
 * documents authority through Robolectric, and returns the tree Uri for document id "root".
 * Document ids are "root" or "root/" followed by a path, and file() maps them into that folder.
 * createDocument only builds the id; openDocument creates the file on first open. A write through
 * a Uri derived from the tree therefore lands as a real file in the folder.
 */
package com.pelretro.vinreader;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The phone's storage behind the system folder picker: a documents provider over one folder, so
 * the Uri the picker answers with can be written to as on a phone.
 */
public class PickedFolder extends DocumentsProvider {

    /**
     * The same authority as the system's external storage provider, so the Uri from pick has the
     * form a phone's picker gives.
     */
    static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Shared by every instance. It is set by pick before the provider is created, and is null
     * until then.
     */
    static File root;

    /** Makes the folder and returns the tree Uri that the picker gives back for it. */
    static Uri pick(File folder) {
        root = folder;
        folder.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // MANAGE_DOCUMENTS guards both reads and writes.
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(PickedFolder.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    private static File file(String documentId) {
        // "root" is the folder itself; "root/a_Fiat_VinReport.csv" maps to the file
        // a_Fiat_VinReport.csv inside it.
        return documentId.equals("root") ? root : new File(root, documentId.substring("root/".length()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // No roots are listed; only the tree Uri returned by pick is used.
        return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE});
        File file = file(documentId);
        cursor.addRow(new Object[]{documentId, file.getName(),
                file.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream"});
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        return queryDocument(parentDocumentId, projection);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        // A plain prefix test: "root/x" counts as a child of "root".
        return documentId.startsWith(parentDocumentId);
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) {
        // Nothing is created here. The id names the file that openDocument creates with
        // MODE_CREATE, and the same name twice gives the same id.
        return parentDocumentId + "/" + displayName;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
    }
}
