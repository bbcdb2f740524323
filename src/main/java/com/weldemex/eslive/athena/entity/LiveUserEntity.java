package com.weldemex.eslive.athena.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A room message read as a state change: its "data" object is the LiveState; each message type
 * fills the fields it carries.
 */
public class LiveUserEntity implements Serializable {

    @SerializedName("data")
    private LiveState liveState;

    public LiveState getLiveState() {
        return liveState;
    }

    public static class LiveState implements Serializable {

        private int ban;

        private int classStatus;

        private int mainView;

        private Map<String, String> blackboard;

        private List<Courseware> courseWare;

        private String clientId;

        private String role;

        private List<String> roles;

        private String text;

        private long time;

        private float pos;

        public int getBan() {
            return ban;
        }

        public int getClassStatus() {
            return classStatus;
        }

        public int getMainView() {
            return mainView;
        }

        /**
         * Never null: a room state without a blackboard gives an empty map.
         */
        public Map<String, String> getBlackboard() {
            return blackboard == null ? new HashMap<String, String>() : blackboard;
        }

        /**
         * Never null: a room state without courseware gives an empty list.
         */
        public List<Courseware> getCourseWare() {
            return courseWare == null ? new ArrayList<Courseware>() : courseWare;
        }

        public String getClientId() {
            return clientId;
        }

        public String getRole() {
            return role;
        }

        public List<String> getRoles() {
            return roles;
        }

        public String getText() {
            return text;
        }

        public long getTime() {
            return time;
        }

        public float getPos() {
            return pos;
        }
    }
}
