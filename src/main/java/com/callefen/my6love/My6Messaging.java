/*
 * Turns Firebase data messages into system notifications and reports refreshed tokens to the
 * server. onMessageReceived prepares a shared Notification.Builder, adding a channel on Android O
 * and later, then dispatches on the "type" key. Chat messages are first stored in the local
 * t_messages table and then shown, possibly as an inbox listing unread senders. Comment and follow
 * events only post a notification that opens the related screen. The builder, manager and payload
 * fields are filled at the start of onMessageReceived, so the private show and add methods must
 * only run after that.
 */
package com.callefen.my6love;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class My6Messaging extends FirebaseMessagingService {
    /**
     * These are set anew by each onMessageReceived call and read by the helper methods below;
     * nothing in them is meant to carry over between messages.
     */
    private Notification.Builder builder;
    private NotificationManager manager;
    private Map<String,String> message;

    // Save token to the server
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // This opens the shared context and database, which NetworkRequest needs to check
        // connectivity and to read the logged-in user for its cookie.
        My6love.getInstance(this);
        NetworkRequest request = new NetworkRequest();
        // There is no listener or post data, so the token reaches the server only as the Fcm-Token
        // header that NetworkRequest reads from FirebaseInstanceId. Without a network the call is
        // cancelled and nothing reports it.
        request.execute("https://www.dating-app.example/post/my6.php?rwh=token");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The service can start before any activity has run, so this makes sure My6love.getDb() is
        // set before addMessage and the count queries use it.
        My6love.getInstance(this);
        message = remoteMessage.getData();

        // Ignore messages without a payload
        if (message.size() == 0) return;

        // Before Android O notifications have no channels. From O on, the channel is registered on
        // every message before the builder is bound to it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this);
        } else {
            CharSequence name = "notifications";

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL, name, importance);

            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLightColor(Color.argb(127,200,50,50));

            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(this, Constants.NOTIFICATION_CHANNEL);
        }
        // These settings are common to all three notification kinds; each type-specific method
        // adds the tap intent, title and text.
        builder.setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.large_notification_icon))
                .setSmallIcon(R.mipmap.my6_launcher);
        // A payload without "type", or with any other value, passes through the builder setup but
        // shows nothing.
        if (message.containsKey("type")) {
            switch (message.get("type")) {
                case "message":
                    // The message is stored before it is shown so that the unread count and inbox
                    // lines include it.
                    addMessage();
                    showMessage();
                    break;
                case "comment":
                    showCommentNotification();
                    break;
                case "follow":
                    showFollowNotification();
                    break;
            }
        }
    }

    /**
     * Show simple message
     */
    private void showMessage() {
        Intent intent = new Intent(this, MessagesActivity.class);
        // This needs a numeric "uid"; a missing or non-numeric value throws NumberFormatException
        // before any notification is posted.
        intent.putExtra("uid", Integer.parseInt(message.get("uid")));
        intent.putExtra("name", message.get("name"));
        intent.setAction(Constants.ACTION_CONVERSATION);
        // Request code 1 with FLAG_UPDATE_CURRENT keeps a single conversation pending intent and
        // overwrites its extras, so a tap opens the latest sender.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent)
                .setContentText(message.get("message"))
                .setContentTitle(message.get("uname"));

        // This counts every unread row, but getUnreadMessages groups by uid. With three unread
        // messages from two senders, the summary is formatted with 3 while only two lines are
        // added.
        int messageCount = getMessageCount();
        // Add expanded lines if there is more than one unread message
        if (messageCount > 1) {
            Notification.InboxStyle inboxStyle = new Notification.InboxStyle()
                    .setBigContentTitle(getString(R.string.notification_messages))
                    .setSummaryText(String.format(getString(R.string.notification_messages_summary), messageCount));
            Cursor cursor = getUnreadMessages();
            // The first row is read without a check; this is only reached when the count is above
            // 1, so the cursor is already on a row.
            do {
                inboxStyle.addLine(cursor.getString(0) + " : " + cursor.getString(1));
            } while (cursor.moveToNext());
            cursor.close();
            builder.setStyle(inboxStyle);
        }
        // Id 0 is shared with follow notifications, so a new message replaces a pending follow
        // notice and the reverse.
        manager.notify(0, builder.build());
    }

    /**
     * Show follow notifications
     */
    private void showFollowNotification() {
        Intent intent = new Intent(this, ProfileActivity.class);
        // The profile link ends in the sender's uname, which ProfileActivity takes as its title.
        intent.setData(Uri.parse("https://www.dating-app.example/" + message.get("uname")));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent)
                .setContentText(message.get("message"))
                .setContentTitle(message.get("uname"));
        manager.notify(0, builder.build());
    }

    /**
     * <h1>Save the message in the database</h1>
     * Save the message in the database for later viewing
     */
    private void addMessage() {
        ContentValues values = new ContentValues();
        // id is UNIQUE in t_messages, so a message delivered twice does not produce a second row.
        values.put("id", message.get("id"));
        values.put("uid", message.get("uid"));
        values.put("name", message.get("uname"));
        values.put("message", message.get("message"));
        // A value of 0 marks the row unread; both getMessageCount and getUnreadMessages select on
        // hasRead = 0.
        values.put("hasRead", 0);
        values.put("created", message.get("created"));
        try {
            My6love.getDb().insert("t_messages", null, values);
        } catch (SQLiteConstraintException e) {
            // Constraint fails when the message is already stored
            e.printStackTrace();
        }
    }

    /**
     * <h1>How many messages are unread</h1>
     * @return number of unread messages in the t_messages table
     */
    static int getMessageCount() {
        Cursor cursor = My6love.getDb().rawQuery("SELECT COUNT(*) FROM t_messages WHERE hasRead = ?", new  String[]{"0"});
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds on an empty table and
        // the result is then 0.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * <h1>List of unread messages</h1>
     * @return cursor to iterate over to get unread messages
     */
    private Cursor getUnreadMessages() {
        // Grouping by uid returns one row per sender, with name and message taken from one of that
        // sender's unread rows.
        Cursor cursor = My6love.getDb().query("t_messages",
                new String[]{"name", "message"},
                "hasRead = ?",
                new String[]{"0"},
                "uid", null, null);
        // The caller owns the cursor and must close it; when there are no rows it is returned
        // unpositioned.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * <h1>Show comment notification</h1>
     * Pushes a comment notification to user and opens the status update on click<br/>
     * The id makes sure that there is only one comment shown at a time for different statuses
     */
    private void showCommentNotification() {
        Intent intent = new Intent(this, UpdatesActivity.class);
        intent.setData(Uri.parse("https://www.dating-app.example/status/" + message.get("id")));
        // This needs a numeric id. Using it as both request code and notification id keeps one
        // notification per status, and a newer comment on the same status replaces the older one.
        int id = Integer.parseInt(message.get("id"));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent)
                .setContentTitle(message.get("uname"))
                .setContentText(message.get("message"));
        manager.notify(id, builder.build());
    }
}
