package com.telrorix.shield.downloads.entity;

/**
 * Result of a download action that succeeded and has nothing to return.
 */
public class Ok {
}
