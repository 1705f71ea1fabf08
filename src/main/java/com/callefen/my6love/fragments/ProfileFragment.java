/*
 * Shows one user's profile header with either their status updates or a conversation with them,
 * and sends messages to that user. onCreate clears the static ProfileActivity.profile and requests
 * the "url" argument. The first response to arrive becomes that shared profile and fills the
 * header, then the messages list when the "action" argument is "messages", or else the updates
 * list. Later responses whose text contains "messages" replace the stored messages array and
 * redraw the conversation. The static listView and isForeground expose the current list and
 * whether a profile is resumed.
 */
package com.callefen.my6love.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.callefen.my6love.My6love;
import com.callefen.my6love.NetworkListener;
import com.callefen.my6love.NetworkRequest;
import com.callefen.my6love.ProfileActivity;
import com.callefen.my6love.R;
import com.callefen.my6love.UpdatesActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements NetworkListener, AdapterView.OnItemClickListener, View.OnClickListener {
    
    /**
     * Static and reassigned by every onCreateView, so it points at the list of the most recently
     * created profile view.
     */
    public static ListView listView;
    private NetworkImageView profilePicture;
    private TextView name, gender, location;
    private Handler handler;
    private EditText messageField;
    private AsyncTask<String, Void, String> profileRequest;
    /**
     * The "profile" object inside the response. showProfile returns early while it is null.
     */
    private JSONObject userProfile;
    /**
     * Only set in updates mode, and showUpdates draws nothing while it is null.
     */
    private JSONArray updates;
    private ProgressBar loadingBar;
    /**
     * Arguments are required and must hold "url". An optional "action" of "messages" selects
     * conversation mode.
     */
    private Bundle args;
    public static boolean isForeground = false;

    public ProfileFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        args = getArguments();
        // Each fragment loads its own profile; the shared one is refilled by the first response.
        ProfileActivity.profile = null;
        profileRequest = new NetworkRequest(this).execute(args.getString("url"));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user, container, false);
        // The progress bar belongs to the host activity. A restored fragment's onCreate runs
        // before the activity has its layout, so the bar is looked up here.
        loadingBar = getActivity().findViewById(R.id.loadingBar);
        name = view.findViewById(R.id.name);
        gender = view.findViewById(R.id.gender);
        location = view.findViewById(R.id.location);
        messageField = view.findViewById(R.id.messageField);
        listView = view.findViewById(R.id.listView);
        profilePicture = view.findViewById(R.id.profilePicture);
        // Published so the response handler can reveal the message bar in conversation mode.
        ProfileActivity.messageField = view.findViewById(R.id.messageLinear);

        // Hidden until showProfile has a uid to load the picture from.
        profilePicture.setVisibility(View.INVISIBLE);

        listView.setOnItemClickListener(this);
        view.findViewById(R.id.sendMessage).setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        profileRequest.cancel(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only status update rows navigate. Conversation rows are a different type and ignore
        // taps.
        if(parent.getItemAtPosition(position) instanceof UpdatesFragment.UpdateObject)
        {
            Bundle bundle = new Bundle();
            // The update id is appended to the status path. For example, id 42 gives
            // ".../status/42".
            bundle.putString("url","https://www.app-server.example/status/"+(((UpdatesFragment.UpdateObject) parent.getItemAtPosition(position)).id));
            Fragment fragment = new UpdatesActivity.StatusUpdateFragment();
            fragment.setArguments(bundle);
            FragmentManager fragmentManager = getFragmentManager();
            // Added to the back stack so Back returns to this profile.
            fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.mainContent, fragment).addToBackStack(null).commit();
        }
    }

    @Override
    public void onClick(final View v) {
        // The send button is locked for 10 s (10000 ms) on every tap, even when the text is empty.
        // Timer runs on its own thread, so the re-enable is posted back through the handler; the
        // timer then ends its thread.
        v.setEnabled(false);
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task ends the timer's thread after this single run.
                timer.cancel();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                });
            }
        };
        timer.schedule(task,10000);
        final String text = My6love.getText(messageField);
        if (!text.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject();
                // The recipient uid is taken from the loaded profile.
                jsonObject.put("uid", userProfile.getInt("uid")).put("message", text);
                new NetworkRequest(this, jsonObject).execute("https://www.app-server.example/post/message.php");
                // Cleared as soon as the request starts, not when the server answers.
                messageField.setText(null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActionComplete(final String json) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // For example, the first response after onCreate finds profile null and takes
                    // the first branch. A later reply containing "messages" takes the second, and
                    // any other later reply changes nothing.
                    if(ProfileActivity.profile==null) {
                        ProfileActivity.profile = new JSONObject(json);
                        // org.json's getString turns a JSON null into the text "null", so
                        // hasPhotos is false when the gallery is null.
                        ProfileActivity.hasPhotos = !ProfileActivity.profile.getString("gallery").equals("null");
                        userProfile = ProfileActivity.profile.getJSONObject("profile");
                        showProfile();
                        if(args.containsKey("action") && args.getString("action").equals("messages")) {
                            showMessages();
                            ProfileActivity.messageField.setVisibility(View.VISIBLE);
                        } else {
                            // getJSONArray throws when "updates" is missing, so the catch skips
                            // the list but the bar is still hidden below.
                            updates = ProfileActivity.profile.getJSONArray("updates");
                            if (updates != null)
                                showUpdates();
                        }
                    } else if(json.contains("messages")){
                        // Replaces any earlier messages array in the shared profile.
                        ProfileActivity.profile.putOpt("messages",new JSONObject(json).getJSONArray("messages"));
                        showMessages();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after every response, including ones that fail to parse.
                loadingBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        isForeground=true;
        try {
            // Redraws from stored data after returning to the screen. Before the first response
            // both calls draw nothing, and in conversation mode only the header is redrawn.
            showProfile();
            showUpdates();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isForeground=false;
    }

    private void showMessages()
    {
        try {
            if(ProfileActivity.profile.has("messages")) {
                if (ProfileActivity.profile.get("messages") != null) {
                    listView.setAdapter(new ProfileActivity.ConversationAdapter(getContext(), ProfileActivity.Conversations.fromJSON(ProfileActivity.profile.getJSONArray("messages"))));
                    // Scrolls to the last row of the conversation.
                    listView.setSelection(listView.getCount()-1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Declares JSONException, so a missing key reaches the caller, while missing or detached views
     * are swallowed below.
     */
    private void showProfile() throws JSONException {
        if(userProfile==null)
            return;
        try {
            name.setText(userProfile.getString("name"));
            gender.setText(userProfile.getString("gender"));
            location.setText(My6love.showLocation(userProfile.getString("location")));
            profilePicture.setVisibility(View.VISIBLE);

            profilePicture.setImageUrl("https://www.app-server.example/im.php?uid=" + userProfile.getInt("uid") + "&height=96&width=96", My6love.getImageLoader());
        } catch (IllegalStateException | NullPointerException e){
            // views are not available, nothing to show
        }
    }

    private void showUpdates() {
        if (updates != null) {
            // The adapter is rebuilt from the whole stored array on every call.
            UpdatesFragment.UpdatesAdapter adapter = new UpdatesFragment.UpdatesAdapter(getContext(), UpdatesFragment.UpdateObject.fromJSON(updates), false);
            listView.setAdapter(adapter);
        }
    }

}
