package com.weldemex.kuozhi.imserver;
// Stand-in for the host app's IM module type SendEntity: one message to send to a conversation.

import java.io.Serializable;

public class SendEntity implements Serializable {

    private String cmd = "send";

    private String fromId;

    /** The message body: a JSON object {"type": code, "data": {...}} as text. */
    private String msg;

    public String getCmd() {
        return cmd;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
