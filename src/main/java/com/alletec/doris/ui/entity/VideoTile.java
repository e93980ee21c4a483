package com.alletec.doris.ui.entity;

/**
 * A video offered in the TV control view's playlist.
 */
public class VideoTile {
}
