/*
 * Holds one set of streaming endpoints as a Serializable bean: HLS, play and push URLs with their
 * stream names, plus provider, time and purpose strings. The values are only stored and read back
 * through plain getters and setters, and toString turns them into readable text.
 */
package com.weldemex.eslive.athena.entity;

import java.io.Serializable;

public class AthenaMessage implements Serializable{

    private String hlsUrl;

    private String playStream;

    private String playUrl;

    private String provider;

    private String pushStream;

    private String pushUrl;

    private String time;

    private String useFor;

    public String getHlsUrl() {
        return hlsUrl;
    }

    public void setHlsUrl(String hlsUrl) {
        this.hlsUrl = hlsUrl;
    }

    public String getPlayStream() {
        return playStream;
    }

    public void setPlayStream(String playStream) {
        this.playStream = playStream;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getPushStream() {
        return pushStream;
    }

    public void setPushStream(String pushStream) {
        this.pushStream = pushStream;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUseFor() {
        return useFor;
    }

    public void setUseFor(String useFor) {
        this.useFor = useFor;
    }

    @Override
    public String toString() {
        // Formats one field per line, and every line ends with a newline. Each line after the
        // first starts with a pipe. Null fields print as the text null, so a fresh instance gives
        // hlsurl:null, then |playStream:null, and so on through |useFor:null.
        return String.format("hlsurl:%s\n" +
                "|playStream:%s\n" +
                "|playUrl:%s\n" +
                "|provider:%s\n" +
                "|pushStream:%s\n" +
                "|pushUrl:%s\n" +
                "|time:%s\n" +
                "|useFor:%s\n",
                hlsUrl, playStream, playUrl, provider, pushStream, pushUrl, time, useFor);
    }
}
