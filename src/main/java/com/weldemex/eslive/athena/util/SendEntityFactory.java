package com.weldemex.eslive.athena.util;

import com.weldemex.kuozhi.imserver.SendEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the IM message for a room: the body is {"type": type, "data": data}, sent from the
 * client fromId. convNo is not kept: the ChatRoom it is sent through names the conversation.
 */
public class SendEntityFactory {

    public static SendEntity create(String type, String convNo, String fromId, JSONObject data) {
        JSONObject body = new JSONObject();
        try {
            body.put("type", type);
            body.put("data", data == null ? new JSONObject() : data);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        SendEntity sendEntity = new SendEntity();
        sendEntity.setFromId(fromId);
        sendEntity.setMsg(body.toString());
        return sendEntity;
    }
}
