package com.alletec.doris.custom.ui.entity.program;

/**
 * The programme now on a live channel: its title, start and end dates and the channel's logo.
 */
public class ProgramInfo {

    /**
     * Stands for no programme: title and logo are null and both dates are 0, so readers must allow
     * null strings.
     */
    public static final ProgramInfo EMPTY = new ProgramInfo(null, 0, 0, null);

    private final String title;
    /**
     * Both dates are copied unchanged into the metadata view model.
     */
    private final long startDate;
    private final long endDate;
    private final String channelLogoUrl;

    public ProgramInfo(String title, long startDate, long endDate, String channelLogoUrl) {
        this.title = title;
        this.startDate = startDate;
        this.endDate = endDate;
        this.channelLogoUrl = channelLogoUrl;
    }

    public String getTitle() {
        return title;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public String getChannelLogoUrl() {
        return channelLogoUrl;
    }
}
