/*
 * Tests push handling by building RemoteMessage data maps and passing them straight to a
 * Robolectric-created My6Messaging service. Each test then checks the result through three things:
 * the notifications posted, as seen through Robolectric's NotificationManager shadow; the stored
 * message count; and the screen each notification's content intent would open. Sign-in, accounts,
 * activity opening and waiting come from AppTest, with site.SiteServer as the backend whose
 * updates and users the tests read and add to.
 */
package com.callefen.my6love;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import site.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages as the platform hands them to the app's messaging service. */
public class PushTest extends AppTest {
    private My6Messaging service;
    private NotificationManager notifications;

    @Before
    public void createService() {
        // create() runs the service's onCreate before get() returns it, and the @Before hook runs
        // before each test, so every test works on a fresh service.
        service = Robolectric.buildService(My6Messaging.class).create().get();
        notifications = app.getSystemService(NotificationManager.class);
    }

    /**
     * Arguments are key, value pairs, so push("type", "follow") adds one entry and push() sends a
     * message with no data at all. An odd count fails at data[i + 1] with
     * ArrayIndexOutOfBoundsException.
     */
    private void push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("app");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        service.onMessageReceived(message.build());
    }

    private void chat(String id, String uid, String uname, String text) {
        // The created value is fixed, so chat messages differ only in id, sender and text.
        push("type", "message", "id", id, "uid", uid, "uname", uname, "message", text, "created", "1700000000");
    }

    private static Intent opens(Notification notification) {
        // Reads the Intent wrapped by the PendingIntent without sending it, so the target screen
        // and its data can be checked without starting anything.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void chatMessageIsStoredAndNotified() {
        signIn("Push Reader");
        chat("7", "12", "sender", "Hi!");
        // A single chat message is expected as the notification with id 0.
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("sender", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi!", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("MessagesActivity", startedClass(opens(shown)));
        assertEquals(1, My6Messaging.getMessageCount());
        NavigationView nav = open(My6Activity.class, new Intent()).findViewById(R.id.nav_view);
        // The drawer's Messages item shows the stored count in parentheses, so one stored message
        // reads "Messages (1)".
        assertEquals("Messages (1)", nav.getMenu().findItem(R.id.nav_messages).getTitle().toString());
    }

    @Test
    public void repeatedIdIsStoredOnceAndSeveralUnreadShowInboxStyle() {
        chat("8", "12", "first", "one");
        // Pushing id 8 a second time must leave the count at 1. With only one message the
        // notification carries no inbox lines.
        chat("8", "12", "first", "one");
        assertEquals(1, My6Messaging.getMessageCount());
        assertEquals(null, shadowOf(notifications).getNotification(0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        chat("9", "12", "first", "two");
        chat("10", "13", "second", "three");
        Notification shown = shadowOf(notifications).getNotification(0);
        // After ids 9 and 10, the inbox style is expected to have two lines while its summary
        // counts all three unread messages.
        assertEquals(2, shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertEquals("3 unread messages", shown.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    @Test
    public void commentAndFollowOpenTheirScreens() throws Exception {
        SiteServer.Update commented = new SiteServer.Update();
        // The id grows with the list size, so an updates list of size 5 gives 300005, and each
        // update added this way gets a new id.
        commented.id = 300000 + SiteServer.updates.size();
        commented.uid = account("Update Poster").uid;
        commented.message = "Commented update";
        SiteServer.updates.add(commented);
        push("type", "comment", "id", "" + commented.id, "uname", "critic", "message", "critic commented");
        // Comment notifications are expected under the update's own id rather than 0.
        Intent update = opens(shadowOf(notifications).getNotification(commented.id));
        assertEquals("UpdatesActivity", startedClass(update));
        assertEquals("https://www.dating-app.example/status/" + commented.id, update.getDataString());
        newProcess();
        // The saved intent must still open the update and show its text after newProcess.
        waitShows(open(UpdatesActivity.class, update), "Commented update");
        push("type", "follow", "uname", "fan", "message", "fan follows you");
        Intent profile = opens(shadowOf(notifications).getNotification(0));
        assertEquals("ProfileActivity", startedClass(profile));
        // A follow links to the profile path built from uname alone.
        assertEquals("https://www.dating-app.example/fan", profile.getDataString());
    }

    @Test
    public void otherPushesStoreAndShowNothing() {
        // A push with no data, one with no type and one with an unknown type must all post nothing
        // and store nothing.
        push();
        push("id", "11", "message", "no type");
        push("type", "poke", "id", "12");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(0, My6Messaging.getMessageCount());
    }

    @Test
    public void newTokenReachesTheSite() throws Exception {
        SiteServer.User me = signIn("Token Owner");
        newProcess();
        service.onNewToken("fresh");
        // The site is expected to receive the process's FirebaseInstanceId token, not the string
        // handed to onNewToken. waitFor polls until the signed-in user's fcmToken matches it.
        waitFor(() -> FirebaseInstanceId.getInstance().getToken().equals(me.fcmToken));
    }
}
