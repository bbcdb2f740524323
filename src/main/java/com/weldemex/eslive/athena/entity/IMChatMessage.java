package com.weldemex.eslive.athena.entity;

import java.io.Serializable;

/**
 * One chat line of the live room: who said it (name and role), what was said, and whether this
 * client sent it.
 */
public class IMChatMessage implements Serializable {

    private boolean isSelf;

    private String name;

    private String role;

    private String content;

    public IMChatMessage(boolean isSelf, String name, String role, String content) {
        this.isSelf = isSelf;
        this.name = name;
        this.role = role;
        this.content = content;
    }

    public boolean isSelf() {
        return isSelf;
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
