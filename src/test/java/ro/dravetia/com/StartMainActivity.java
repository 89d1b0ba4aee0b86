package ro.dravetia.com;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: MainActivity under Robolectric, with a launcher intent, or with a share of the
 * text, subject and local files that the system properties share.text, share.subject and
 * share.files (comma-separated paths) give; offline=true starts it with no network. It prints
 * what reached the page. Run as the README shows; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {
    @Test
    public void start() throws Exception {
        String text = System.getProperty("share.text");
        String subject = System.getProperty("share.subject");
        String files = System.getProperty("share.files", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : files.split(",")) {
            if (!path.isEmpty()) uris.add(SharingAppProvider.uriOf(new File(path).getAbsoluteFile()));
        }
        if (text != null || subject != null || !uris.isEmpty()) {
            intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND).setType("*/*");
            if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
            if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            if (uris.size() > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        MainActivity activity = RobolectricDevice.start(intent, !Boolean.getBoolean("offline")).get();
        ShadowWebView webView = RobolectricDevice.webView(activity);

        System.out.println("URL loaded: " + webView.getLastLoadedUrl());
        if (webView.getLastLoadDataWithBaseURL() != null) {
            System.out.println("HTML loaded after it: " + webView.getLastLoadDataWithBaseURL().data);
        }
        System.out.println("JavaScript interface: "
                + (webView.getJavascriptInterface("AudioToggle") != null ? "AudioToggle" : "none"));
        System.out.printf("Status bar colour: #%06x%n", activity.getWindow().getStatusBarColor() & 0xffffff);
        if (intent.getType() != null) {
            System.out.println("Share event: " + RobolectricDevice.awaitShareEvent(activity));
        }
    }
}
