package com.weldemex.eslive.athena.entity;

import java.io.Serializable;

/**
 * One line of the chat list. isReceived (true for messages from others) and time are taken and
 * not kept: nothing reads them.
 */
public class ChatMessageEntity implements Serializable {

    private String role;

    private String name;

    private String content;

    public ChatMessageEntity(boolean isReceived, String role, String name, String content, long time) {
        this.role = role;
        this.name = name;
        this.content = content;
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
}
