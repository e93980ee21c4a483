/*
 * Kind of stream; both live kinds, with or without DVR, count as live.
 */
package com.alletec.doris.entity;

public enum VideoType {
    UNKNOWN, VOD, LIVE, LIVE_WITH_DVR;

    public boolean isLive() {
        return this == LIVE || this == LIVE_WITH_DVR;
    }
}
