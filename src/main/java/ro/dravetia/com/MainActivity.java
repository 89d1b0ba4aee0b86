/*
 * Hosts the Capacitor web app and gives its page native helpers through a JavaScript object named
 * AudioToggle: status bar theme, call audio routing, gallery saving, external links, an offline
 * retry page and content shared from other apps. A share intent that reaches onNewIntent is parsed
 * on a worker thread. Each stream becomes either an inline base64 data URL or a copy in a cache
 * staging folder named by a random token. The resulting JSON is stored for a single pull and also
 * pushed to the page as a DOM event. The page then reads staged copies in base64 chunks and
 * releases them, and copies older than two hours are pruned.
 */
package ro.dravetia.com;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses the bridge field inherited from BridgeActivity to reach the WebView. The page-facing
 * methods exist only after onCreate has attached the JavaScript interface.
 */
public class MainActivity extends BridgeActivity {
    /**
     * Last theme the page asked for through setStatusBarTheme. It starts light and is reapplied on
     * resume and whenever the window regains focus.
     */
    private boolean isCurrentDark = false;
    /**
     * Holds the newest share payload as a JSON string until the page takes it. A later share
     * overwrites one that was never taken, and getPendingSharedFiles empties it atomically, so
     * each payload is handed out at most once.
     */
    private final AtomicReference<String> pendingShareJson = new AtomicReference<>();
    /**
     * Inline limit: 1536 × 1024 = 1,572,864 bytes (1.5 MiB). Streams of a known size up to this
     * limit become base64 data URLs inside the share JSON, and larger ones are staged to disk.
     */
    private static final long INLINE_SHARE_MAX_BYTES = 1536L * 1024L;
    /**
     * Hard cap on a staged copy: 100 × 1024 × 1024 = 104,857,600 bytes. A stream that reports a
     * larger size, or turns out to be larger while copying, is dropped from the share.
     */
    private static final long STAGED_SHARE_MAX_BYTES = 100L * 1024L * 1024L;
    /**
     * Age limit for staged files, 2 × 60 × 60 × 1000 = 7,200,000 ms. Pruning compares it against
     * each file's last-modified time.
     */
    private static final long STAGED_SHARE_TTL_MS = 2L * 60L * 60L * 1000L;
    /**
     * Maps a share token (a random UUID string) to its staged file. It is concurrent because the
     * share worker thread adds entries while the JavaScript bridge thread reads and removes them.
     */
    private final ConcurrentHashMap<String, File> stagedShareFiles = new ConcurrentHashMap<>();

    /**
     * Posts to the UI thread because callers include the JavaScript bridge thread as well as
     * lifecycle callbacks, and window changes must run on the UI thread.
     */
    public void applyStatusBarTheme(boolean isDark) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Window window = getWindow();
                    if (window == null) return;

                    // Set status bar background color based on theme
                    int baseColor = isDark ? Color.parseColor("#111b21") : Color.WHITE;
                    window.setStatusBarColor(baseColor);

                    // Apply light/dark status bar icons tracking using official AndroidX WindowInsets controller API.
                    // isDark=true  -> dark status bar background -> light icons (set Light = false)
                    // isDark=false -> white status bar background -> dark icons (set Light = true)
                    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
                    if (controller != null) {
                        controller.setAppearanceLightStatusBars(!isDark);
                    }

                    // Also set the legacy system UI visibility flag
                    View decorView = window.getDecorView();
                    // Reads the current flags and changes only the light-status-bar bit, so any
                    // other system UI flags already set on the decor view are kept.
                    int flags = decorView.getSystemUiVisibility();
                    if (isDark) {
                        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    } else {
                        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    }
                    decorView.setSystemUiVisibility(flags);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the last theme the page chose, so the bar matches the page when the activity
        // returns to the foreground. Before the page makes any choice, this is the light theme.
        applyStatusBarTheme(isCurrentDark);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus triggers a reapply; losing focus leaves the bar as it is.
        if (hasFocus) {
            applyStatusBarTheme(isCurrentDark);
        }
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that a later getIntent returns this share rather than the
        // launch intent.
        setIntent(intent);
        handleSendIntent(intent);
    }

    /**
     * Turns a send intent into one JSON payload shaped {text?, subject?, files: [...]}; any other
     * action is ignored. The work runs on a new thread because readFileUri may copy up to 100 MiB
     * for each stream.
     */
    private void handleSendIntent(final android.content.Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        final String type = intent.getType();

        if (android.content.Intent.ACTION_SEND.equals(action) || android.content.Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject resultJson = new JSONObject();
                        JSONArray filesArray = new JSONArray();

                        String sharedText = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
                        String sharedSubject = intent.getStringExtra(android.content.Intent.EXTRA_SUBJECT);
                        // Blank or whitespace-only text and subject are left out rather than sent
                        // as empty strings. When a value is kept, the untrimmed value is stored.
                        if (sharedText != null && !sharedText.trim().isEmpty()) {
                            resultJson.put("text", sharedText);
                        }
                        if (sharedSubject != null && !sharedSubject.trim().isEmpty()) {
                            resultJson.put("subject", sharedSubject);
                        }

                        if (android.content.Intent.ACTION_SEND.equals(action)) {
                            android.net.Uri streamUri;
                            // Android 13 (TIRAMISU) added the typed getParcelableExtra, and older
                            // versions use the untyped form.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                                streamUri = intent.getParcelableExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri.class);
                            } else {
                                streamUri = intent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
                            }
                            if (streamUri != null) {
                                // The intent's own MIME type serves as the fallback only for a
                                // single stream.
                                JSONObject fileObj = readFileUri(streamUri, type);
                                // A null result (refused, oversized or unreadable stream) just
                                // leaves that file out, so files can hold fewer entries than the
                                // intent had streams.
                                if (fileObj != null) {
                                    filesArray.put(fileObj);
                                }
                            }
                        } else if (android.content.Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                            java.util.ArrayList<android.net.Uri> streamUris;
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                                streamUris = intent.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri.class);
                            } else {
                                streamUris = intent.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM);
                            }
                            if (streamUris != null) {
                                for (android.net.Uri u : streamUris) {
                                    // Multiple streams get no fallback type, so a stream the
                                    // resolver cannot type is labelled application/octet-stream.
                                    JSONObject fileObj = readFileUri(u, null);
                                    if (fileObj != null) {
                                        filesArray.put(fileObj);
                                    }
                                }
                            }
                        }

                        // files is present even when it is empty, for example when only text was
                        // shared.
                        resultJson.put("files", filesArray);
                        String json = resultJson.toString();
                        // The payload is stored before the event is sent, so a page that misses
                        // the event can still pull it through getPendingSharedFiles. Both routes
                        // carry the same string.
                        pendingShareJson.set(json);
                        notifyWebviewShareReady(json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * First deletes files in the staging folder whose last-modified time is more than two hours
     * old. Then it drops map entries whose file is missing or just as old, deleting any such file
     * still on disk. Errors are swallowed so that pruning never stops a share from being staged.
     */
    private void pruneOldStagedFiles(File stagingDir) {
        try {
            long now = System.currentTimeMillis();
            if (stagingDir != null && stagingDir.exists()) {
                File[] files = stagingDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        // Skips subfolders and any entry that is not a regular file.
                        if (f == null || !f.isFile()) continue;
                        if (now - f.lastModified() > STAGED_SHARE_TTL_MS) {
                            f.delete();
                        }
                    }
                }
            }

            // Removing entries while iterating is allowed here because ConcurrentHashMap iterators
            // are weakly consistent and do not throw ConcurrentModificationException.
            for (Map.Entry<String, File> entry : stagedShareFiles.entrySet()) {
                File f = entry.getValue();
                if (f == null || !f.exists() || now - f.lastModified() > STAGED_SHARE_TTL_MS) {
                    stagedShareFiles.remove(entry.getKey());
                    if (f != null && f.exists()) {
                        f.delete();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    // Small files are returned inline as a data URL; larger ones are staged in the cache and referenced by token
    private JSONObject readFileUri(android.net.Uri uri, String fallbackMime) {
        // Returns null for a refused, oversized or unreadable stream. Otherwise it returns a JSON
        // object with type, name, size and either data (a data URL) or shareToken. Example: a
        // reported size of 800,000 bytes is read into memory and inlined; 3,000,000 bytes or an
        // unknown size goes straight to staging; 200,000,000 bytes is dropped before any read.
        try {
            // A shared stream is read only from outside this app: files in its own data folder and
            // its own providers are refused, so that a share cannot hand its private data to the page.
            if ("file".equals(uri.getScheme()) && new File(uri.getPath()).getCanonicalPath()
                    .startsWith(new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator)) {
                return null;
            }
            // A content authority that resolves to no provider passes this check, and the stream
            // is then opened as usual below.
            if ("content".equals(uri.getScheme()) && uri.getAuthority() != null) {
                android.content.pm.ProviderInfo provider = getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
                if (provider != null && getPackageName().equals(provider.packageName)) {
                    return null;
                }
            }
            JSONObject obj = new JSONObject();
            // The resolver's MIME type takes priority; the fallback applies only when the resolver
            // returns null or an empty string.
            String mimeType = getContentResolver().getType(uri);
            if (mimeType == null || mimeType.isEmpty()) {
                mimeType = fallbackMime != null ? fallbackMime : "application/octet-stream";
            }
            obj.put("type", mimeType);

            // These defaults stand when the provider gives no cursor, no matching column or a null
            // or empty name: the name shared_file and a size of -1, meaning unknown.
            String fileName = "shared_file";
            long fileSize = -1L;
            // The metadata lookup is best effort. A failing query is ignored and the defaults
            // remain.
            try (android.database.Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
                    if (nameIndex != -1) {
                        String queryName = cursor.getString(nameIndex);
                        if (queryName != null && !queryName.isEmpty()) {
                            fileName = queryName;
                        }
                    }
                    if (sizeIndex != -1) {
                        fileSize = cursor.getLong(sizeIndex);
                    }
                }
            } catch (Exception ignored) {
            }
            obj.put("name", fileName);
            // Only a positive reported size is recorded here. Each successful path below
            // overwrites it with the number of bytes actually read.
            if (fileSize > 0) {
                obj.put("size", fileSize);
            }
            // This early rejection happens only when the provider reports a size above the staging
            // cap. Unknown sizes are checked during the copy instead.
            if (fileSize > STAGED_SHARE_MAX_BYTES) {
                return null;
            }

            InputStream input;
            // Goes straight to disk when the size is unknown (-1), reported as 0, or above the
            // inline limit. Only a known size from 1 to 1,572,864 bytes tries the in-memory path.
            if (fileSize <= 0 || fileSize > INLINE_SHARE_MAX_BYTES) {
                File stagingDir = new File(getCacheDir(), "shared_staging");
                if (!stagingDir.exists()) {
                    stagingDir.mkdirs();
                }
                // Pruning runs before each new staged file, so old shares are removed as new ones
                // arrive.
                pruneOldStagedFiles(stagingDir);
                // The random UUID serves as both the file name and the token the page uses to read
                // and release the file. Its 36-character form is what readSharedFileChunk and
                // releaseSharedFile accept for lookups on disk.
                String shareToken = java.util.UUID.randomUUID().toString();
                File stagedFile = new File(stagingDir, shareToken);
                long writtenBytes = 0L;

                try (InputStream stagedInput = getContentResolver().openInputStream(uri)) {
                    if (stagedInput == null) return null;
                    try (FileOutputStream stagedOutput = new FileOutputStream(stagedFile)) {
                        byte[] buffer = new byte[32768];
                        int count;
                        // The running total is checked before each write, so the staged file never
                        // holds more than the cap. Crossing it deletes the partial file and drops
                        // the share; with 104,857,600 bytes already written, any further read
                        // returns null.
                        while ((count = stagedInput.read(buffer)) != -1) {
                            writtenBytes += count;
                            if (writtenBytes > STAGED_SHARE_MAX_BYTES) {
                                stagedFile.delete();
                                return null;
                            }
                            stagedOutput.write(buffer, 0, count);
                        }
                    }
                } catch (Exception e) {
                    if (stagedFile.exists()) {
                        stagedFile.delete();
                    }
                    throw e;
                }

                // The token is registered only after a complete copy. size is then the number of
                // bytes written, not the provider's report.
                stagedShareFiles.put(shareToken, stagedFile);
                obj.put("shareToken", shareToken);
                obj.put("size", writtenBytes);
                return obj;
            }

            // Inline path: the reported size is between 1 and 1,572,864, so the buffer is presized
            // to it and the cast to int cannot overflow.
            input = getContentResolver().openInputStream(uri);
            int capacity = (int) fileSize;
            try (java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream(capacity)) {
                if (input != null) {
                    byte[] buffer = new byte[16384];
                    int len;
                    boolean exceededInline = false;
                    // The reported size is not relied on. Before each append, the total is checked
                    // against the inline limit in case the stream delivers more than reported.
                    while ((len = input.read(buffer)) != -1) {
                        // Example: the provider reports 500,000 bytes but the stream yields
                        // 2,000,000. Once the buffered bytes plus the next read would pass
                        // 1,572,864, everything buffered so far and the current read move to a
                        // staged file, and the rest of the stream follows them.
                        if (baos.size() + len > INLINE_SHARE_MAX_BYTES) {
                            exceededInline = true;
                            File stagingDir = new File(getCacheDir(), "shared_staging");
                            if (!stagingDir.exists()) {
                                stagingDir.mkdirs();
                            }
                            pruneOldStagedFiles(stagingDir);
                            String shareToken = java.util.UUID.randomUUID().toString();
                            File stagedFile = new File(stagingDir, shareToken);
                            long writtenBytes = 0L;

                            try (FileOutputStream stagedOutput = new FileOutputStream(stagedFile)) {
                                // The buffered bytes are written first, then the pending read, so
                                // the staged file keeps the stream's original byte order.
                                byte[] existing = baos.toByteArray();
                                stagedOutput.write(existing);
                                writtenBytes += existing.length;

                                stagedOutput.write(buffer, 0, len);
                                writtenBytes += len;

                                byte[] streamBuffer = new byte[32768];
                                int streamCount;
                                // The cap check covers the running total including the
                                // carried-over bytes, but it runs only on reads after the switch.
                                // The carried part alone is at most 1,572,864 + 16,384 bytes, well
                                // under the cap.
                                while ((streamCount = input.read(streamBuffer)) != -1) {
                                    writtenBytes += streamCount;
                                    if (writtenBytes > STAGED_SHARE_MAX_BYTES) {
                                        stagedFile.delete();
                                        return null;
                                    }
                                    stagedOutput.write(streamBuffer, 0, streamCount);
                                }
                            }

                            stagedShareFiles.put(shareToken, stagedFile);
                            obj.put("shareToken", shareToken);
                            obj.put("size", writtenBytes);
                            // Leaves the loop after staging; exceededInline stops the data URL
                            // from being built.
                            break;
                        }
                        baos.write(buffer, 0, len);
                    }
                    // Reached when the whole stream fit in memory. size becomes the true byte
                    // count, which can differ from the reported size.
                    if (!exceededInline) {
                        byte[] bytes = baos.toByteArray();
                        // NO_WRAP keeps line breaks out of the data URL. Base64 grows data by 4/3,
                        // so a full 1,572,864-byte file becomes 2,097,152 characters.
                        String base64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
                        String dataUrl = "data:" + mimeType + ";base64," + base64;
                        obj.put("data", dataUrl);
                        obj.put("size", bytes.length);
                    }
                }
            } finally {
                // Closes the input on every exit from the block, including the early return when
                // staging exceeds the cap.
                if (input != null) {
                    input.close();
                }
            }
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the payload to the page as a DOM event on the UI thread. It does nothing while the
     * bridge or its WebView is unavailable, and the stored copy in pendingShareJson covers that
     * case.
     */
    private void notifyWebviewShareReady(final String json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (bridge != null && bridge.getWebView() != null) {
                        // The JSON is placed inside a single-quoted JavaScript string literal.
                        // Backslashes are doubled before single quotes are escaped; the reverse
                        // order would also double the backslash added in front of each quote.
                        String escaped = json.replace("\\", "\\\\").replace("'", "\\'");
                        // The page listens for the 'dravetia-share-target' event, with the parsed
                        // share object as event.detail.
                        String js = "try { window.dispatchEvent(new CustomEvent('dravetia-share-target', { detail: JSON.parse('" + escaped + "') })); } catch(e){ console.error(e); }";
                        // No result callback is used; a failure inside the script is only logged
                        // to the page console.
                        bridge.getWebView().evaluateJavascript(js, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with the light theme, matching the initial value of isCurrentDark.
        applyStatusBarTheme(false);

        // Register our JS interface for audio, status bar, image saving and shared file access
        try {
            // Each @JavascriptInterface method of this object is callable from the page as
            // window.AudioToggle.<name>. WebView runs these calls on a background thread, which is
            // why the methods that touch UI post through runOnUiThread.
            bridge.getWebView().addJavascriptInterface(new Object() {
                // Routes call audio to the loudspeaker when enable is true, and otherwise to a
                // headset or the earpiece. Every call first sets the in-communication mode, which
                // resetAudioMode later reverts to normal.
                @JavascriptInterface
                public void toggleSpeaker(boolean enable) {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        // Switch to IN_COMMUNICATION mode before routing
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // Modern API Android 12+ (SDK 31+)
                            if (enable) {
                                // Switch for Speaker
                                java.util.List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
                                AudioDeviceInfo speaker = null;
                                // Uses the first built-in speaker in the list. If there is none,
                                // the older speakerphone switch is the fallback.
                                for (AudioDeviceInfo device : devices) {
                                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                                        speaker = device;
                                        break;
                                    }
                                }
                                if (speaker != null) {
                                    audioManager.setCommunicationDevice(speaker);
                                } else {
                                    audioManager.setSpeakerphoneOn(true);
                                }
                            } else {
                                // Check for external headsets (USB, Bluetooth SCO, Wired Headset) that take priority
                                java.util.List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
                                boolean hasExternalHeadset = false;
                                AudioDeviceInfo builtinEarpiece = null;

                                // A single pass notes whether any USB, wired or Bluetooth SCO
                                // headset is present and remembers the built-in earpiece, if there
                                // is one.
                                for (AudioDeviceInfo device : devices) {
                                    int type = device.getType();
                                    if (type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                                        type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                                        type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                                        hasExternalHeadset = true;
                                    }
                                    if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                                        builtinEarpiece = device;
                                    }
                                }

                                if (hasExternalHeadset) {
                                    // If external headset is available, clear built-in comms device so Android automatically routes to it
                                    audioManager.clearCommunicationDevice();
                                } else if (builtinEarpiece != null) {
                                    // Default to built-in earpiece (receiver) if no headset
                                    audioManager.setCommunicationDevice(builtinEarpiece);
                                } else {
                                    // With neither a headset nor an earpiece, any chosen device is
                                    // cleared and the system picks the route.
                                    audioManager.clearCommunicationDevice();
                                }
                                // The speakerphone is switched off in every non-speaker branch,
                                // including after the earpiece is chosen.
                                audioManager.setSpeakerphoneOn(false);
                            }
                        } else {
                            // Legacy API (SDK < 31)
                            audioManager.setSpeakerphoneOn(enable);
                        }
                    }
                }

                // Records the choice so the lifecycle callbacks can reapply it, then applies it at
                // once.
                @JavascriptInterface
                public void setStatusBarTheme(boolean isDark) {
                    isCurrentDark = isDark;
                    applyStatusBarTheme(isDark);
                }

                // Undoes toggleSpeaker: clears any chosen communication device on Android 12+,
                // turns the speakerphone off and returns to normal mode.
                @JavascriptInterface
                public void resetAudioMode() {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            audioManager.clearCommunicationDevice();
                        }
                        audioManager.setSpeakerphoneOn(false);
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                    }
                }


                // Opens the URL in whatever app handles ACTION_VIEW for it, with NEW_TASK starting
                // that app in its own task. If no app can handle it, startActivity throws and the
                // exception is only logged.
                @JavascriptInterface
                public void openExternal(String url) {
                    try {
                        android.content.Intent browserIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
                        browserIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(browserIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Accepts either bare base64 or a data URL, dropping everything up to the first
                // comma; for example, data:image/png;base64,XYZ keeps XYZ. Success and failure are
                // both reported to the user by toast.
                @JavascriptInterface
                public void saveBase64Image(final String base64Str, final String filename) {
                    try {
                        String pureBase64 = base64Str;
                        if (pureBase64.contains(",")) {
                            pureBase64 = pureBase64.substring(pureBase64.indexOf(",") + 1);
                        }
                        // Base64.decode throws IllegalArgumentException on malformed input, which
                        // lands in the catch below and shows the error toast.
                        byte[] decodedBytes = android.util.Base64.decode(pureBase64, android.util.Base64.DEFAULT);
                        
                        android.content.ContentResolver resolver = getContentResolver();
                        android.content.ContentValues contentValues = new android.content.ContentValues();
                        contentValues.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, filename);
                        // The entry is labelled image/png whatever the decoded bytes contain, and
                        // filename is used unchanged as the display name.
                        contentValues.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png");
                        // On Android 10 and later the image goes to Pictures and is marked pending
                        // while the bytes are written.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            contentValues.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES);
                            contentValues.put(android.provider.MediaStore.Images.Media.IS_PENDING, 1);
                        }
                        
                        // If insert returns null, the call ends without a file and without any
                        // toast.
                        android.net.Uri imageUri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        if (imageUri != null) {
                            // A failed write closes the stream and removes the pending entry.
                            try (java.io.OutputStream outputStream = resolver.openOutputStream(imageUri)) {
                                if (outputStream != null) {
                                    outputStream.write(decodedBytes);
                                }
                            } catch (Exception writeError) {
                                resolver.delete(imageUri, null, null);
                                throw writeError;
                            }
                            // contentValues is cleared first so that the update changes only the
                            // pending flag, which publishes the finished image.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                contentValues.clear();
                                contentValues.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0);
                                resolver.update(imageUri, contentValues, null, null);
                            }
                            
                            // The success toast is posted to the UI thread because this method
                            // runs on the bridge thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    android.widget.Toast.makeText(MainActivity.this, "Card salvat în Galerie/Pictures! 📸", android.widget.Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The error toast includes the exception message and is also posted to the
                        // UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                android.widget.Toast.makeText(MainActivity.this, "Eroare la salvarea cardului: " + e.getMessage(), android.widget.Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                // Called by the offline page's retry button. With a connection it loads the app's
                // start URL into the WebView; without one it shows a short toast and stays on the
                // offline page.
                @JavascriptInterface
                public void retryConnection() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isNetworkAvailable()) {
                                bridge.getWebView().loadUrl("https://nordis.example");
                            } else {
                                android.widget.Toast.makeText(MainActivity.this, "Conexiunea la internet este în continuare indisponibilă. 🔒", android.widget.Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                // Returns the pending share JSON once and clears it. An empty string means nothing
                // is waiting.
                @JavascriptInterface
                public String getPendingSharedFiles() {
                    String json = pendingShareJson.getAndSet(null);
                    return json != null ? json : "";
                }

                // Discards a pending payload without reading it. Staged files it refers to stay on
                // disk until they are released or pruned.
                @JavascriptInterface
                public void clearPendingSharedFiles() {
                    pendingShareJson.set(null);
                }

                // Returns up to length bytes of a staged file, starting at offset, as base64
                // without line breaks. An empty string means bad arguments, an unknown token, an
                // offset at or past the end, or a read error. Example: for a 5,000,000-byte file
                // with offset 4,000,000 and length 3,000,000, the length is clamped to 2,097,152
                // and then to the 1,000,000 bytes left.
                @JavascriptInterface
                public String readSharedFileChunk(String token, int offset, int length) {
                    if (token == null || token.isEmpty() || offset < 0 || length <= 0) return "";
                    final int maxChunk = 2 * 1024 * 1024;
                    int clampedLength = Math.min(length, maxChunk);

                    File targetFile = stagedShareFiles.get(token);
                    // A token missing from the map, as in a new activity instance, is looked up on
                    // disk only if it has the 36-character shape of hex digits and hyphens. That
                    // pattern allows no slash or dot, so the name stays within the staging folder,
                    // and a file found there is registered again.
                    if (targetFile == null && token.matches("^[0-9a-fA-F-]{36}$")) {
                        File stagingDir = new File(getCacheDir(), "shared_staging");
                        File candidate = new File(stagingDir, token);
                        if (candidate.exists() && candidate.isFile()) {
                            targetFile = candidate;
                            stagedShareFiles.put(token, candidate);
                        }
                    }
                    if (targetFile == null || !targetFile.exists()) return "";

                    try (RandomAccessFile raf = new RandomAccessFile(targetFile, "r")) {
                        long fileLen = raf.length();
                        // offset is an int, so at most the first 2,147,483,647 bytes can be
                        // addressed; the 100 MiB staging cap keeps files far below that.
                        if (offset >= fileLen) return "";
                        raf.seek(offset);
                        int bytesToRead = (int) Math.min(clampedLength, fileLen - offset);
                        byte[] buffer = new byte[bytesToRead];
                        int totalRead = 0;
                        // RandomAccessFile.read can return fewer bytes than requested, so the loop
                        // continues until the chunk is full or the file ends.
                        while (totalRead < bytesToRead) {
                            int n = raf.read(buffer, totalRead, bytesToRead - totalRead);
                            if (n <= 0) break;
                            totalRead += n;
                        }
                        if (totalRead <= 0) return "";
                        // Encodes only the bytes actually read, which matters if the loop stopped
                        // early.
                        return android.util.Base64.encodeToString(buffer, 0, totalRead, android.util.Base64.NO_WRAP);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }

                // Deletes a staged file once the page no longer needs it. The map entry is removed
                // first; if it was absent or its file is already gone, a UUID-shaped token falls
                // back to the file of that name in the staging folder.
                @JavascriptInterface
                public void releaseSharedFile(String token) {
                    if (token == null || token.isEmpty()) return;
                    try {
                        File file = stagedShareFiles.remove(token);
                        if (file != null && file.exists()) {
                            file.delete();
                            return;
                        }
                        if (token.matches("^[0-9a-fA-F-]{36}$")) {
                            File stagingDir = new File(getCacheDir(), "shared_staging");
                            File fallback = new File(stagingDir, token);
                            if (fallback.exists() && fallback.isFile()) {
                                fallback.delete();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, "AudioToggle");
            // With no network at startup, the WebView shows the built-in offline page, loaded with
            // a null base URL. Its retry button calls the AudioToggle interface registered just
            // above.
            if (!isNetworkAvailable()) {
                bridge.getWebView().loadDataWithBaseURL(null, getOfflineHtml(), "text/html", "UTF-8", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when an active network exists and reports itself connected. It does not test
     * whether any particular server can be reached.
     */
    private boolean isNetworkAvailable() {
        android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            android.net.NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return false;
    }

    /**
     * A self-contained dark page with inline style and icon and no external resources. Its retry
     * button calls window.AudioToggle.retryConnection when that interface exists, and its
     * background matches the dark status bar color from applyStatusBarTheme.
     */
    private String getOfflineHtml() {
        return "<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
               "<style>" +
               "body { background-color: #111b21; color: #e9edef; font-family: sans-serif; display: flex; flex-direction: column; align-items: center; justify-content: center; height: 100vh; margin: 0; padding: 20px; box-sizing: border-box; text-align: center; }" +
               ".logo { margin-bottom: 24px; }" +
               "h1 { font-size: 24px; margin: 0 0 12px 0; color: #ffffff; font-weight: bold; }" +
               "p { font-size: 15px; color: #8696a0; margin: 0 0 28px 0; line-height: 1.5; }" +
               ".btn { background-color: #00a884; color: #111b21; border: none; padding: 14px 28px; border-radius: 24px; font-weight: bold; font-size: 16px; cursor: pointer; transition: background-color 0.2s; box-shadow: 0 4px 12px rgba(0, 168, 132, 0.2); width: 100%; max-width: 200px; }" +
               ".btn:active { background-color: #008f6f; }" +
               "</style></head><body>" +
               "<svg class='logo' viewBox='0 0 24 24' width='80' height='80' fill='none' stroke='#00a884' stroke-width='2' stroke-linecap='round' stroke-linejoin='round'>" +
               "<path d='M1 1l22 22M16.72 11.06A10.94 10.94 0 0119 12.5M5 12.5a10.94 10.94 0 015.83-2.84M8.5 16.5a5 5 0 017 0M21.3 5A19.86 19.86 0 0012 3M3 5c2.34-1.22 5-1.93 7.82-2.03'></path>" +
               "</svg>" +
               "<h1>Conexiune indisponibilă</h1>" +
               "<p>Aplicația Nordis are nevoie de o conexiune activă la internet. Te rugăm să verifici datele mobile sau conexiunea Wi-Fi.</p>" +
               "<button class='btn' onclick='AndroidRetry()'>Reîncearcă</button>" +
               "<script>function AndroidRetry() {" +
               "  if (window.AudioToggle) { window.AudioToggle.retryConnection(); }" +
               "}</script>" +
               "</body></html>";
    }
}
