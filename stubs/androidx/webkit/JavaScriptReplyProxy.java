/* Stand-in for androidx.webkit's JavaScriptReplyProxy (androidx.webkit is not served), a type the IMA SDK names. */
package androidx.webkit;

/**
 * Replies to the web page that posted a message.
 */
public abstract class JavaScriptReplyProxy {
}
