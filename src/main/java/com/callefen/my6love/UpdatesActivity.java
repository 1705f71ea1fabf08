/*
 * Shows one status update and its comments inside a single frame. onCreate passes the intent's
 * data URL to StatusUpdateFragment, which loads it, stores the parsed JSON in the static update
 * and shows the name, message and first picture. showComments then passes the update's "comments"
 * text to CommentFragment, which replaces the status view on the back stack and publishes its
 * input box through the static messageField. comment posts that box's text against the update's
 * "id" and pops back to the status view, so it relies on both statics having been set first.
 */
package com.callefen.my6love;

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
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatesActivity extends AppCompatActivity {

    /**
     * StatusUpdateFragment.onCreate clears this and its onActionComplete sets it. showComments does
     * nothing until a load has completed.
     */
    public static JSONObject update;
    /**
     * Set by CommentFragment.onCreateView and read and cleared by comment; null until a comment
     * view has been created.
     */
    public static EditText messageField;
    /**
     * Anchor for the "Posting comment" Snackbar; set in onCreate.
     */
    private FrameLayout frameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        My6love.getInstance(this);
        setContentView(R.layout.activity_updates);

        Intent intent = getIntent();

        Bundle args = new Bundle();
        // The data string, such as a status URL built by GalleryFragment, travels as the "url"
        // argument that StatusUpdateFragment reads in its onCreate.
        args.putString("url", intent.getDataString());

        StatusUpdateFragment fragment = new StatusUpdateFragment();
        fragment.setArguments(args);

        frameLayout = findViewById(R.id.mainContent);

        // After recreation the fragment manager restores the existing fragment itself; adding it
        // again here would stack a second copy over it.
        if (null == savedInstanceState)
            getSupportFragmentManager().beginTransaction().add(R.id.mainContent, fragment).commit();
    }

    public void showComments(View view){
        if (update == null) return;
        Bundle bundle = new Bundle();

        // Comments travel as raw JSON text because the bundle holds strings, and CommentFragment
        // parses it back. If the key is missing, the bundle stays empty and the comment list shows
        // nothing.
        if(update.has("comments"))
            try {
                bundle.putString("comments", update.getString("comments"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        CommentFragment fragment = new CommentFragment();
        fragment.setArguments(bundle);

        // replace plus addToBackStack lets Back return to the status fragment, which refills its
        // new view from update in onResume.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.mainContent, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void comment(View view){
        // messageField is the box CommentFragment set in its onCreateView, so this reads text only
        // while that view exists. An empty message does nothing.
        String message = My6love.getText(messageField);
        if(!message.isEmpty())
            try {
                JSONObject obj = new JSONObject();
                obj.put("id", update.getInt("id"))
                        .put("message", message);

                // The request gets no listener, so its response is not handled here.
                new NetworkRequest(obj).execute("https://www.datingsite.example/post/comment.php");

                messageField.setText(null);

                Snackbar.make(frameLayout, "Posting comment", Snackbar.LENGTH_LONG).show();

                // Pops the comment fragment at once, returning to the status update.
                getSupportFragmentManager().popBackStackImmediate();
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    /**
     * Loads one status update from the "url" argument and displays it. The load starts in onCreate
     * and its result lands in onActionComplete, which fills update and files. onResume refills the
     * widgets from them each time the view is recreated.
     */
    public static class StatusUpdateFragment extends Fragment implements AdapterView.OnItemClickListener, NetworkListener {

        private TextView name, message;
        private NetworkImageView picture;
        private LinearLayout linearLayout;
        private ProgressBar progressBar;
        private Handler handler;
        private AsyncTask<String, Void, String> asyncTask;
        /**
         * The update's "files" array, of which only the first entry is displayed; stays null when
         * the update has no "files" key.
         */
        private JSONArray files;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_status_update, container, false);
            // Looked up again: a restored fragment's onCreate runs before the activity has its
            // layout.
            progressBar = getActivity().findViewById(R.id.loadingBar);

            name = view.findViewById(R.id.name);
            message = view.findViewById(R.id.message);
            picture = view.findViewById(R.id.picture);
            linearLayout = view.findViewById(R.id.linearCaption);

            return view;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            handler = new Handler();
            // Each fragment shows its own update; an earlier one must not show in its place.
            update = null;

            progressBar = getActivity().findViewById(R.id.loadingBar);

            Bundle bundle = getArguments();

            // The task is kept so onDestroy can cancel it. With no URL argument nothing loads, so
            // the shared loading bar is hidden at once.
            if(bundle != null && bundle.containsKey("url"))
                asyncTask = new NetworkRequest(this).execute(bundle.getString("url"));
            else
                progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Cancels a load that is still running when the fragment goes away.
            if(asyncTask != null)
                asyncTask.cancel(true);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Returning from the comment fragment gives a fresh view with empty widgets, and this
            // fills it from update and files. It does nothing before the first load completes.
            showUpdate();
        }

        @Override
        public void onActionComplete(String data) {
            try {
                update = new JSONObject(data);

                if(update.has("files"))
                    files = update.getJSONArray("files");

                showUpdate();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The loading bar is hidden whether or not parsing succeeded, posted through the
            // handler created in onCreate.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }

        private void showUpdate(){
            if (update != null)
                try {
                    name.setText(update.getString("uname"));
                    message.setText(update.getString("message"));

                    // With a picture, the caption sits over it, so the message turns white and its
                    // strip gets the black overlay colour.
                    if(files != null) {
                        // Example: a first file with url "a.jpg" gives an address ending in
                        // "/files/images/a.jpg".
                        String url = "https://www.datingsite.example/files/images/" + files.getJSONObject(0).getString("url");
                        picture.setImageUrl(url, My6love.getImageLoader());
                        picture.setVisibility(View.VISIBLE);

                        message.setTextColor(getResources().getColor(R.color.colorWhite));
                        linearLayout.setBackgroundColor(getResources().getColor(R.color.colorBlackOverlay));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Items are read as CommentsObject, and the profile opens at the site root followed by
            // the commenter's name.
            CommentsObject co = (CommentsObject) parent.getItemAtPosition(position);
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            intent.setData(Uri.parse("https://www.datingsite.example/" + co.name));
            startActivity(intent);
        }
    }

    /**
     * Lists the comments of the current update and holds the box for a new one. The JSON text
     * arrives as the "comments" argument and is parsed once in onCreate; a missing or unparsable
     * value leaves comments null and the list empty.
     */
    public static class CommentFragment extends Fragment implements AdapterView.OnItemClickListener {

        private JSONArray comments;
        private ListView listView;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle bundle = getArguments();

            if(bundle != null && bundle.containsKey("comments"))
                try {
                    comments = new JSONArray(bundle.getString("comments"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_comments, container, false);

            listView = view.findViewById(R.id.listView);
            // Published to the activity so that its comment method can read and clear this box.
            messageField = view.findViewById(R.id.messageField);

            listView.setOnItemClickListener(this);

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();

            // The adapter is rebuilt from the parsed array on every resume.
            if(comments != null)
                listView.setAdapter(new CommentsAdapter(getContext(), CommentsObject.fromJSON(comments)));
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Like StatusUpdateFragment, this opens the profile named by the tapped comment.
            CommentsObject co = (CommentsObject) parent.getItemAtPosition(position);
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            intent.setData(Uri.parse("https://www.datingsite.example/" + co.name));
            startActivity(intent);
        }
    }

    /**
     * One comment parsed from JSON. Keys are read in order and the first missing one stops the
     * rest. For example, an object with "id" but no "uid" keeps its id, while uid stays 0 and name
     * and message stay null.
     */
    public static class CommentsObject{
        public int id, uid;
        public String name, message;

        CommentsObject(JSONObject object){
            try {
                id = object.getInt("id");
                uid = object.getInt("uid");
                name = object.getString("uname");
                message = object.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        static ArrayList<CommentsObject> fromJSON(JSONArray array){
            ArrayList<CommentsObject> objects = new ArrayList<>();

            // An entry that is not a JSON object is skipped with a stack trace, so the list can be
            // shorter than the array.
            for(int i = 0; i < array.length(); ++i)
                try {
                    objects.add(new CommentsObject(array.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            return objects;
        }
    }

    public static class CommentsAdapter extends ArrayAdapter<CommentsObject>{

        CommentsAdapter(Context context, ArrayList<CommentsObject> objects){
            // Resource 0 is enough because getView inflates adapter_comments itself.
            super(context, 0, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            CommentsObject object = getItem(position);

            // A row is inflated only when the list offers none to reuse; a reused row's text is
            // overwritten below.
            if(convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_comments, parent, false);
            }

            TextView name = convertView.findViewById(R.id.name);
            TextView message = convertView.findViewById(R.id.message);

            name.setText(object.name);
            // The message is rendered as HTML, so tags sent by the server become formatting.
            message.setText(Html.fromHtml(object.message));

            return convertView;
        }
    }
}
