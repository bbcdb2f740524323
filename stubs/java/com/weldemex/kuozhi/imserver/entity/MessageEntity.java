package com.weldemex.kuozhi.imserver.entity;
// Stand-in for the host app's IM module type MessageEntity: one frame received from the IM server.

import java.io.Serializable;

/**
 * cmd "message" is a message in the conversation convNo (msg holds its JSON body); any other cmd
 * ("connected", "replace", ...) is a signal of the IM server.
 */
public class MessageEntity implements Serializable {

    private String cmd;

    private String convNo;

    private String fromId;

    private String fromName;

    private String msg;

    private long time;

    public String getCmd() {
        return cmd;
    }

    public String getConvNo() {
        return convNo;
    }

    public String getFromId() {
        return fromId;
    }

    public String getFromName() {
        return fromName;
    }

    public String getMsg() {
        return msg;
    }

    public long getTime() {
        return time;
    }
}
