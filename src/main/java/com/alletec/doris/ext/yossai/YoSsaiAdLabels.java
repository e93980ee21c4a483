/*
 * Holds the five texts shown on the ad overlay; each getter returns the stored text, or an English
 * default when that text is null.
 */
package com.alletec.doris.ext.yossai;

public class YoSsaiAdLabels {

    private String learnMoreLabel;
    private String adsCountDownAdLabel;
    private String adsCountDownOfLabel;
    private String skipCountDownLabel;
    private String skipLabel;

    /**
     * Leaves every field null, so each getter returns its default.
     */
    public YoSsaiAdLabels() {
        // Do nothing, default labels will be used
    }

    /**
     * Any argument may be null to keep that label's default.
     */
    public YoSsaiAdLabels(final String learnMoreLabel, final String adsCountDownAdLabel, final String adsCountDownOfLabel,
                          final String skipCountDownLabel, final String skipLabel) {
        this.learnMoreLabel = learnMoreLabel;
        this.adsCountDownAdLabel = adsCountDownAdLabel;
        this.adsCountDownOfLabel = adsCountDownOfLabel;
        this.skipCountDownLabel = skipCountDownLabel;
        this.skipLabel = skipLabel;
    }

    public String getLearnMoreLabel() {
        return learnMoreLabel == null ? "More Info" : learnMoreLabel;
    }

    public String getAdsCountDownAdLabel() {
        return adsCountDownAdLabel == null ? "Ad" : adsCountDownAdLabel;
    }

    public String getAdsCountDownOfLabel() {
        return adsCountDownOfLabel == null ? "of" : adsCountDownOfLabel;
    }

    public String getSkipCountDownLabel() {
        return skipCountDownLabel == null ? "Skip in" : skipCountDownLabel;
    }

    public String getSkipLabel() {
        return skipLabel == null ? "Skip Ad" : skipLabel;
    }
}
