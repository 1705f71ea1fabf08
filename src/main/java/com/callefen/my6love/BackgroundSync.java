/*
 * Sends one queued JSON request off the main thread: the intent carries the JSON body as the
 * "data" extra and the target URL as its data URI, and both go to a NetworkRequest.
 */
package com.callefen.my6love;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundSync extends IntentService {
    public BackgroundSync() {
        super("My6Love");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        JSONObject message;
        try {
            message = new JSONObject(intent.getStringExtra("data"));
            new NetworkRequest(message).execute(intent.getDataString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
