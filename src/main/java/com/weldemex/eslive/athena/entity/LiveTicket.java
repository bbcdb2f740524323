package com.weldemex.eslive.athena.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * The ticket the host app hands over to open a live room: the live API's address and token
 * ("httpUrl", "token") and who joins ("role", "nickname"). It is the ticket map itself, so a
 * screen that reads the extra back as a HashMap gets it either way.
 */
public class LiveTicket extends HashMap<String, Object> {

    public LiveTicket(Map<String, ?> ticket) {
        super(ticket);
    }

    private String valueOf(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public Extra getExtra() {
        Extra extra = new Extra();
        extra.httpUrl = valueOf("httpUrl");
        extra.token = valueOf("token");
        return extra;
    }

    public User getUser() {
        User user = new User();
        user.role = valueOf("role");
        user.nickname = valueOf("nickname");
        return user;
    }

    public static class Extra {
        private String httpUrl;
        private String token;

        public String getHttpUrl() {
            return httpUrl;
        }

        public String getToken() {
            return token;
        }
    }

    public static class User {
        public String role;
        public String nickname;
    }
}
