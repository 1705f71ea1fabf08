/*
 * Fetches a feed of status updates once when the fragment is created and shows them as a list,
 * opening an update's detail screen on tap. onCreate starts the request and shows the shared
 * loading bar, and onActionComplete keeps the "updates" array from the response, rebuilds the list
 * and hides the bar. The raw JSON array is the only data kept between calls, so onResume can
 * rebuild the adapter from it without fetching again. UpdateObject turns each array entry into
 * plain fields, and UpdatesAdapter binds those fields to recycled row views.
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
import com.callefen.my6love.My6Activity;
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

public class UpdatesFragment extends Fragment implements AdapterView.OnItemClickListener, NetworkListener {

    private ListView listView;
    /**
     * Created in onCreate on the main thread, so work posted to it runs on that thread;
     * onActionComplete uses it to hide the loading bar.
     */
    private Handler handler;
    private AsyncTask<String, Void, String> asyncTask;
    /**
     * Stays null until a response parses; showUpdates does nothing while it is null.
     */
    private JSONArray jsonUpdates;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_list, container, false);
        listView = root.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();

        // Started from onCreate, so the request runs once per fragment instance rather than each
        // time the view is rebuilt; its result comes back through onActionComplete.
        asyncTask = new NetworkRequest(this).execute("https://www.social-site.example/");

        My6Activity.loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a request still running when the fragment goes away; asyncTask is always set in
        // onCreate before this can run.
        asyncTask.cancel(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list from the cached array each time the fragment returns to the
        // foreground; before the first response this returns at once.
        showUpdates();
    }

    @Override
    public void onActionComplete(String result) {

        try {
            JSONObject json = new JSONObject(result);
            // The response must be an object whose "updates" key holds an array; if parsing fails,
            // jsonUpdates keeps its old value and the list is left as it was.
            jsonUpdates = json.getJSONArray("updates");

            showUpdates();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs whether or not parsing succeeded, so the loading bar is hidden even after a bad
        // response.
        handler.post(new Runnable() {
            @Override
            public void run() {
                My6Activity.loadingBar.setVisibility(View.GONE);
            }
        });
    }

    private void showUpdates() {

        if (jsonUpdates == null) return;

        ArrayList<UpdateObject> updates = UpdateObject.fromJSON(jsonUpdates);
        UpdatesAdapter adapter = new UpdatesAdapter(getContext(), updates);
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent = new Intent(getActivity(), UpdatesActivity.class);
        // The update's numeric id is appended to the status path, so an item with id 42 opens a
        // URI ending in status/42.
        intent.setData(Uri.parse("https://www.social-site.example/status/" + ((UpdateObject) parent.getItemAtPosition(position)).id));
        startActivity(intent);
    }

    public static class UpdateObject {

        public int id;
        public int uid;
        public String uname;
        public String message;
        public int fileCount;
        public int commentCount;

        /**
         * Reads the fields in order and stops at the first missing or mistyped key; that field and
         * the ones after it keep their defaults of 0 or null, and the object is still created.
         */
        UpdateObject(JSONObject jsonObject) {

            try {
                id = jsonObject.getInt("id");
                uid = jsonObject.getInt("uid");
                uname = jsonObject.getString("uname");
                // Stored as plain text with markup already converted, so getView shows it as is.
                message = Html.fromHtml(jsonObject.getString("message")).toString();
                fileCount = jsonObject.getInt("files");
                commentCount = jsonObject.getInt("comments");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds one object per array entry; an entry that is not a JSON object is skipped, so the
         * list can be shorter than the array.
         */
        static ArrayList<UpdateObject> fromJSON(JSONArray jsonArray) {

            ArrayList<UpdateObject> updates = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {

                try {
                    updates.add(new UpdateObject(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return updates;
        }

    }

    public static class UpdatesAdapter extends ArrayAdapter<UpdateObject> {

        private boolean showPicture = true;

        UpdatesAdapter(Context context, ArrayList<UpdateObject> updates) {
            super(context, 0, updates);
        }

        UpdatesAdapter(Context context, ArrayList<UpdateObject> updates, boolean showPicture) {
            super(context, 0, updates);
            this.showPicture = showPicture;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            final UpdateObject update = getItem(position);
            View root = convertView;

            // Inflates a row only when there is no recycled view to reuse; every field below is
            // set again either way.
            if (root == null) {
                root = LayoutInflater.from(getContext()).inflate(R.layout.adapter_updates, parent, false);
            }

            NetworkImageView profilePicture = root.findViewById(R.id.profilePicture);

            if (showPicture) {

                // The uid picks the picture at a fixed 96 by 96 size, and tapping it opens the
                // author's profile by user name.
                profilePicture.setImageUrl("https://www.social-site.example/im.php?uid=" + update.uid + "&height=96&width=96", My6love.getImageLoader());
                profilePicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), ProfileActivity.class);
                        intent.setData(Uri.parse("https://www.social-site.example/" + update.uname));
                        getContext().startActivity(intent);
                    }
                });
            } else {
                profilePicture.setVisibility(View.GONE);
            }

            TextView name = root.findViewById(R.id.name);
            name.setText(update.uname);

            TextView message = root.findViewById(R.id.message);
            message.setText(update.message);

            TextView comments = root.findViewById(R.id.comments);

            // A count above one, such as 3, is formatted into the plural string as 3; exactly one
            // uses the singular string; zero or any lower count shows the no-comments string with
            // no number.
            if (update.commentCount > 1) {
                comments.setText(String.format(getContext().getString(R.string.comments), update.commentCount));
            } else if (update.commentCount == 1) {
                comments.setText(String.format(getContext().getString(R.string.comment), update.commentCount));
            } else {
                comments.setText(getContext().getString(R.string.comments0));
            }

            TextView fileCount = root.findViewById(R.id.fileCount);

            if (update.fileCount > 0) {
                fileCount.setVisibility(View.VISIBLE);
                fileCount.setText(String.format(getContext().getString(R.string.photo_count), update.fileCount));
            } else {
                // recycled rows may still show a previous count
                fileCount.setVisibility(View.GONE);
            }

            return root;
        }
    }
}
