/*
 * Helpers shared by the test classes and StartMainActivity. start prepares the device and launches
 * MainActivity. connectivity and webView expose Robolectric shadows, call invokes the page bridge
 * by reflection, and awaitShareEvent polls for the script a share produces. start must run before
 * the others, since it registers the WebView package and the sharing.app provider that share URIs
 * resolve against.
 */
package ro.dravetia.com;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity under Robolectric as the device would, for the tests and the start alike. */
final class RobolectricDevice {
    private RobolectricDevice() {}

    /**
     * setup runs the whole create, start and resume cycle, so the WebView package, the provider
     * and the network state are set before it. With online true, Robolectric's default network is
     * left in place.
     */
    static ActivityController<MainActivity> start(Intent intent, boolean online) {
        // Capacitor checks the installed WebView's version before it loads the page.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        SharingAppProvider.install();
        if (!online) {
            // A null active network makes the device report no connection.
            connectivity().setActiveNetworkInfo(null);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static org.robolectric.shadows.ShadowConnectivityManager connectivity() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    static ShadowWebView webView(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView());
    }

    /** Calls a method of window.AudioToggle, as the page does. */
    static Object call(MainActivity activity, String name, Object... args) throws Exception {
        Object audioToggle = webView(activity).getJavascriptInterface("AudioToggle");
        // Picks the first public method with that name and argument count. invoke unboxes the
        // arguments, so Boolean true reaches a boolean parameter.
        for (Method method : audioToggle.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(audioToggle, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits for a share event to reach the WebView, and returns its script. */
    static String awaitShareEvent(MainActivity activity) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. Each round runs queued main-looper tasks
        // so that posted evaluateJavascript calls happen, then looks for the share event name.
        // Returns null on timeout.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = webView(activity).getLastEvaluatedJavascript();
            if (js != null && js.contains("dravetia-share-target")) {
                return js;
            }
            Thread.sleep(10);
        }
        return null;
    }
}
