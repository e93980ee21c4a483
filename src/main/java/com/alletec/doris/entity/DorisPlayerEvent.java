package com.alletec.doris.entity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.endeavor.TimelineAdjuster;
import androidx.media3.common.text.Cue;

import java.util.List;

/**
 * A mutable player event; event and details are non-null by default, and the optional details
 * depend on which event is sent.
 */
public class DorisPlayerEvent {

    public enum Event {

        /**
         * Triggered whenever the playback state changes
         */
        STATE_CHANGED,

        /**
         * Triggered whenever the player switches to a different video source with a different
         * aspect ratio
         */
        VIDEO_TYPE_CHANGED,

        /**
         * Triggered whenever the playback position changes
         */
        POSITION_CHANGED,

        /**
         * Triggered whenever the aspect ratio of the current source changes
         */
        ASPECT_RATIO_CHANGED,

        /**
         * Triggered when a video track information changes (changing video track or reinstantiation)
         */
        TRACK_INFO_CHANGED,

        /**
         * Triggered when new subtitles should be shown
         */
        CUE_CHANGED,

        /**
         * Periodically triggered whenever timeline changes
         */
        TIMELINE_ADJUSTER_CHANGED,

        /**
         * Triggered when SCTE-35 manifest signal is available
         * Only relevant to YoSSAI Sources
         */
        MANIFEST_SCTE35_SIGNAL_CHANGED,

        /**
         * Triggered when the first frame of a source is displayed
         */
        RENDERED_FIRST_FRAME,

        /**
         * Triggered when an error occurs
         */
        ERROR,

        UNKNOWN
    }

    public enum State {

        BUFFERING,

        FAILED,

        INITIALIZATION,

        PREPARED,

        LOADING,

        PAUSED,

        STARTED_PLAYING,

        PLAYING,

        ENDED,

        UNKNOWN
    }

    @NonNull
    public Event event = Event.UNKNOWN;

    @NonNull
    public Details details = new Details();

    public static DorisPlayerEvent of(Event event) {
        DorisPlayerEvent e = new DorisPlayerEvent();
        e.event = event;
        return e;
    }

    /**
     * Shortcut for state events; the state is only meaningful when the event is STATE_CHANGED.
     */
    public static DorisPlayerEvent ofState(State state) {
        DorisPlayerEvent e = new DorisPlayerEvent();
        e.event = Event.STATE_CHANGED;
        e.details.state = state;
        return e;
    }

    @Override
    public String toString() {
        return "DorisPlayerEvent{" +
                "type=" + event +
                ", details=" + details +
                '}';
    }

    public static class Details {
        @NonNull
        public State state = State.UNKNOWN;

        /**
         * -1 means the position, buffered position or duration was not supplied.
         */
        public long currentPosition = -1;

        public long bufferedPosition = -1;

        public long duration = -1;

        public float aspectRatio;

        @Nullable
        public List<Track> tracks;

        @Nullable
        public List<Cue> cues;

        @Nullable
        public Exception error;

        @Nullable
        public TimelineAdjuster timelineAdjuster;

        @Nullable
        public Scte35Signal scte35Signal;

        public static Details from(State state) {
            final Details details = new Details();
            details.state = state;
            return details;
        }

        @Override
        public String toString() {
            // A SCTE-35 signal replaces the state and position fields in the text, so a signal
            // event's log never shows playback position.
            return "Details{" +
                    (scte35Signal != null ? "scte35=" + scte35Signal : "state=" + state +
                    ", currentPosition=" + currentPosition +
                    ", bufferedPosition=" + bufferedPosition +
                    ", duration=" + duration) +
                    '}';
        }
    }

}
