/*
 * Checks how MainActivity takes shares from other apps and hands them to the page. Each test
 * launches with a share intent, or sends one later through newIntent, then waits for the
 * dravetia-share-target script. It then asks the bridge for the pending share as JSON. Small
 * provider files arrive inline as data URLs. The 5000-byte file shared by file URI instead gets a
 * shareToken: its copy sits in the cache's shared_staging folder and is read in Base64 chunks
 * until released.
 */
package ro.dravetia.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ro.dravetia.com.RobolectricDevice.awaitShareEvent;
import static ro.dravetia.com.RobolectricDevice.call;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the bytes into a new file in the per-test temporary folder, which JUnit deletes after
     * the test.
     */
    private File file(String name, byte[] bytes) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static ActivityController<MainActivity> launch(Intent intent) {
        return RobolectricDevice.start(intent, true);
    }

    /**
     * getPendingSharedFiles returns JSON text, so it is parsed here and only its files array is
     * kept.
     */
    private static JSONArray pendingFiles(MainActivity activity) throws Exception {
        return new JSONObject((String) call(activity, "getPendingSharedFiles")).getJSONArray("files");
    }

    @Test
    public void launchShareOfTextSubjectAndSmallFileReachesThePage() throws Exception {
        Uri uri = SharingAppProvider.uriOf(file("nota.txt", "salut".getBytes()));
        MainActivity activity = launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "vezi l'app").putExtra(Intent.EXTRA_SUBJECT, "Subiect")
                .putExtra(Intent.EXTRA_STREAM, uri)).get();

        // The apostrophe arrives escaped in the script, so quoted text cannot end the JavaScript
        // string early.
        String script = awaitShareEvent(activity);
        assertTrue(script.contains("vezi l\\'app"));
        JSONObject share = new JSONObject((String) call(activity, "getPendingSharedFiles"));
        assertEquals("vezi l'app", share.getString("text"));
        assertEquals("Subiect", share.getString("subject"));
        JSONObject file = share.getJSONArray("files").getJSONObject(0);
        assertEquals("nota.txt", file.getString("name"));
        // Size 5 is the file's byte length as the provider's SIZE column reports it. The data URL
        // holds those bytes in Base64 under the provider's text/plain type.
        assertEquals(5, file.getLong("size"));
        assertEquals("data:text/plain;base64,c2FsdXQ=", file.getString("data"));
        // A second read gives an empty string, so reading the pending share consumes it.
        assertEquals("", call(activity, "getPendingSharedFiles"));
    }

    @Test
    public void fileOfUnknownSizeIsStagedOnceReadInChunksAndReleased() throws Exception {
        // A fixed seed makes the 5000 random bytes the same on every run.
        byte[] bytes = new byte[5000];
        new java.util.Random(7).nextBytes(bytes);
        MainActivity activity = launch(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("poza.jpg", bytes)))).get();
        awaitShareEvent(activity);
        JSONObject file = pendingFiles(activity).getJSONObject(0);
        assertEquals("image/jpeg", file.getString("type"));
        assertEquals(5000, file.getLong("size"));
        // With no inline data, the page must fetch this file through its token.
        assertFalse(file.has("data"));
        String token = file.getString("shareToken");

        Thread.sleep(300); // a second copy of the launch share would be staged by now
        // Exactly one staged file, named by the token, shows the launch share was handled once.
        File staging = new File(activity.getCacheDir(), "shared_staging");
        assertEquals(Arrays.asList(token), Arrays.asList(staging.list()));

        ByteArrayOutputStream read = new ByteArrayOutputStream();
        String chunk;
        // Each call asks for up to 2048 bytes from the total read so far. 5000 bytes take calls
        // returning 2048, 2048 and 904 bytes; a fourth call at offset 5000 returns the empty
        // string that ends the loop.
        while (!(chunk = (String) call(activity, "readSharedFileChunk", token, read.size(), 2048)).isEmpty()) {
            read.write(Base64.decode(chunk, Base64.NO_WRAP));
        }
        assertArrayEquals(bytes, read.toByteArray());

        // Release must delete the staged copy.
        call(activity, "releaseSharedFile", token);
        assertFalse(new File(staging, token).exists());
    }

    @Test
    public void severalFilesAtOnceComeInOneEvent() throws Exception {
        // ACTION_SEND_MULTIPLE carries the URIs as a parcelable list. The files come back in the
        // same order, each typed by the provider from its name.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(
                SharingAppProvider.uriOf(file("a.txt", "unu".getBytes())),
                SharingAppProvider.uriOf(file("b.png", new byte[] {1, 2, 3}))));
        MainActivity activity = launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)).get();
        awaitShareEvent(activity);
        JSONArray files = pendingFiles(activity);
        assertEquals(2, files.length());
        assertEquals("data:text/plain;base64,dW51", files.getJSONObject(0).getString("data"));
        assertEquals("data:image/png;base64,AQID", files.getJSONObject(1).getString("data"));
    }

    @Test
    public void streamPointingAtTheAppsOwnFilesIsNotRead() throws Exception {
        // A file URI into the app's own files folder must not be read, so no file is listed.
        File secret = new File(RuntimeEnvironment.getApplication().getFilesDir(), "secret.txt");
        Files.write(secret.toPath(), "parola".getBytes());
        MainActivity activity = launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(secret))).get();
        awaitShareEvent(activity);
        assertEquals(0, pendingFiles(activity).length());
    }

    @Test
    public void laterShareArrivesThroughOnNewIntentAndClearDropsIt() throws Exception {
        // A plain ACTION_MAIN start has nothing pending; the share comes afterwards through
        // onNewIntent on the running activity.
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "mai târziu"));
        assertTrue(awaitShareEvent(activity).contains("mai târziu"));
        // Clearing drops the pending share without reading it.
        call(activity, "clearPendingSharedFiles");
        assertEquals("", call(activity, "getPendingSharedFiles"));
    }

    @Test
    public void chunkReaderRefusesBadInputAndServesUuidFilesLeftInStaging() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // A file named by a fresh UUID and written straight into staging is still served, with no
        // share having issued that token.
        File staging = new File(activity.getCacheDir(), "shared_staging");
        staging.mkdirs();
        String token = UUID.randomUUID().toString();
        Files.write(new File(staging, token).toPath(), "abcdef".getBytes());

        // Offset 2 with room for 100 bytes returns the rest of the six-byte file, the four bytes
        // from index 2, in Base64.
        assertEquals("Y2RlZg==", call(activity, "readSharedFileChunk", token, 2, 100));
        // Each of these gives an empty string: an offset at the end of the file, a negative
        // offset, a zero length, a token with a path step, and a UUID with no file behind it.
        assertEquals("", call(activity, "readSharedFileChunk", token, 6, 1));
        assertEquals("", call(activity, "readSharedFileChunk", token, -1, 1));
        assertEquals("", call(activity, "readSharedFileChunk", token, 0, 0));
        // Replacing the first three characters with ../ keeps a UUID's length but adds a step out
        // of the staging folder.
        assertEquals("", call(activity, "readSharedFileChunk", "../" + token.substring(3), 0, 1));
        assertEquals("", call(activity, "readSharedFileChunk", UUID.randomUUID().toString(), 0, 1));

        call(activity, "releaseSharedFile", token);
        assertFalse(new File(staging, token).exists());
    }
}
