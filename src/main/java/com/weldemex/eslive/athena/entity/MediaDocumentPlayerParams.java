/*
 * Filled only through setters and never read back, so its content leaves only when the whole
 * object is serialized. The nested PlayInformation and User are filled the same way and then set
 * in.
 */
package com.weldemex.eslive.athena.entity;

import java.io.Serializable;

/**
 * What the document page's initView receives, as JSON: the document SDK, the play server, the
 * document to play and the user watching it.
 */
public class MediaDocumentPlayerParams implements Serializable {

    private String sdkUrl;

    private String playServer;

    private PlayInformation playInformation;

    private User user;

    public void setSdkUrl(String sdkUrl) {
        this.sdkUrl = sdkUrl;
    }

    public void setPlayServer(String playServer) {
        this.playServer = playServer;
    }

    public void setPlayInformation(PlayInformation playInformation) {
        this.playInformation = playInformation;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Names the document to open (mediaId), the token that grants playing it, and where to start
     * (pos).
     */
    public static class PlayInformation implements Serializable {

        private String mediaId;

        private String playToken;

        /**
         * Held as text here, while the float pos of LiveUserEntity.LiveState is a number.
         */
        private String pos;

        public void setMediaId(String mediaId) {
            this.mediaId = mediaId;
        }

        public void setPlayToken(String playToken) {
            this.playToken = playToken;
        }

        public void setPos(String pos) {
            this.pos = pos;
        }
    }

    public static class User implements Serializable {

        private String id;

        private String name;

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
