package com.callefen.my6love;

/**
 * Receives the response body. After an IOException it may also receive the exception message, from
 * the background thread.
 */
public interface NetworkListener {
    void onActionComplete(String json);
}
