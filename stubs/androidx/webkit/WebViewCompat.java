/* Stand-in for androidx.webkit's WebViewCompat (androidx.webkit is not served), which the IMA SDK calls. */
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.Set;

/**
 * Web message listeners need a WebView provider feature that no WebView has here.
 */
public final class WebViewCompat {

    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                           JavaScriptReplyProxy replyProxy);
    }

    private WebViewCompat() {
    }

    public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
                                             WebMessageListener listener) {
        // Always throws. androidx.webkit throws only where WEB_MESSAGE_LISTENER is unsupported.
        throw new UnsupportedOperationException("WEB_MESSAGE_LISTENER is not supported");
    }

    public static void removeWebMessageListener(WebView webView, String jsObjectName) {
        throw new UnsupportedOperationException("WEB_MESSAGE_LISTENER is not supported");
    }
}
