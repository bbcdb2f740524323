package com.weldemex.eslive.athena.entity;

import java.io.Serializable;
import java.util.List;

/**
 * What the live API answers for entering the room: the room and its conversations, this client,
 * the document play server and the IM servers with their token. A room that can't be entered
 * answers without a room number.
 */
public class EntryParams implements Serializable {

    private String roomNo;

    private String conversationNo;

    private String normalConversationNo;

    private String chatConversationNo;

    private String clientId;

    private String clientName;

    private String currentRole;

    private String playServer;

    private SocketToken socketToken;

    public static class SocketToken implements Serializable {

        private List<String> servers;

        private String token;

        public List<String> getServers() {
            return servers;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * True when the answer holds no room to enter (no room number or no IM servers).
     */
    public boolean isNull() {
        return roomNo == null || roomNo.isEmpty() || socketToken == null || socketToken.getServers() == null;
    }

    public String getRoomNo() {
        return roomNo;
    }

    public String getConversationNo() {
        return conversationNo;
    }

    public String getNormalConversationNo() {
        return normalConversationNo;
    }

    public String getChatConversationNo() {
        return chatConversationNo;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getCurrentRole() {
        return currentRole;
    }

    public String getPlayServer() {
        return playServer;
    }

    public SocketToken getSocketToken() {
        return socketToken;
    }
}
