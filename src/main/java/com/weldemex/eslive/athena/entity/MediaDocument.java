/*
 * Holds one cloud resource returned by the media endpoint, with its id, position, URL and play
 * token, as a Serializable bean.
 */
package com.weldemex.eslive.athena.entity;

import java.io.Serializable;

public class MediaDocument implements Serializable {

    private String mediaId;

    private String position;

    private String url;

    private String playToken;

    public String getPlayToken() {
        return playToken;
    }

    public void setPlayToken(String playToken) {
        this.playToken = playToken;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns an empty string in place of null, so callers can compare or concatenate the id
     * without a null check. The other getters can still return null.
     */
    public String getMediaId() {
        return mediaId == null ? "" : mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
