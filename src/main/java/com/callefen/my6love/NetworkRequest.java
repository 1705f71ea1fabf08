package com.callefen.my6love;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Requests only url[0] and sends the FCM token, plus the session cookie when a user is stored. The
 * response text goes to the listener.
 */
public class NetworkRequest extends AsyncTask<String, Void, String> {
    private JSONObject postData;
    private NetworkListener listener;

    /**
     * Without a listener the request is still sent, but the response is discarded.
     */
    NetworkRequest() {}

    /**
     * <h1>Constructor with no post data</h1>
     * Constructor is used in cases where we only want the response, so only the listener
     * is required
     * @param listener callback used on acknowledgement
     */
    public NetworkRequest(NetworkListener listener) {
        this.listener = listener;
    }

    /**
     * Constructor for accessing the service without a callback. postData is to be sent without response
     * @param postData json obj to be posted
     */
    public NetworkRequest(JSONObject postData) {
        this.postData = postData;
    }

    /**
     * <h1>Constructor that sends post data and acknowledges the response</h1>
     * @param postData post data to send to server
     * @param listener callback used on acknowledgement
     */
    public NetworkRequest(NetworkListener listener, JSONObject postData) {
        this.postData = postData;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Cancelling here stops doInBackground from running, and onPostExecute is not called.
        // Listeners learn about it only through the Constants.NO_INTERNET local broadcast.
        if (!My6love.isNetworkAvailable()) {
            cancel(true);
            // send broadcast
            if (listener != null) {
                Intent intent = new Intent(Constants.NO_INTERNET);
                LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(My6love.getContext());
                broadcast.sendBroadcast(intent);
            }
        }
    }

    @Override
    protected String doInBackground(String... url) {
        InputStream in = null;
        StringBuilder response = new StringBuilder();
        try {
            HttpsURLConnection con = (HttpsURLConnection) new URL(url[0]).openConnection();
            con.setDoInput(true);
            con.setRequestProperty("Fcm-Token", FirebaseInstanceId.getInstance().getToken());
            con.setRequestProperty("Accept", "application/json");
            // Add cookies
            ArrayList<String> user = My6love.getInstance(My6love.getContext()).getUser();
            if (!user.isEmpty()) {
                // Takes uid from index 0 and sid from index 2 of getUser.
                con.setRequestProperty("Cookie", "uid=" + user.get(0) + "; sid=" + user.get(2));
            }

            if (postData != null) {
                con.setDoOutput(true);
                OutputStream outputStream = con.getOutputStream();
                // The body is "data=" followed by the URL-encoded JSON text.
                outputStream.write(("data=" + URLEncoder.encode(postData.toString(), "UTF-8")).getBytes());
                outputStream.flush();
            }
            in = con.getInputStream(); // this is begin connecting to the web
            con.connect();

            int read;
            // The loop stops after the read that brings the total to 16384 chars or more. For
            // example, reads of 10000 and 9000 keep 19000 chars.
            char[] buff = new char[1024 * 16];
            int count = 1024*16;

            Reader reader = new InputStreamReader(in, "UTF-8");
            while (((read = reader.read(buff)) != -1) && (count > 0)) {
                response.append(buff, 0, read);
                count -= read;
            }
        } catch (IOException e) {
            // onPostExecute then calls the listener once, on the main thread, with whatever was
            // read.
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns "" when nothing was read.
        return response.toString();
    }
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (listener != null) listener.onActionComplete(result);
    }
}
