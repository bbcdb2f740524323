package com.weldemex.eslive.athena.entity;

import java.io.Serializable;

/**
 * A courseware of the room; opened is 1 for the one the teacher has open.
 */
public class Courseware implements Serializable {

    private String mediaId;

    private int opened;

    public String getMediaId() {
        return mediaId;
    }

    public int getOpened() {
        return opened;
    }
}
