/*
 * Shows a two-column grid of users, taken either from a JSON array string passed in the arguments
 * or from a URL fetched when the fragment is created, and opens a user's profile on tap. onCreate
 * picks the source, onActionComplete parses a fetched response, and both paths store the array in
 * users, which showUsers turns into UsersObject items and a fresh UsersAdapter. Because onCreate
 * runs before onCreateView, the grid is first filled from onResume. The follow button appears only
 * for lists whose URL mentions suggestions.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.callefen.my6love.My6Activity;
import com.callefen.my6love.My6love;
import com.callefen.my6love.NetworkListener;
import com.callefen.my6love.NetworkRequest;
import com.callefen.my6love.ProfileActivity;
import com.callefen.my6love.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListFragment extends Fragment implements AdapterView.OnItemClickListener, NetworkListener {

    private GridView gridView;
    private Handler handler;
    private AsyncTask<String, Void, String> asyncTask;
    private JSONArray users;
    /**
     * Kept so showUsers can check the URL later to choose whether rows get a follow button.
     */
    private Bundle args;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        gridView = new GridView(getContext());
        gridView.setNumColumns(2);
        gridView.setOnItemClickListener(this);

        return gridView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        args = getArguments();
        handler = new Handler();

        // A "users" argument wins over "url": its string is parsed as the array with no request
        // made; with neither key the grid stays empty and nothing is fetched.
        if (args != null && args.containsKey("users")) {

            try {
                users = new JSONArray(args.getString("users"));
                showUsers();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (args != null && args.containsKey("url")) {

            // Only this branch starts a request, so asyncTask stays null otherwise, which is why
            // onDestroy checks it before cancelling.
            asyncTask = new NetworkRequest(this).execute(args.getString("url"));
            My6Activity.loadingBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(asyncTask != null) asyncTask.cancel(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        showUsers();
    }

    @Override
    public void onActionComplete(String result) {

        try {

            // Unlike the updates feed, the response body here must itself be a JSON array.
            users = new JSONArray(result);
            showUsers();

        } catch (JSONException e) {
            e.printStackTrace();
            // On a parse failure the grid keeps whatever it showed before, and the user sees this
            // message instead, unless the view is gone.
            if (getView() != null)
                Snackbar.make(getView(), "Error: try back later", Snackbar.LENGTH_LONG).show();
        }

        // Runs after success or failure, so the loading bar never stays up after a response;
        // posting through the handler made in onCreate puts the change on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                My6Activity.loadingBar.setVisibility(View.GONE);
            }
        });
    }

    private void showUsers() {

        // Before onCreateView there is no grid yet; onResume shows the users then.
        if (users == null || gridView == null) return;

        // Rows get the follow button only when a URL argument containing "suggestions" is present;
        // a list passed as a "users" string gets none unless such a URL is also given.
        if (args != null && args.containsKey("url") && args.getString("url").contains("suggestions")) {
            ArrayList<UsersObject> objects = UsersObject.fromJSON(users);
            UsersAdapter adapter = new UsersAdapter(getContext(), objects, true);
            gridView.setAdapter(adapter);
        } else {
            ArrayList<UsersObject> objects = UsersObject.fromJSON(users);
            UsersAdapter adapter = new UsersAdapter(getContext(), objects);
            gridView.setAdapter(adapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        final UsersObject user = (UsersObject) parent.getItemAtPosition(position);

        Intent intent = new Intent(getContext(), ProfileActivity.class);
        // The profile is addressed by user name appended to the site root, not by uid.
        intent.setData(Uri.parse("https://www.social-site.example/" + user.name));
        startActivity(intent);
    }

    public static class UsersObject {

        public int uid;
        public String name;
        public String location;

        /**
         * Fields are read in order; a missing or mistyped key stops reading, leaving that field
         * and the ones after it at 0 or null.
         */
        UsersObject(JSONObject jsonObject) {

            try {
                this.uid = jsonObject.getInt("uid");
                this.name = jsonObject.getString("uname");
                this.location = jsonObject.getString("location");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Entries that are not JSON objects are skipped, so the result can be shorter than the
         * input.
         */
        static ArrayList<UsersObject> fromJSON(JSONArray jsonArray) {

            ArrayList<UsersObject> usersObjects = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {

                try {
                    usersObjects.add(new UsersObject(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return usersObjects;
        }
    }

    public static class UsersAdapter extends ArrayAdapter<UsersObject> {

        /**
         * Off unless the three-argument constructor turns it on.
         */
        private boolean showButton = false;

        UsersAdapter(Context context, ArrayList<UsersObject> usersObjects) {
            super(context, 0, usersObjects);
        }

        UsersAdapter(Context context, ArrayList<UsersObject> usersObjects, boolean showButton) {
            super(context, 0, usersObjects);
            this.showButton = showButton;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            final UsersObject user = getItem(position);
            View root = convertView;

            if (root == null) {
                root = LayoutInflater.from(getContext()).inflate(R.layout.adapter_users, parent, false);
            }

            NetworkImageView profilePicture = root.findViewById(R.id.profilePicture);
            TextView name = root.findViewById(R.id.name);
            TextView location = root.findViewById(R.id.location);

            // The picture is requested for the user's uid at 240 by 240.
            profilePicture.setImageUrl("https://www.social-site.example/im.php?uid=" + user.uid + "&height=240&width=240", My6love.getImageLoader());
            name.setText(user.name);
            location.setText(My6love.showLocation(user.location));

            if (showButton) {
                ImageView followUser = root.findViewById(R.id.followUser);
                followUser.setVisibility(View.VISIBLE);
                // A recycled row may still show another user's filled icon.
                followUser.setImageResource(android.R.drawable.btn_star_big_off);
                followUser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ImageView imageView = (ImageView) v;
                        // The icon switches to the filled drawable at once, whatever the outcome
                        // of the request that follows.
                        imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_favorite_black_36dp));

                        try {
                            // The request carries a JSON object holding only the user's uid; if
                            // building it throws, no request is sent but the icon stays filled.
                            JSONObject json = new JSONObject().put("uid", user.uid);
                            new NetworkRequest(json).execute("https://www.social-site.example/post/follow.php");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            return root;
        }
    }
}
