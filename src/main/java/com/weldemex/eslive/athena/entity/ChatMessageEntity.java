package com.weldemex.eslive.athena.entity;

import java.io.Serializable;

/**
 * One line of the chat list. isReceived is true for messages from others, false for this
 * client's own.
 */
public class ChatMessageEntity implements Serializable {

    private boolean isReceived;

    private String role;

    private String name;

    private String content;

    private long time;

    public ChatMessageEntity(boolean isReceived, String role, String name, String content, long time) {
        this.isReceived = isReceived;
        this.role = role;
        this.name = name;
        this.content = content;
        this.time = time;
    }

    public boolean isReceived() {
        return isReceived;
    }

    public String getRole() {
        return role;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }
}
