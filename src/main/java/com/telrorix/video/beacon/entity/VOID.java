package com.telrorix.video.beacon.entity;

/**
 * The value of a storage write that has nothing to return.
 */
public class VOID {
}
