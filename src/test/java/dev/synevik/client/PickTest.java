/*
 * Drives the activity's document picking end to end under Robolectric: a content provider backed
 * by a temporary folder serves the documents, and pick sends a command through
 * SDLActivity.sendMessage, answers the picker intent the activity starts, then waits for the copy
 * thread. The tests then check the copies under the cache dir's picked folder, the path in
 * pick-result.txt, the toasts and the native log lines. Every test relies on start having
 * registered the provider, written the files and built the activity first.
 */
package dev.synevik.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickTest {
    private static final String AUTHORITY = "dev.synevik.client.documents";

    // Serves the files below root as documents whose ids are their paths relative to root.
    public static class Documents extends ContentProvider {
        /**
         * Set in start right after the provider is created; every document id is resolved against
         * it as a relative path.
         */
        File root;
        /**
         * Display-name overrides by document id; a key mapped to null yields a null name, because
         * getOrDefault only falls back to the file name when the key is absent.
         */
        final Map<String, String> names = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String id = DocumentsContract.getDocumentId(uri);
            // A URI ending in children lists the directory, so for id folder this yields
            // folder/b.txt and folder/sub, keeping every id equal to its relative path.
            Stream<String> ids = uri.getLastPathSegment().equals("children")
                    ? Stream.of(new File(root, id).list()).map(child -> id + "/" + child)
                    : Stream.of(id);
            ids.forEach(doc -> {
                File file = new File(root, doc);
                // An id with no file behind it, such as missing.txt, still gets a row with its own
                // name and text/plain, so only opening it fails.
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, doc)
                        .add(Document.COLUMN_DISPLAY_NAME, names.getOrDefault(doc, file.getName()))
                        .add(Document.COLUMN_MIME_TYPE,
                                file.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain");
            });
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Throws FileNotFoundException for a missing file, which the failed-copy test expects
            // to surface as the copy_failed toast.
            return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Documents documents;
    private SynevikActivity activity;

    @Before
    public void start() throws Exception {
        documents = Robolectric.setupContentProvider(Documents.class, AUTHORITY);
        documents.root = tmp.getRoot();
        write("a.txt", "alpha");
        write("folder/b.txt", "beta");
        write("folder/sub/c.txt", "gamma");
        activity = Robolectric.buildActivity(SynevikActivity.class).setup().get();
    }

    private void write(String id, String text) throws Exception {
        File file = new File(tmp.getRoot(), id);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    // Sends the C side's command and answers the picker it opens with the given result.
    private Intent pick(int command, String action, int resultCode, Uri picked)
            throws Exception {
        // sendMessage only queues the command on the main looper; the idle that follows runs it,
        // so the picker intent is recorded before it is read.
        assertTrue(SDLActivity.sendMessage(command, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        // A null picked URI sends a result with no data Intent, which is how the cancelled case is
        // modelled.
        shadowOf(activity).receiveResult(picker, resultCode,
                picked == null ? null : new Intent().setData(picked));
        // The copy runs on a thread named synevik-pick-copy; joining every such thread makes its
        // files exist before the checks, and the second idle then runs whatever was queued on the
        // main looper meanwhile.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("synevik-pick-copy")) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    private Intent pickFile(String id) throws Exception {
        return pick(0x8002, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK,
                DocumentsContract.buildDocumentUri(AUTHORITY, id));
    }

    private void pickFolder() throws Exception {
        pick(0x8001, Intent.ACTION_OPEN_DOCUMENT_TREE, Activity.RESULT_OK,
                DocumentsContract.buildTreeDocumentUri(AUTHORITY, "folder"));
    }

    /**
     * The activity is expected to write the absolute path of the picked copy here, or an empty
     * string when nothing was copied.
     */
    private String result() throws Exception {
        return Files.readString(new File(activity.getFilesDir(), "pick-result.txt").toPath());
    }

    private File picked(String name) {
        return new File(activity.getCacheDir(), "picked/" + name);
    }

    private String copied(String name) throws Exception {
        return Files.readString(picked(name).toPath());
    }

    @Test
    public void pickFileCopiesItAndTellsTheNativeSide() throws Exception {
        Intent picker = pickFile("a.txt");
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", picker.getType());
        assertEquals(activity.getString(R.string.copying), ShadowToast.getTextOfLatestToast());
        assertEquals("alpha", copied("a.txt"));
        assertEquals(picked("a.txt").getAbsolutePath(), result());
        assertEquals(List.of("main: 0 arguments", "picked: result ready"), StartTest.nativeLog());
    }

    @Test
    public void pickFolderCopiesTheWholeTree() throws Exception {
        pickFolder();
        assertEquals("beta", copied("folder/b.txt"));
        assertEquals("gamma", copied("folder/sub/c.txt"));
        assertEquals(picked("folder").getAbsolutePath(), result());
    }

    @Test
    public void cancelledPickLeavesAnEmptyResultAndStillTellsTheNativeSide() throws Exception {
        // Writing stale first proves the cancelled pick overwrites the result instead of leaving
        // an old one.
        Files.writeString(new File(activity.getFilesDir(), "pick-result.txt").toPath(), "stale");
        pick(0x8002, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_CANCELED, null);
        assertEquals("", result());
        assertTrue(StartTest.nativeLog().contains("picked: result ready"));
    }

    @Test
    public void failedCopyShowsCopyFailedAndLeavesAnEmptyResult() throws Exception {
        pickFile("missing.txt");
        assertEquals(activity.getString(R.string.copy_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("", result());
    }

    @Test
    public void namesFallBackAndOnlyTheLatestPickStays() throws Exception {
        pickFile("a.txt");
        // Mapping to null gives the document a null display name; the second pick is expected to
        // fall back to picked-file and to remove the earlier a.txt copy.
        documents.names.put("a.txt", null);
        pickFile("a.txt");
        assertArrayEquals(new String[] { "picked-file" }, picked("").list());
        // A name of .. is expected to fall back to picked-file as well, keeping the copy inside
        // the picked folder.
        documents.names.put("a.txt", "..");
        pickFile("a.txt");
        assertEquals("alpha", copied("picked-file"));
        // With both directory names null, the tree is expected under picked-folder and the nested
        // folder under file, so c.txt lands at picked-folder/file/c.txt.
        documents.names.put("folder", null);
        documents.names.put("folder/sub", null);
        pickFolder();
        assertEquals("gamma", copied("picked-folder/file/c.txt"));

        // Any other command is expected to be refused and to start no picker.
        assertFalse(activity.onUnhandledMessage(0x8003, 0));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
