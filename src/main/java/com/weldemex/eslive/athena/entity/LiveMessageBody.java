package com.weldemex.eslive.athena.entity;

import com.weldemex.kuozhi.imserver.entity.MessageEntity;

import org.json.JSONObject;

/**
 * The body of a room message: msg is a JSON object {"type": code, "data": {...}}. getData gives
 * the data object as JSON text, or null when there is none.
 */
public class LiveMessageBody {

    private String type;

    private String data;

    public LiveMessageBody(MessageEntity messageEntity) {
        try {
            JSONObject body = new JSONObject(messageEntity.getMsg());
            type = body.optString("type", "");
            Object value = body.opt("data");
            data = value == null || value == JSONObject.NULL ? null : value.toString();
        } catch (Exception e) {
            type = "";
        }
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
