/*
 * Shows a user profile identified by the link in the launching intent, hosting ProfileFragment
 * and, on request, GalleryFragment in the mainContent container. The messages menu item opens the
 * inbox when the profile is the logged-in user's own. Otherwise it fills ProfileFragment's list
 * with the conversation from the loaded profile JSON and reveals the message field. Conversations
 * parses each message object, and ConversationAdapter renders it as an outgoing or incoming
 * bubble. The static profile, messageField and hasPhotos fields must be set before the menu items
 * are used.
 */
package com.callefen.my6love;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callefen.my6love.fragments.GalleryFragment;
import com.callefen.my6love.fragments.ProfileFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    private ArrayList<String> user;
    private String url;
    /**
     * These are static, so they are shared across instances and outlive any single activity; code
     * outside this class can read and assign them.
     */
    public static LinearLayout messageField;
    public static JSONObject profile;
    public static boolean hasPhotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // get url
        Intent intent = getIntent();
        // The intent must carry data, since a null URL fails at the substring call below; for
        // example, a link ending in /jane gives the title jane.
        url = intent.getDataString();
        // get user
        user = My6love.getInstance(this).getUser();
        // set title
        setTitle(url.substring(url.lastIndexOf("/")+1));
        // After a recreation the FragmentManager restores the fragment itself, so adding it only
        // on first creation avoids stacking a second copy.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            if (Constants.ACTION_CONVERSATION.equals(intent.getAction())) { //another check that we are sending a message
                bundle.putString("action", "messages");
            }
            ProfileFragment fragment = new ProfileFragment();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.mainContent, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_messages:
                try {
                    // This needs a logged-in user, because getUser returns an empty list
                    // otherwise, and a "profile" object with a uid. Matching uids mean users are
                    // viewing their own profile.
                    if (user.get(0).equals(profile.getJSONObject("profile").getString("uid"))) {
                        startActivity(new Intent(this, MessagesActivity.class));
                    } else {
                        // The server may send the literal string "null" instead of an array, and
                        // that case clears the list just like a missing key.
                        if (profile.has("messages") && !profile.getString("messages").equals("null")) {
                            ConversationAdapter adapter = new ConversationAdapter(this, Conversations.fromJSON(profile.getJSONArray("messages")));
                            ProfileFragment.listView.setAdapter(adapter);
                        } else {
                            ProfileFragment.listView.setAdapter(null);
                        }
                        messageField.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_gallery:
                if (hasPhotos) {
                    Bundle bundle = new Bundle();
                    // For example, a profile URL ending in /jane becomes one ending in
                    // /jane/gallery; addToBackStack lets Back return to the profile.
                    bundle.putString("url", url + "/gallery");
                    GalleryFragment fragment = new GalleryFragment();
                    fragment.setArguments(bundle);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.mainContent, fragment)
                            .addToBackStack(null)
                            .commit();
                } else {
                    View root = findViewById(R.id.mainContent);
                    Snackbar.make(root, "User has no photos", Snackbar.LENGTH_LONG).show();
                }
                break;
        }
        // This always defers to the superclass, whichever item was handled.
        return super.onOptionsItemSelected(item);
    }

    public static class Conversations {
        // If this is a message sent by me
        boolean isFrom;
        // ID of the messages
        int id;
        // Time the message was sent
        long created;
        // Message
        String message;

        Conversations(JSONObject jsonObject) {
            // Fields are read in order, so a JSONException leaves the rest at their defaults; for
            // example, a missing created leaves created 0 and message null.
            try {
                id = jsonObject.getInt("id");
                // isFrom arrives as a number, and any value other than 1 counts as a received
                // message.
                isFrom = jsonObject.getInt("isFrom") == 1;
                created = jsonObject.getLong("created");
                // fromHtml strips markup and decodes entities, so "&amp;" becomes "&".
                message = Html.fromHtml(jsonObject.getString("message")).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public static ArrayList<Conversations> fromJSON(JSONArray jsonArray) {
            ArrayList<Conversations> conversations = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // The constructor handles its own JSON errors, so this catch only skips array
                    // elements that are not objects.
                    conversations.add(new Conversations(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return conversations;
        }
    }
    public static class ConversationAdapter extends ArrayAdapter<Conversations> {

        public ConversationAdapter(Context context, ArrayList<Conversations> conversations) {
            // The resource id is 0 because getView inflates adapter_conversation itself.
            super(context, 0, conversations);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            //Get the data item from this position
            Conversations conversation = getItem(position);

            // Handle reused views
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_conversation, parent, false);
            }

            // Lookup fields for population
            TextView txtMessage = convertView.findViewById(R.id.message);
            TextView txtCreated = convertView.findViewById(R.id.dateTime);
            LinearLayout messageBackground = convertView.findViewById(R.id.messageHolder);

            // Populate the data into the template view using the data object
            txtMessage.setText(conversation.message);
            // created is in seconds; getPrettyTime multiplies it by 1000 before formatting it
            // relative to now.
            txtCreated.setText(My6love.getPrettyTime(conversation.created));
            // New params are built for each row so that a recycled view does not keep the gravity
            // of the row it showed before.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Outgoing messages align to the end, incoming ones to the start
            switch (conversation.isFrom? 1:0) {
                // Both branches set gravity and background, so a recycled view never keeps the
                // previous row's side or bubble.
                case 1:
                    params.gravity = Gravity.END;
                    messageBackground.setBackgroundResource(R.drawable.outgoing);
                    break;
                default:
                    params.gravity = Gravity.START;
                    messageBackground.setBackgroundResource(R.drawable.incoming);
            }
            messageBackground.setLayoutParams(params);
            // Return the completed view to render on screen
            return convertView;
        }
    }
}
