package com.telrorix.shield.downloads.entity;

import com.telrorix.shield.downloads.VideoQuality;
import com.telrorix.shield.drm.entity.ActionToken;

import java.util.Map;

/**
 * What to download and keep for one programme: the stream and DRM grant the server tells, what the
 * app passed with it, and the offline licence (Base64 key set id) with its expiry (ms, 0 = none).
 */
public class AssetSpec {
    public String id;
    public String url;
    public String mimeType;
    public ActionToken drm;
    public VideoQuality quality;
    public String locale;
    public String title;
    public String image;
    public String type;
    public Map<String, String> extras;
    public String extraData;
    public String licence;
    /**
     * Check for 0 before comparing with the current time in ms, or a licence with no expiry looks
     * already expired.
     */
    public long expiryDate;
}
