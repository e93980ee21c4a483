/* Stand-in for androidx.webkit's WebViewFeature (androidx.webkit is not served), which the IMA SDK calls. */
package androidx.webkit;

/**
 * Features of the device's WebView provider. There is none here, so no feature is supported.
 */
public final class WebViewFeature {

    private WebViewFeature() {
    }

    public static boolean isFeatureSupported(String feature) {
        // Always false. androidx.webkit asks the installed WebView.
        return false;
    }
}
