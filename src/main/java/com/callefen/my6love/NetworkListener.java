package com.callefen.my6love;

/**
 * Receives the response body on the main thread, once; after an IOException, whatever was read.
 */
public interface NetworkListener {
    void onActionComplete(String json);
}
