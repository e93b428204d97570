/*
 * Extends the SDL activity so native code can ask for a folder or a file. A custom message opens
 * the system picker, and the result arrives in onActivityResult. A background thread then mirrors
 * the chosen content into a "picked" directory under the cache. Reporting back follows a fixed
 * order: the absolute path, or nothing, is written to pick-result.txt in the files directory, and
 * only then is nativePicked called, so native code should read that file after the signal. The
 * cache copy is wiped on each new pick and in onCreate, so it holds at most one picked item.
 */
package dev.synevik.client;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.libsdl.app.SDLActivity;

// It bridges the system document pickers (ACTION_OPEN_DOCUMENT_TREE for a
// folder, ACTION_OPEN_DOCUMENT for a file) into native calls, copying picked
// content into the app's private cache so the C side sees plain paths.
public class SynevikActivity extends SDLActivity {
    private static final String TAG = "Synevik";

    // Custom commands handled in onUnhandledMessage; each launches a picker
    // on the UI thread.
    private static final int MSG_PICK_FOLDER = 0x8001;
    private static final int MSG_PICK_FILE = 0x8002;

    /**
     * Request codes tell the two pickers apart when a result returns; onActivityResult hands every
     * other code to the superclass.
     */
    private static final int REQUEST_FOLDER = 0x7101;
    private static final int REQUEST_FILE = 0x7102;

    @Override
    protected String[] getLibraries() {
        return new String[] { "main" };
    }

    @Override
    protected String[] getArguments() {
        // With no intent or no "args" string-array extra, the native side gets an empty array,
        // never null.
        Intent intent = getIntent();
        String[] args = intent == null ? null
                : intent.getStringArrayExtra("args");
        return args == null ? new String[0] : args;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clear copies left over from an earlier pick.
        deleteTree(pickedDir());
    }

    @Override
    protected boolean onUnhandledMessage(int command, Object param) {
        // Returning true marks the command as handled; commands other than the two pick messages
        // fall through to the superclass.
        if (command == MSG_PICK_FOLDER) {
            startActivityForResult(
                    new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
                    REQUEST_FOLDER);
            return true;
        }
        if (command == MSG_PICK_FILE) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, REQUEST_FILE);
            return true;
        }
        return super.onUnhandledMessage(command, param);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        if (requestCode != REQUEST_FOLDER && requestCode != REQUEST_FILE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A cancelled picker or a missing data URI still reaches finishPick with null, so native
        // code is always signalled and reads an empty result.
        final Uri uri = (resultCode == RESULT_OK && data != null)
                ? data.getData() : null;
        if (uri == null) {
            finishPick(null);
            return;
        }
        final boolean folder = requestCode == REQUEST_FOLDER;
        Toast.makeText(this, R.string.copying, Toast.LENGTH_LONG).show();
        // Copying a whole tree can take long, so it runs on its own thread. finishPick, and
        // therefore nativePicked, runs on this thread rather than the UI thread. On an IOException
        // or RuntimeException, copied stays null and the result file is left empty.
        new Thread(() -> {
            File copied = null;
            try {
                File dest = pickedDir();
                deleteTree(dest);
                copied = folder ? copyTree(uri, dest) : copyFile(uri, dest);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "copying the picked item failed", e);
                runOnUiThread(() -> Toast.makeText(this,
                        R.string.copy_failed, Toast.LENGTH_LONG).show());
            }
            finishPick(copied);
        }, "synevik-pick-copy").start();
    }

    private File pickedDir() {
        return new File(getCacheDir(), "picked");
    }

    // Hand the pick result to the native side. The copied path goes
    // through a file (empty when nothing was picked); nativePicked() then
    // signals that the result is ready.
    private void finishPick(File copied) {
        // FileOutputStream truncates the file, so an earlier pick's path cannot linger. When
        // copied is null, the file ends up zero bytes long.
        try (OutputStream out = new FileOutputStream(
                new File(getFilesDir(), "pick-result.txt"))) {
            if (copied != null) {
                out.write(copied.getAbsolutePath().getBytes("UTF-8"));
            }
        } catch (IOException e) {
            Log.e(TAG, "could not write the pick result", e);
        }
        nativePicked();
    }

    private File copyFile(Uri uri, File dest) throws IOException {
        String name = null;
        // If the query yields a null cursor or no rows, name stays null and the copy is saved as
        // "picked-file".
        try (Cursor c = getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
            }
        }
        File out = new File(dest, safeName(name, "picked-file"));
        copyStream(getContentResolver(), uri, out);
        return out;
    }

    private File copyTree(Uri treeUri, File dest) throws IOException {
        // The tree root's display name becomes the top directory, so picking a folder shown as
        // "Music" yields cache/picked/Music.
        String rootId = DocumentsContract.getTreeDocumentId(treeUri);
        Uri rootDoc = DocumentsContract.buildDocumentUriUsingTree(
                treeUri, rootId);
        String name = null;
        try (Cursor c = getContentResolver().query(rootDoc,
                new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME },
                null, null, null)) {
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
            }
        }
        File out = new File(dest, safeName(name, "picked-folder"));
        copyChildren(treeUri, rootId, out);
        return out;
    }

    // Recursively copy the children of one document. Only filesystem paths
    // reach the C side, so SAF documents are mirrored into real files first.
    private void copyChildren(Uri treeUri, String documentId, File dest)
            throws IOException {
        // An existing directory is accepted as is; the method fails only when the directory is
        // absent and cannot be created.
        if (!dest.isDirectory() && !dest.mkdirs()) {
            throw new IOException("cannot create " + dest);
        }
        ContentResolver resolver = getContentResolver();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
                treeUri, documentId);
        try (Cursor c = resolver.query(children, new String[] {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null)) {
            // A null cursor is treated as an empty folder, leaving just the created directory.
            if (c == null) {
                return;
            }
            while (c.moveToNext()) {
                String childId = c.getString(0);
                // Children whose names sanitize to the same string share one target, so a later
                // file replaces an earlier one and same-named folders merge.
                File target = new File(dest, safeName(c.getString(1), "file"));
                String mime = c.getString(2);
                // Folders recurse with their own document ID; every other MIME type is streamed as
                // a file.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    copyChildren(treeUri, childId, target);
                } else {
                    Uri childUri = DocumentsContract.buildDocumentUriUsingTree(
                            treeUri, childId);
                    copyStream(resolver, childUri, target);
                }
            }
        }
    }

    private static void copyStream(ContentResolver resolver, Uri src, File dest)
            throws IOException {
        File parent = dest.getParentFile();
        // A parent that is null or already a directory is left alone.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        // The output file is opened before the null check on the input, so a document that cannot
        // be opened leaves an empty file behind.
        try (InputStream in = resolver.openInputStream(src);
                OutputStream out = new FileOutputStream(dest)) {
            if (in == null) {
                throw new IOException("cannot open " + src);
            }
            byte[] buf = new byte[65536];
            int n;
            // read returns -1 at end of stream, which stops the loop; each chunk of up to 64 KiB
            // is written as it arrives.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    private static String safeName(String name, String fallback) {
        if (name == null) {
            return fallback;
        }
        // Slashes and NULs become underscores so a name cannot add path levels; for example
        // "a/b.txt" becomes "a_b.txt".
        String safe = name.replace('/', '_').replace('\0', '_').trim();
        // Names that trim to empty, ".", or ".." fall back, so " .. " becomes the fallback rather
        // than a parent reference.
        if (safe.isEmpty() || safe.equals(".") || safe.equals("..")) {
            return fallback;
        }
        return safe;
    }

    private static void deleteTree(File path) {
        // listFiles returns null for plain files and missing paths, so recursion stops there and a
        // missing path is a no-op.
        File[] children = path.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Children are deleted first because File.delete cannot remove a non-empty directory;
        // failures are ignored.
        path.delete();
    }

    // Implemented in the native library; tells it the pick result is ready.
    private static native void nativePicked();
}
