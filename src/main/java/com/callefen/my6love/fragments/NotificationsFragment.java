/*
 * Fetches the notifications list once per fragment instance and keeps the parsed array, so each
 * new view can be filled without asking the server again. The network response is posted to the
 * handler, parsed into the notifications field, and drawn through NotificationsObject.fromJSON and
 * NotificationsAdapter. Rows whose JSON carries a "target" open an activity on tap, and rows
 * without one ignore taps.
 */
package com.callefen.my6love.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.callefen.my6love.Constants;
import com.callefen.my6love.My6love;
import com.callefen.my6love.NetworkListener;
import com.callefen.my6love.NetworkRequest;
import com.callefen.my6love.ProfileActivity;
import com.callefen.my6love.R;
import com.callefen.my6love.UpdatesActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's notifications, fetched once when the fragment is created and shown again in each
 * new view. Tapping a row opens its target: a status update, or else a profile.
 */
public class NotificationsFragment extends Fragment implements AdapterView.OnItemClickListener, NetworkListener {
    
    /**
     * Replaced in each onCreateView, so showNotifications always fills the list of the latest
     * view.
     */
    private ListView listView;
    /**
     * Stays null until a response parses as a JSON array, and while it is null showNotifications
     * draws nothing.
     */
    private JSONArray notifications;
    private Handler handler;
    /**
     * Kept so onDestroy can cancel the one request this instance starts.
     */
    private AsyncTask<String, Void, String> asyncTask;

    public NotificationsFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request starts before any view exists. Its result reaches the list through the
        // handler post in onActionComplete, and each later view in onCreateView.
        asyncTask = new NetworkRequest(this).execute("https://www.app-server.example/notifications.php");
        // The Handler binds to the thread running onCreate, which is the main thread, so runnables
        // posted to it may touch views.
        handler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        listView = view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        showNotifications();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true lets the request thread be interrupted if it is still running.
        asyncTask.cancel(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter holds only NotificationsObject items, so the cast matches every row.
        String target = ((NotificationsObject) parent.getItemAtPosition(position)).target;
        // A row whose JSON had no "target" key keeps target null and does nothing when tapped.
        if (target == null) return;
        // For example, a target of "status/42" opens UpdatesActivity, and any other prefix, such
        // as "user/7", opens ProfileActivity.
        Intent intent = new Intent(getContext(), target.startsWith("status/") ? UpdatesActivity.class : ProfileActivity.class);
        // The target is appended directly to Constants.ADDRESS, so it must be a path relative to
        // that address.
        intent.setData(Uri.parse(Constants.ADDRESS + target));
        startActivity(intent);
    }

    @Override
    public void onActionComplete(final String json) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A successful parse replaces any earlier array and the list is rebuilt from
                    // it.
                    notifications = new JSONArray(json);
                    showNotifications();
                } catch (JSONException e) {
                    // Any body that is not a JSON array, including an error object, is reported as
                    // "No notifications" while the view is there.
                    if (getView() != null)
                        Snackbar.make(getView(), "No notifications", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Called both when a view is created and when data arrives, so whichever happens second puts
     * the data on screen. Each call builds a fresh adapter from the whole array.
     */
    private void showNotifications() {
        if (notifications != null) {
            listView.setAdapter(new NotificationsAdapter(getContext(), NotificationsObject.fromJSON(notifications)));
        }
    }

    /**
     * One notification row, holding the sender's uid and name, the HTML message, the row id and an
     * optional target path.
     */
    public static class NotificationsObject {
        
        public String name;
        public String message;
        public String target = null;
        public int uid;
        public int id;

        /**
         * Keys are read in order, and the first missing or mistyped key stops reading. Later
         * fields keep their defaults, and the object is still built. For example, a missing
         * "message" leaves message and target null.
         */
        public NotificationsObject(JSONObject jsonObject)
        {
            try {
                this.id = jsonObject.getInt("id");
                this.uid = jsonObject.getInt("uid");
                this.name = jsonObject.getString("uname");
                this.message = jsonObject.getString("message");
                if(jsonObject.has("target")) {
                    this.target = jsonObject.getString("target");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Keeps array order. An element that is not a JSON object is skipped, and an empty array
         * gives an empty list.
         */
        public static ArrayList<NotificationsObject> fromJSON(JSONArray array) {
            ArrayList<NotificationsObject> list = new ArrayList<>();
            for (int i = 0;i<array.length();++i) {
                try {
                    list.add(new NotificationsObject(array.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return list;
        }
    }

    public static class NotificationsAdapter extends ArrayAdapter<NotificationsObject> {

        public NotificationsAdapter(Context context, ArrayList<NotificationsObject> notificationsObjects) {
            // The resource id is 0 because getView inflates its own row layout.
            super(context, 0, notificationsObjects);
        }

        @Override
        public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            NotificationsObject user = getItem(position);
            // A recycled row is reused, and only inflated when none is offered.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_notifications, parent, false);
            }
            NetworkImageView profilePicture = convertView.findViewById(R.id.profilePicture);
            TextView notification = convertView.findViewById(R.id.notification);

            // The picture is requested by the sender's uid at 48 by 48 through the app's shared
            // image loader.
            profilePicture.setImageUrl("https://www.app-server.example/im.php?uid="+user.uid+"&height=48&width=48", My6love.getImageLoader());
            // The message text is rendered as HTML, so tags in it become formatting.
            notification.setText(Html.fromHtml(user.message));
            return convertView;
        }
    }
}
