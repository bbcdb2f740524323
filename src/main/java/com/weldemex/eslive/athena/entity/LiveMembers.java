/*
 * Holds the member list of a room, each member pairing a client id with its role. The role can be
 * rewritten in place through setCurrentRole, so a list that is kept can follow role changes.
 */
package com.weldemex.eslive.athena.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The clients of a live room with the role each one has now.
 */
public class LiveMembers implements Serializable {

    private List<Member> members;

    public List<Member> getMembers() {
        return members;
    }

    public static class Member implements Serializable {

        private String clientId;

        private String currentRole;

        public String getClientId() {
            return clientId;
        }

        public String getCurrentRole() {
            return currentRole;
        }

        /**
         * Changes only this member's role; the client id stays as it was.
         */
        public void setCurrentRole(String currentRole) {
            this.currentRole = currentRole;
        }
    }
}
