package com.callefen.my6love;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the location updates that My6Activity requests and posts each location to the server.
 */
public class DopeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Updates about the provider being switched on or off carry no location.
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location == null) return;
        // NetworkRequest reads the stored context and user.
        My6love.getInstance(context);
        try {
            JSONObject data = new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude());
            new NetworkRequest(data).execute(Constants.ADDRESS_POST + "location.php");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
