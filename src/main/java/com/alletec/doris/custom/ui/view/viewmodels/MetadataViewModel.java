/*
 * Holds the descriptive data shown for a video (title, description, start and end times as longs,
 * thumbnail and channel logo URLs, a watermark and annotations) and is created through the nested
 * fluent Builder. The constructor is private, so in the shown code Builder.build is the only place
 * a view model is made. Each setter stores one value and returns the builder for chaining.
 * Anything left unset reaches the view model as null, or as zero for the two times.
 */
package com.alletec.doris.custom.ui.view.viewmodels;

import com.alletec.doris.custom.ui.entity.annotation.Annotation;
import com.alletec.doris.custom.ui.entity.watermark.Watermark;

import java.util.List;

public class MetadataViewModel {


    /**
     * title, startDate, endDate and channelLogoUrl are not final, so callers can change them after
     * build. The other four fields are fixed once constructed.
     */
    public String title;
    public final String description;
    public long startDate;
    public long endDate;
    public final String thumbnailUrl;
    public String channelLogoUrl;
    public final Watermark watermark;
    public final List<Annotation> annotations;

    /**
     * The parameter order (description after endDate, logo before watermark) differs from the
     * field order. build passes arguments in exactly this order, so keep the two in step when
     * adding or moving a field.
     */
    private MetadataViewModel(String title, long startDate, long endDate, String description,
                              String thumbnailUrl, String channelLogoUrl, Watermark watermark, List<Annotation> annotations) {
        this.title = title;
        this.description = description;
        this.startDate = startDate;
        this.endDate = endDate;
        this.thumbnailUrl = thumbnailUrl;
        this.channelLogoUrl = channelLogoUrl;
        this.watermark = watermark;
        this.annotations = annotations;
    }

    public static class Builder {

        private String title;
        private long startDate;
        private long endDate;
        private String description;
        private String thumbnailUrl;
        private Watermark watermark;
        private String channelLogoUrl;
        private List<Annotation> annotations;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setStartDate(long startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder setEndDate(long endDate) {
            this.endDate = endDate;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
            return this;
        }

        public Builder setWatermark(Watermark watermark) {
            this.watermark = watermark;
            return this;
        }

        public Builder setChannelLogo(String channelLogoUrl) {
            this.channelLogoUrl = channelLogoUrl;
            return this;
        }

        public Builder setAnnotations(List<Annotation> annotations) {
            this.annotations = annotations;
            return this;
        }

        /**
         * Each call makes a new view model from the builder's current values, so one builder can
         * produce several. The annotations list reference is passed as is, so the builder and
         * every built model share that list.
         */
        public MetadataViewModel build() {
            return new MetadataViewModel(
                    title, startDate, endDate, description,
                    thumbnailUrl, channelLogoUrl,
                    watermark, annotations
            );
        }

    }

}
