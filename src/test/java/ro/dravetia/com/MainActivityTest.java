/*
 * Drives MainActivity through Robolectric and checks only what shows from outside: the URL or
 * offline HTML its WebView loads, the status bar colour and icon flag, audio routing, started
 * intents, toasts and MediaStore writes. Each test launches a fresh activity with
 * RobolectricDevice.start, online or offline. It then reaches the page bridge with
 * RobolectricDevice.call, which invokes methods by reflection on the object registered as
 * AudioToggle, as page script would. Connectivity is set before launch, because the start chooses
 * between the page and the offline HTML. The retry test changes it afterwards to show that the
 * check runs again on each retry.
 */
package ro.dravetia.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.dravetia.com.RobolectricDevice.call;
import static ro.dravetia.com.RobolectricDevice.webView;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL every online launch is expected to load.
     */
    private static final String PAGE = "https://nordis.example";

    /**
     * Uses the ACTION_MAIN plus CATEGORY_LAUNCHER intent the home screen sends. With online false,
     * the active network is cleared before setup, so the activity already sees no connection while
     * it is created.
     */
    private static ActivityController<MainActivity> launch(boolean online) {
        return RobolectricDevice.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), online);
    }

    /**
     * True when SYSTEM_UI_FLAG_LIGHT_STATUS_BAR is clear, because that flag asks for dark icons.
     * For example, a decor visibility of 0 gives true, and one holding only that flag gives false.
     */
    private static boolean lightStatusBarIcons(MainActivity activity) {
        return (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == 0;
    }

    @Test
    public void startLoadsThePageWithAudioToggleAndALightStatusBar() {
        // Online start: the page URL loads directly with no offline HTML after it, the bridge is
        // registered, and the bar starts white with dark icons.
        MainActivity activity = launch(true).get();
        assertEquals(PAGE, webView(activity).getLastLoadedUrl());
        assertNull(webView(activity).getLastLoadDataWithBaseURL());
        assertNotNull(webView(activity).getJavascriptInterface("AudioToggle"));
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertFalse(lightStatusBarIcons(activity));
    }

    @Test
    public void offlineStartShowsTheOfflinePage() {
        // Offline, the page is not loaded. The HTML given to loadDataWithBaseURL must hold its
        // message and a button wired to the bridge's retryConnection.
        String html = webView(launch(false).get()).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Conexiune indisponibilă"));
        assertTrue(html.contains("window.AudioToggle.retryConnection()"));
    }

    @Test
    public void retryLoadsThePageOnlyOnceOnline() throws Exception {
        MainActivity activity = launch(false).get();
        ShadowWebView webView = webView(activity);
        activity.getBridge().getWebView().loadUrl("about:blank"); // stands for the offline page
        // Still offline, so a retry must leave the current page as it is and only report the
        // failure in a toast.
        call(activity, "retryConnection");
        assertEquals("about:blank", webView.getLastLoadedUrl());
        assertEquals("Conexiunea la internet este în continuare indisponibilă. 🔒", ShadowToast.getTextOfLatestToast());

        // Marking a connected Wi-Fi network as active is enough for the next retry to load the
        // page.
        RobolectricDevice.connectivity().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        call(activity, "retryConnection");
        assertEquals(PAGE, webView.getLastLoadedUrl());
    }

    @Test
    public void statusBarThemeFollowsThePageAndReturnsOnResumeAndFocus() throws Exception {
        ActivityController<MainActivity> controller = launch(true);
        MainActivity activity = controller.get();
        // Passing true selects the #111b21 bar with light icons, the opposite of the white
        // default.
        call(activity, "setStatusBarTheme", true);
        assertEquals(Color.parseColor("#111b21"), activity.getWindow().getStatusBarColor());
        assertTrue(lightStatusBarIcons(activity));

        // The colour is overwritten by hand to prove that pause then resume, and a focus gain,
        // each reapply the chosen theme instead of keeping whatever the window holds.
        activity.getWindow().setStatusBarColor(Color.RED);
        controller.pause().resume();
        assertEquals(Color.parseColor("#111b21"), activity.getWindow().getStatusBarColor());
        activity.getWindow().setStatusBarColor(Color.RED);
        activity.onWindowFocusChanged(true);
        assertEquals(Color.parseColor("#111b21"), activity.getWindow().getStatusBarColor());

        // Passing false returns to the launch state: a white bar with dark icons.
        call(activity, "setStatusBarTheme", false);
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertFalse(lightStatusBarIcons(activity));
    }

    @Test
    public void speakerRoutesToSpeakerEarpieceOrHeadsetAndResetUndoesIt() throws Exception {
        MainActivity activity = launch(true).get();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        ShadowAudioManager shadowAudio = shadowOf(audio);
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();

        // With only a speaker and an earpiece available, true enters MODE_IN_COMMUNICATION and
        // selects the speaker device. False selects the earpiece and leaves speakerphone off.
        shadowAudio.setAvailableCommunicationDevices(Arrays.asList(speaker, earpiece));
        call(activity, "toggleSpeaker", true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertSame(speaker, audio.getCommunicationDevice());
        call(activity, "toggleSpeaker", false);
        assertSame(earpiece, audio.getCommunicationDevice());
        assertFalse(audio.isSpeakerphoneOn());

        // Once a wired headset is also available, turning the speaker off clears the chosen
        // communication device instead of picking the earpiece.
        shadowAudio.setAvailableCommunicationDevices(Arrays.asList(speaker, earpiece, headset));
        call(activity, "toggleSpeaker", true);
        call(activity, "toggleSpeaker", false);
        assertNull(audio.getCommunicationDevice());

        // With no speaker device in the list, true falls back to the speakerphone flag.
        shadowAudio.setAvailableCommunicationDevices(Arrays.asList(earpiece));
        call(activity, "toggleSpeaker", true);
        assertTrue(audio.isSpeakerphoneOn());

        // Reset must undo all three things the calls above changed: the device, the speakerphone
        // flag and the mode.
        call(activity, "resetAudioMode");
        assertNull(audio.getCommunicationDevice());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void openExternalStartsAViewIntentInANewTask() throws Exception {
        MainActivity activity = launch(true).get();
        // The bridge must start a VIEW intent with FLAG_ACTIVITY_NEW_TASK. Robolectric records
        // started activities rather than resolving them, so the intent is read back from the
        // shadow.
        call(activity, "openExternal", "https://example.org/ajutor");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/ajutor"), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void saveBase64ImageWritesAPublishedPngOrShowsTheError() throws Exception {
        MainActivity activity = launch(true).get();
        // The shadow resolver records each insert and update, and serves output streams only for
        // URIs registered in advance.
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The resolver numbers its inserts from 1.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

        // The argument is a data URL, as the page sends it. The call must insert a pending row
        // under Pictures, write the decoded bytes, then update IS_PENDING to publish the image.
        call(activity, "saveBase64Image", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), "card.png");
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        ContentValues values = insert.getContentValues();
        assertEquals("card.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // IS_PENDING is 1 on insert and 0 in the first update, so the row stays hidden while it is
        // written and is published afterwards.
        assertEquals(Integer.valueOf(1), values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(Integer.valueOf(0), resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(png, written.toByteArray());
        assertEquals("Card salvat în Galerie/Pictures! 📸", ShadowToast.getTextOfLatestToast());

        // A malformed Base64 body must end in a toast with the error prefix rather than an
        // exception reaching the caller.
        call(activity, "saveBase64Image", "data:image/png;base64,=nu=", "bad.png");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Eroare la salvarea cardului: "));
    }
}
