/*
 * Covers the screens reached from an update or a user: UpdatesActivity with comments,
 * ProfileActivity with details, updates, conversation and gallery, and MessagesActivity as the
 * inbox. Updates go straight into SiteServer with ids from 200000. Messages from other accounts
 * are posted over HTTP to message.php with the sender's cookies. Each screen opens with the site
 * address plus a path as intent data, and checks wait on views because replies arrive
 * asynchronously.
 */
package com.callefen.my6love;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import org.robolectric.Robolectric;

import site.SiteServer;

import static com.callefen.my6love.MainScreenTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One update with its comments, profiles, conversations, the gallery and the inbox. */
public class ProfileTest extends AppTest {

    private static SiteServer.Update update(SiteServer.User poster, String message, String... files) {
        SiteServer.Update update = new SiteServer.Update();
        update.id = 200000 + SiteServer.updates.size();
        update.uid = poster.uid;
        update.message = message;
        // Each file name also gets an empty byte array in SiteServer.images, so image requests for
        // it find an entry.
        for (String f : files) {
            update.files.add(f);
            SiteServer.images.put(f, new byte[0]);
        }
        SiteServer.updates.add(update);
        return update;
    }

    /** A message sent on the site, as the other user's app would send it. */
    private static void message(SiteServer.User from, SiteServer.User to, String text) throws Exception {
        // Gives the sender a known session id and sends it with the uid in the Cookie header, so
        // the post counts as that user's.
        from.sid = "sid" + from.uid;
        HttpURLConnection con = (HttpURLConnection) new URL(Constants.ADDRESS_POST + "message.php").openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Cookie", "uid=" + from.uid + "; sid=" + from.sid);
        // The body is one form field, data, holding JSON with the recipient uid and the text.
        // Opening the input stream waits for the reply.
        con.getOutputStream().write(("data=" + new JSONObject().put("uid", to.uid).put("message", text)).getBytes());
        con.getInputStream().close();
    }

    /** A profile screen, once the profile has loaded. */
    private static ProfileActivity profileOf(SiteServer.User user) {
        ProfileActivity activity = open(ProfileActivity.class, new Intent().setData(Uri.parse(Constants.ADDRESS + user.name)));
        // The name view showing this user's name marks that the profile reply has been applied,
        // not just that the screen opened.
        waitFor(() -> ((TextView) activity.findViewById(R.id.name)).getText().toString().equals(user.name));
        return activity;
    }

    private static ListView list(Activity activity) {
        // Returns the view with id listView at once, without waiting for rows.
        return activity.findViewById(R.id.listView);
    }

    @Test
    public void updateWithCommentsAndCommenting() throws Exception {
        SiteServer.User me = signIn("Comment Writer");
        SiteServer.User poster = account("Picture Poster");
        SiteServer.Update update = update(poster, "Sunset", "sunset.jpg");
        // The italic tags must come out of the row as plain "First".
        update.comments.add(new JSONObject().put("id", 1).put("uid", poster.uid).put("uname", poster.name).put("message", "<i>First</i>"));
        UpdatesActivity activity = open(UpdatesActivity.class, new Intent().setData(Uri.parse(Constants.ADDRESS + "status/" + update.id)));
        waitShows(activity, "Sunset");
        assertTrue(shows(activity, poster.name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.picture).getVisibility());

        click(activity, "Comments");
        ListView comments = list(activity);
        assertEquals("First", ((TextView) row(comments, 0).findViewById(R.id.message)).getText().toString());
        shadowOf(comments).performItemClick(0);
        assertEquals(Constants.ADDRESS + poster.name, next(activity).getDataString());

        // Comment with an empty field posts nothing, and the comments stay shown. With text, the
        // click returns to the update, and the comment reaches the server under the signed-in
        // name.
        click(activity, "Comment");
        assertEquals(1, update.comments.size());
        assertTrue(shows(activity, "First"));
        type(activity, R.id.messageField, "Lovely");
        click(activity, "Comment");
        assertTrue(shows(activity, "Sunset"));
        waitFor(() -> update.comments.size() == 2);
        assertEquals(me.name, update.comments.get(1).getString("uname"));
        assertEquals("Lovely", update.comments.get(1).getString("message"));

        Intent link = new Intent(app, UpdatesActivity.class).setData(Uri.parse(Constants.ADDRESS + "status/" + update.id));
        // An update opened from an explicit intent and then recreated must still load.
        waitShows(Robolectric.buildActivity(UpdatesActivity.class, link).setup().recreate().get(), "Sunset");

        // Offline, another update never loads: it shows nothing of the last one, and Comments waits.
        SiteServer.Update other = update(poster, "Moonrise");
        // Clearing the active network info is how the app is made to see no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        UpdatesActivity offline = open(UpdatesActivity.class, new Intent().setData(Uri.parse(Constants.ADDRESS + "status/" + other.id)));
        assertFalse(shows(offline, "Sunset"));
        click(offline, "Comments");
        assertTrue(offline.getSupportFragmentManager().findFragmentById(R.id.mainContent) instanceof UpdatesActivity.StatusUpdateFragment);
    }

    @Test
    public void profileShowsDetailsAndUpdatesInPlace() {
        signIn("Profile Viewer");
        SiteServer.User first = account("First Profile");
        SiteServer.User other = account("Other Profile");
        other.location = "Ibadan, Nigeria";
        other.gender = "Male";
        SiteServer.Update update = update(other, "Hello from Ibadan");
        // A first profile is loaded before the second, so the second screen has to show its own
        // user's details. The gender and location are matched as exact texts, so location shows
        // only "Ibadan".
        profileOf(first);

        ProfileActivity activity = profileOf(other);
        assertTrue(shows(activity, "Male"));
        assertTrue(shows(activity, "Ibadan"));
        ListView updates = list(activity);
        assertEquals(1, updates.getAdapter().getCount());
        // A click on the single update shows it as StatusUpdateFragment inside ProfileActivity
        // rather than starting another screen.
        shadowOf(updates).performItemClick(0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.mainContent) instanceof UpdatesActivity.StatusUpdateFragment);
        waitShows(activity, "Hello from Ibadan");
    }

    @Test
    public void conversationShowsAndSends() throws Exception {
        SiteServer.User me = signIn("Chat Starter");
        SiteServer.User other = account("Chat Partner");
        message(other, me, "Hi there");
        ProfileActivity activity = profileOf(other);
        // The messages action on another user's profile shows the conversation with their message.
        shadowOf(activity).clickMenuItem(R.id.action_messages);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.messageLinear).getVisibility());
        assertEquals("Hi there", ((TextView) row(list(activity), 0).findViewById(R.id.message)).getText().toString());

        type(activity, R.id.messageField, "Hello back");
        click(activity, "Send");
        // The sent text counts as shown once the list has a second row.
        waitFor(() -> list(activity).getAdapter().getCount() == 2);
        assertEquals("Hello back", ((TextView) row(list(activity), 1).findViewById(R.id.message)).getText().toString());

        ProfileActivity own = profileOf(me);
        // On one's own profile the same action opens the inbox instead.
        shadowOf(own).clickMenuItem(R.id.action_messages);
        assertEquals("MessagesActivity", startedClass(next(own)));
    }

    @Test
    public void galleryShowsPhotosOrSaysThereAreNone() {
        signIn("Gallery Viewer");
        SiteServer.User artist = account("Photo Artist");
        SiteServer.Update update = update(artist, "Two shots", "a.jpg", "b.jpg");
        ProfileActivity activity = profileOf(artist);
        shadowOf(activity).clickMenuItem(R.id.action_gallery);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.mainContent).getView() instanceof GridView);
        GridView grid = (GridView) activity.getSupportFragmentManager().findFragmentById(R.id.mainContent).getView();
        // The gallery is a three-column grid with one cell per file. Clicking the second photo
        // opens the status page of the update holding it.
        assertEquals(3, grid.getNumColumns());
        assertEquals(2, grid.getAdapter().getCount());
        shadowOf(grid).performItemClick(1);
        assertEquals(Constants.ADDRESS + "status/" + update.id, next(activity).getDataString());

        SiteServer.User plain = account("No Photos");
        ProfileActivity empty = profileOf(plain);
        shadowOf(empty).clickMenuItem(R.id.action_gallery);
        // A user whose updates carry no files gets the empty text.
        waitShows(empty, "User has no photos");
    }

    @Test
    public void inboxListsPartnersAndOpensConversation() throws Exception {
        SiteServer.User me = signIn("Inbox Owner");
        SiteServer.User early = account("Early Writer");
        SiteServer.User late = account("Late Writer");
        message(late, me, "Are you there?");
        // Two local rows: the early one is read, the late one unread. Generated account names hold
        // only letters and digits, so quoting them straight into SQL is enough here.
        My6love.getDb().execSQL("INSERT INTO t_messages(id, uid, name, message, hasRead, created) VALUES "
                + "(1, " + early.uid + ", '" + early.name + "', 'old news', 1, 0), "
                + "(2, " + late.uid + ", '" + late.name + "', 'Are you there?', 0, 0)");
        MessagesActivity inbox = open(MessagesActivity.class, new Intent());
        AbsListView list = list(inbox);
        assertEquals(2, list.getAdapter().getCount());
        // The unread row with the higher id must come first, and only it shows messageStatus.
        View newest = row(list, 0);
        assertEquals(late.name, ((TextView) newest.findViewById(R.id.personName)).getText().toString());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.messageStatus).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.messageStatus).getVisibility());
        // Reusing the unread row as the convert view must hide the status again, so the adapter
        // resets it on every bind.
        assertEquals(View.GONE, list.getAdapter().getView(1, newest, list).findViewById(R.id.messageStatus).getVisibility());

        shadowOf(list).performItemClick(0);
        Intent conversation = next(inbox);
        // Choosing the conversation must leave My6Messaging's unread count at zero.
        assertEquals(0, My6Messaging.getMessageCount());
        // The inbox's intent opens ProfileActivity straight into the conversation, where a reply
        // can be sent.
        ProfileActivity chat = open(ProfileActivity.class, conversation);
        waitShows(chat, "Are you there?");
        assertEquals(View.VISIBLE, chat.findViewById(R.id.messageLinear).getVisibility());
        type(chat, R.id.messageField, "Yes");
        click(chat, "Send");
        waitShows(chat, "Yes");

        shadowOf(inbox).clickMenuItem(android.R.id.home);
        // The host records no navigateUpTo; Up goes to the parent that the manifest names.
        assertEquals("My6Activity", startedClass(NavUtils.getParentActivityIntent(inbox)));
    }

    @Test
    public void emptyInboxSaysNoMessages() {
        signIn("Lonely Person");
        MessagesActivity inbox = open(MessagesActivity.class, new Intent());
        // With no stored messages, the inbox shows the no_messages string.
        waitShows(inbox, inbox.getString(R.string.no_messages));
    }
}
