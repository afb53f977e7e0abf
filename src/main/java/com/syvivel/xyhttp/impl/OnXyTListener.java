/*
 * Turns the raw status and body from XyRequest into a typed callback. onReply parses the body with
 * Gson, checks both the HTTP status and the envelope code, and converts data to the Class given at
 * construction. onFailure sends connection errors to the same onError, which by default only logs.
 */
package com.syvivel.xyhttp.impl;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Receives a reply in the backend's envelope, {"code": 200, "msg": "...", "data": ...}. A 2xx
 * reply whose code is 200 hands its data, parsed to T, to onSuccess (null when there is none; for
 * String the data's own text, so true arrives as "true"). Any other reply, an unreadable one or a
 * failed connection goes to onError with the envelope's msg or the cause.
 */
public abstract class OnXyTListener<T> {
    private static final Gson GSON = new Gson();
    private static final int CODE_OK = 200;

    private final Class<T> type;

    public OnXyTListener(Class<T> type) {
        this.type = type;
    }

    protected abstract void onSuccess(T data);

    protected void onError(String msg, Exception e) {
        Log.w("XyHttp", msg, e);
    }

    public final void onReply(int status, String body) {
        T data;
        try {
            JsonObject reply = JsonParser.parseString(body).getAsJsonObject();
            // A missing code makes get return null and the call throw, so such a body is reported
            // as unreadable.
            int code = reply.get("code").getAsInt();
            // Status 204 gives 204 / 100 = 2 and passes; status 404 gives 4 and fails even when
            // code is 200.
            if (status / 100 != 2 || code != CODE_OK) {
                JsonElement msg = reply.get("msg");
                onError(msg == null || msg.isJsonNull() ? "HTTP " + status + ", code " + code : msg.getAsString(), null);
                return;
            }
            JsonElement element = reply.get("data");
            if (element == null || element.isJsonNull()) {
                data = null;
            } else if (type == String.class) {
                data = type.cast(element.isJsonPrimitive() ? element.getAsString() : element.toString());
            } else {
                data = GSON.fromJson(element, type);
            }
        } catch (RuntimeException e) {
            onError("HTTP " + status + ", unreadable reply: " + e.getMessage(), e);
            return;
        }
        // Called outside the try, so an exception thrown by onSuccess is not turned into onError.
        onSuccess(data);
    }

    public final void onFailure(Exception e) {
        onError(e.getMessage(), e);
    }
}
