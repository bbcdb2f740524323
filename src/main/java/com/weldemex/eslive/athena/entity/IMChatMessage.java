package com.weldemex.eslive.athena.entity;

import java.io.Serializable;

/**
 * One chat line of the live room: who said it (name and role) and what was said. isSelf (whether
 * this client sent it) is taken and not kept: nothing reads it.
 */
public class IMChatMessage implements Serializable {

    private String name;

    private String role;

    private String content;

    public IMChatMessage(boolean isSelf, String name, String role, String content) {
        this.name = name;
        this.role = role;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }

    public String getContent() {
        return content;
    }
}
