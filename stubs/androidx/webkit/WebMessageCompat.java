/* Stand-in for androidx.webkit's WebMessageCompat (androidx.webkit is not served), which the IMA SDK calls. */
package androidx.webkit;

/**
 * A message posted from a web page.
 */
public class WebMessageCompat {

    private final String data;

    public WebMessageCompat(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
