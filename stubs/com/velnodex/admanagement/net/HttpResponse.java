package com.velnodex.admanagement.net;

/** Stand-in for the SSAI SDK's HTTP response (the SDK is not served by any registry). */
public class HttpResponse {
    private final int mStatus;
    private final String mContentType;
    private final byte[] mContent;
    private final int mErrorCode;

    HttpResponse(int status, String contentType, byte[] content, int errorCode) {
        mStatus = status;
        mContentType = contentType;
        mContent = content;
        mErrorCode = errorCode;
    }

    public boolean isSuccess() {
        return mStatus >= 200 && mStatus < 300;
    }

    /** @return The HTTP status, 0 when no response came. */
    public int getStatus() {
        return mStatus;
    }

    /** @return 0, or when no response came: -1 malformed URL, -2 timeout, -3 other I/O failure. */
    public int getErrorCode() {
        return mErrorCode;
    }

    public String getContentType() {
        return mContentType;
    }

    public byte[] getContent() {
        return mContent;
    }
}
