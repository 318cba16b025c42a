/*
 * Part of the host stand-in (Robolectric shadow of WebView): keeps every script that Capacitor
 * evaluates in the page, in order, where Robolectric keeps only the last one. Those scripts are
 * the answers and events (window.Capacitor.fromNative(...)) that the page would receive.
 */
package hote;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class OmbreWebView extends ShadowWebView {

    static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> rappel) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, rappel);
    }
}
