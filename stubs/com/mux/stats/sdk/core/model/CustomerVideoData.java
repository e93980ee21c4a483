/* Stand-in for the analytics SDK's CustomerVideoData (not served); the analytics server is absent, so it only keeps what it is given. */
package com.mux.stats.sdk.core.model;

/** The customer's details of the video being watched. */
public class CustomerVideoData {
    private String videoTitle;
    private String videoId;
    private String videoSeries;
    private Long videoDuration;
    private Boolean videoIsLive;
    private String videoStreamType;
    private String videoCdn;
    private String videoSourceUrl;
    private String videoVariantName;

    public void setVideoTitle(String videoTitle) { this.videoTitle = videoTitle; }
    public void setVideoId(String videoId) { this.videoId = videoId; }
    public void setVideoSeries(String videoSeries) { this.videoSeries = videoSeries; }
    public void setVideoDuration(Long videoDuration) { this.videoDuration = videoDuration; }
    public void setVideoIsLive(Boolean videoIsLive) { this.videoIsLive = videoIsLive; }
    public void setVideoStreamType(String videoStreamType) { this.videoStreamType = videoStreamType; }
    public void setVideoCdn(String videoCdn) { this.videoCdn = videoCdn; }
    public void setVideoSourceUrl(String videoSourceUrl) { this.videoSourceUrl = videoSourceUrl; }
    public void setVideoVariantName(String videoVariantName) { this.videoVariantName = videoVariantName; }
}
