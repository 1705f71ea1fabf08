/*
 * Drives My6Activity against SiteServer. Each test signs in a fresh account through AppTest and
 * puts users, updates or notifications straight into the server's collections. It then opens the
 * main screen and checks views, started intents and server state. The helpers fire drawer items,
 * wait for the list in mainContent to get rows, find rows by their adapter item, and build
 * updates. Replies arrive off the main thread, so checks go through waitFor, which polls and idles
 * the main looper between tries.
 */
package com.callefen.my6love;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.callefen.my6love.fragments.UserListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import site.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen and what its drawer, menu and buttons open. */
public class MainScreenTest extends AppTest {

    /**
     * An empty intent carries no profile or search action, so the screen shows its default feed.
     */
    private My6Activity main() {
        return open(My6Activity.class, new Intent());
    }

    /** Taps the items one after another, before anything else runs. */
    private static void drawerItem(My6Activity main, int... items) {
        // Each item fires with the drawer opened at once, and the looper idles only after the
        // loop. A later item's transaction is therefore queued before an earlier item's network
        // reply is handled; notificationsList relies on this to leave a list while its request is
        // in flight.
        for (int item : items) {
            ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            // What a tap on the item does: the menu performs it through the navigation listener.
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        }
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    private static int noInternetReceivers(My6Activity main) throws Exception {
        // Reads LocalBroadcastManager's private action map by reflection. The map has no entry
        // until a receiver is registered for NO_INTERNET, so get would return null; callers count
        // only after the screen has registered one.
        java.lang.reflect.Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        return ((java.util.Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(main))).get(Constants.NO_INTERNET).size();
    }

    /** The list or grid that the fragment in mainContent shows, once it has rows. */
    private static AbsListView list(Activity activity) {
        // The one-slot array lets the lambda hand the found view back out.
        AbsListView[] list = new AbsListView[1];
        waitFor(() -> {
            android.support.v4.app.Fragment f = ((android.support.v4.app.FragmentActivity) activity)
                    .getSupportFragmentManager().findFragmentById(R.id.mainContent);
            View v = f == null ? null : f.getView();
            // If the fragment's root is itself a list, that root is used; otherwise the view with
            // id listView inside it. An empty adapter keeps the wait going, so a screen that never
            // gets rows times out here.
            list[0] = v instanceof AbsListView ? (AbsListView) v : v == null ? null : v.findViewById(R.id.listView);
            return list[0] != null && list[0].getAdapter() != null && !list[0].getAdapter().isEmpty();
        });
        return list[0];
    }

    /** Position of the first row matching the test. */
    static <T> int position(AbsListView list, Predicate<T> test) {
        // Each item is cast to T unchecked. A lambda typed for the wrong row class fails with
        // ClassCastException on the first item rather than skipping it.
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            @SuppressWarnings("unchecked") T item = (T) adapter.getItem(i);
            if (test.test(item)) return i;
        }
        throw new AssertionError("no such row");
    }

    static View row(AbsListView list, int position) {
        // No recycled view is passed, so the adapter has to fill every field of a fresh row; the
        // inbox test passes a used row to check recycling.
        return list.getAdapter().getView(position, null, list);
    }

    private static SiteServer.Update update(SiteServer.User poster, String message, int comments, int files) throws Exception {
        SiteServer.Update update = new SiteServer.Update();
        // Ids begin at 100000 plus the current count. They stay apart from ProfileTest's 200000
        // range and from each other as long as updates are only added.
        update.id = 100000 + SiteServer.updates.size();
        update.uid = poster.uid;
        update.message = message;
        // Every comment is by the poster, and every file entry is the same name; only the counts
        // matter to the feed rows.
        for (int i = 0; i < comments; i++)
            update.comments.add(new JSONObject().put("id", i).put("uid", poster.uid).put("uname", poster.name).put("message", "c" + i));
        for (int i = 0; i < files; i++) update.files.add("none.jpg");
        SiteServer.updates.add(update);
        return update;
    }

    @Test
    public void headerShowsUserAndUnreadCount() {
        // Of the three stored messages, two have hasRead 0, so the drawer title must count only
        // unread rows: "Messages (2)". Tapping the header picture opens ProfileActivity with the
        // site address plus the user's name as data.
        SiteServer.User me = signIn("Header Person");
        My6love.getDb().execSQL("INSERT INTO t_messages(id, uid, name, message, hasRead, created) VALUES (1, 2, 'a', 'hi', 0, 0), (2, 3, 'b', 'yo', 0, 0), (3, 3, 'b', 'old', 1, 0)");
        My6Activity main = main();
        assertEquals(me.name, ((TextView) main.findViewById(R.id.personName)).getText().toString());
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("Messages (2)", nav.getMenu().findItem(R.id.nav_messages).getTitle().toString());
        nav.getHeaderView(0).findViewById(R.id.profilePicture).performClick();
        Intent profile = next(main);
        assertEquals("ProfileActivity", startedClass(profile));
        assertEquals(Constants.ADDRESS + me.name, profile.getDataString());
    }

    @Test
    public void bannerLoadsAndOfflineNoticeShows() {
        signIn("Offline Person");
        My6Activity main = main();
        assertNotNull(main.findViewById(R.id.bannerView).getBackground());
        // The loading bar is forced visible first, so the test sees the NO_INTERNET broadcast hide
        // it as well as show the network error.
        main.findViewById(R.id.loadingBar).setVisibility(View.VISIBLE);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(Constants.NO_INTERNET));
        waitShows(main, main.getString(R.string.error_network));
        assertEquals(View.GONE, main.findViewById(R.id.loadingBar).getVisibility());
    }

    @Test
    public void recreatedProfileScreenKeepsOneProfileAndOneReceiver() throws Exception {
        // ACTION_PROFILE with a url puts a profile fragment on the back stack. After recreate
        // there must still be exactly one entry and the same number of NO_INTERNET receivers, so
        // recreation must neither add the fragment again nor leave a second receiver.
        signIn("Turning Person");
        SiteServer.User shown = account("Shown Person");
        Intent intent = new Intent(Constants.ACTION_PROFILE).putExtra("url", Constants.ADDRESS + shown.name);
        ActivityController<My6Activity> controller = Robolectric.buildActivity(My6Activity.class, intent.setClass(app, My6Activity.class)).setup();
        int receivers = noInternetReceivers(controller.get());
        My6Activity main = controller.recreate().get();
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(receivers, noInternetReceivers(main));
    }

    @Test
    public void failedRequestAnswersOnceOnTheMainThread() {
        signIn("Unlucky Person");
        // Nothing is expected to listen on port 1, so the request fails. The callback must run
        // exactly once, on this main looper thread, with an empty string; an answer from another
        // thread is tagged so the assertion shows it.
        Thread mainThread = Thread.currentThread();
        List<String> answers = new ArrayList<>();
        new NetworkRequest(s -> answers.add(Thread.currentThread() == mainThread ? s : "off main: " + s)).execute("https://localhost:1/");
        waitFor(() -> !answers.isEmpty());
        assertEquals(Collections.singletonList(""), answers);
    }

    @Test
    public void imageCacheHoldsFourMegabytesOfBitmaps() throws Exception {
        // Each 1024 x 1024 ARGB_8888 bitmap takes 1024 * 1024 * 4 = 4 MB. A cache limited to 4 MB
        // of bitmaps must evict "first" when "second" is stored. The cache is read from
        // ImageLoader's private mCache field.
        My6love.getInstance(app);
        java.lang.reflect.Field field = ImageLoader.class.getDeclaredField("mCache");
        field.setAccessible(true);
        ImageLoader.ImageCache cache = (ImageLoader.ImageCache) field.get(My6love.getImageLoader());
        cache.putBitmap("first", Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888));
        cache.putBitmap("second", Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888));
        assertNull(cache.getBitmap("first"));
        assertNotNull(cache.getBitmap("second"));
    }

    @Test
    public void locationUpdatesArePosted() {
        SiteServer.User me = signIn("Moving Person");
        // The permission is granted before the screen opens, so its location request can be made.
        // The simulated fix then reaches location.php through DopeReceiver, and the server records
        // it on the account.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(6.5);
        location.setLongitude(3.4);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        // The server's coordinates stay null until a post arrives, so longitude being set marks
        // the post.
        waitFor(() -> me.longitude != null);
        assertEquals(6.5, me.latitude, 0);
        assertEquals(3.4, me.longitude, 0);
    }

    @Test
    public void feedListsUpdatesAndOpensThem() throws Exception {
        signIn("Feed Reader");
        SiteServer.User poster = account("Feed Poster");
        // Three updates cover the comment wording for 0, 1 and several comments. Only the update
        // with files shows a photo count. The first message's bold tags must come out as plain
        // text.
        SiteServer.Update none = update(poster, "no <b>comments</b>", 0, 0);
        SiteServer.Update one = update(poster, "one comment", 1, 2);
        SiteServer.Update many = update(poster, "many comments", 3, 0);
        My6Activity main = main();
        AbsListView list = list(main);
        Object[][] expected = {{none, "No comments", "no comments"}, {one, "1 comment", "one comment"}, {many, "3 comments", "many comments"}};
        for (Object[] e : expected) {
            SiteServer.Update u = (SiteServer.Update) e[0];
            // Rows are found by update id, not by position, because the feed order comes from the
            // app.
            View row = row(list, position(list, (com.callefen.my6love.fragments.UpdatesFragment.UpdateObject o) -> o.id == u.id));
            assertEquals(poster.name, ((TextView) row.findViewById(R.id.name)).getText().toString());
            assertEquals(e[2], ((TextView) row.findViewById(R.id.message)).getText().toString());
            assertEquals(e[1], ((TextView) row.findViewById(R.id.comments)).getText().toString());
            TextView photos = row.findViewById(R.id.fileCount);
            assertEquals(u == one ? View.VISIBLE : View.GONE, photos.getVisibility());
            if (u == one) assertEquals("2 photos", photos.getText().toString());
        }
        int position = position(list, (com.callefen.my6love.fragments.UpdatesFragment.UpdateObject o) -> o.id == one.id);
        // A row click opens the status page, and a tap on the row's picture opens the poster's
        // profile.
        shadowOf(list).performItemClick(position);
        assertEquals("https://www.social-site.example/status/" + one.id, next(main).getDataString());
        row(list, position).findViewById(R.id.profilePicture).performClick();
        assertEquals("https://www.social-site.example/" + poster.name, next(main).getDataString());
    }

    private static Uri image(int width, int height) throws Exception {
        // Writes a blank PNG of the given size to a temp file, giving a file Uri that a picker
        // result can carry.
        File file = File.createTempFile("pick", ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file);
    }

    @Test
    public void postingAnUpdate() throws Exception {
        SiteServer.User me = signIn("Status Writer");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        My6Activity main = main();
        int before = SiteServer.updates.size();
        click(main, "Post an update");
        // Post with an empty message must keep the form open, shown by Add photos still being
        // there.
        click(main, "Post");
        assertTrue(shows(main, "Add photos"));
        type(main, R.id.messageView, "Tea + cake & chat");
        click(main, "Post");
        waitFor(() -> SiteServer.updates.size() == before + 1);
        SiteServer.Update text = SiteServer.updates.get(before);
        assertEquals("Tea + cake & chat", text.message);
        // A second main screen must list the new update in its feed.
        AbsListView feed = list(main());
        position(feed, (com.callefen.my6love.fragments.UpdatesFragment.UpdateObject o) -> o.id == text.id);

        click(main, "Post an update");
        click(main, "Add photos");
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // The first pick arrives as the result's data Uri and the second as ClipData with two
        // items. The count goes from 1 to 3, so picks add up rather than replace each other.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image(2048, 1024)));
        assertTrue(shows(main, "1 files selected"));
        ClipData clip = ClipData.newRawUri("", image(300, 200));
        clip.addItem(new ClipData.Item(image(100, 100)));
        click(main, "Add photos");
        chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertTrue(shows(main, "3 files selected"));
        type(main, R.id.messageView, "Pictures & more + more");
        click(main, "Post");
        // Robolectric does not run started services by itself, so the queued intent is handed to
        // BackgroundSync and handled here synchronously. A text-only update, by contrast, was
        // posted without it.
        Intent sync = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(BackgroundSync.class, sync).create().handleIntent();
        waitFor(() -> SiteServer.updates.size() == before + 2);
        SiteServer.Update posted = SiteServer.updates.get(before + 1);
        assertEquals(me.uid, posted.uid);
        assertEquals("Pictures & more + more", posted.message);
        assertEquals(3, posted.files.size());
        BufferedImage first = ImageIO.read(new java.io.ByteArrayInputStream(SiteServer.images.get(posted.files.get(0))));
        // The 2048 x 1024 pick must reach the server scaled so that its longer side is 1024.
        assertEquals(1024, Math.max(first.getWidth(), first.getHeight()));
    }

    @Test
    public void notificationsList() throws Exception {
        SiteServer.User me = signIn("Noticed Person");
        SiteServer.User fan = account("Big Fan");
        // The first notification links to a user name and the second to status/7. Clicked, they
        // must open ProfileActivity and UpdatesActivity, each with the site address plus the link.
        SiteServer.notify(me.uid, fan, "<b>" + fan.name + "</b> follows you", fan.name);
        SiteServer.notify(me.uid, fan, "<b>" + fan.name + "</b> commented on your update", "status/7");
        My6Activity main = main();
        drawerItem(main, R.id.nav_notifications);
        AbsListView list = list(main);
        View row = row(list, 0);
        assertEquals(fan.name + " follows you", ((TextView) row.findViewById(R.id.notification)).getText().toString());
        shadowOf(list).performItemClick(0);
        Intent profile = next(main);
        assertEquals("ProfileActivity", startedClass(profile));
        assertEquals(Constants.ADDRESS + fan.name, profile.getDataString());
        shadowOf(list).performItemClick(1);
        Intent update = next(main);
        assertEquals("UpdatesActivity", startedClass(update));
        assertEquals(Constants.ADDRESS + "status/7", update.getDataString());
        // Home replaces the list on the back stack; popping it must bring back the same two
        // notifications.
        drawerItem(main, R.id.nav_home);
        main.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(2, list(main).getAdapter().getCount());

        // Changing the server's session id leaves the app's stored sid stale for the following
        // requests.
        me.sid = "expired";
        // Leaving before the reply arrives: it comes to a fragment without a view.
        drawerItem(main, R.id.nav_notifications, R.id.nav_home);
        // The reply reaches a fragment whose view is gone, and the screen's loading bar must still
        // end up hidden.
        waitFor(() -> main.findViewById(R.id.loadingBar).getVisibility() == View.GONE);
        drawerItem(main, R.id.nav_notifications);
        // Opened again with the sid still stale, the list shows its empty text instead of rows.
        waitShows(main, "No notifications");
    }

    @Test
    public void suggestionsFollowAndFollowing() throws Exception {
        SiteServer.User me = signIn("Follower Person");
        SiteServer.User star = account("Star Person");
        // The grid row must show only the part before the comma: "Abuja, Nigeria" becomes "Abuja".
        star.location = "Abuja, Nigeria";
        My6Activity main = main();
        drawerItem(main, R.id.nav_suggestions);
        AbsListView grid = list(main);
        View row = row(grid, position(grid, (com.callefen.my6love.fragments.UserListFragment.UsersObject o) -> o.uid == star.uid));
        assertEquals("Abuja", ((TextView) row.findViewById(R.id.location)).getText().toString());
        row.findViewById(R.id.followUser).performClick();
        // The follow tap is done once the server lists the star among the account's follows.
        waitFor(() -> me.following.contains(star.uid));

        drawerItem(main, R.id.nav_following);
        grid = list(main);
        // The following list holds only the followed star, and its row hides the follow button.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.followUser).getVisibility());
        shadowOf(grid).performItemClick(0);
        assertEquals("https://www.social-site.example/" + star.name, next(main).getDataString());

        // A UserListFragment given a users JSON array in its arguments shows those users, with
        // uname as the row's name.
        UserListFragment given = new UserListFragment();
        Bundle args = new Bundle();
        args.putString("users", new JSONArray().put(new JSONObject().put("uid", star.uid).put("uname", star.name).put("location", "Kano")).toString());
        given.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.mainContent, given).commitNow();
        assertEquals(star.name, ((TextView) row(list(main), 0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void shareAndHelp() {
        signIn("Sharing Person");
        My6Activity main = main();
        // Share must send ACTION_SEND with the share_text string, and Help must open the helpdesk
        // page.
        drawerItem(main, R.id.nav_share);
        Intent share = next(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
        drawerItem(main, R.id.nav_help);
        assertEquals(Constants.ADDRESS + "helpdesk", next(main).getDataString());
    }

    @Test
    public void searchListsMatchingUsers() {
        signIn("Searching Person");
        SiteServer.User found = account("Zebulon Quill");
        My6Activity main = main();
        shadowOf(main).clickMenuItem(R.id.action_search);
        // The account's name is built from the lowercased full name, so it contains "zebulon". A
        // My6Activity opened with ACTION_SEARCH and that query must list exactly this one account.
        My6Activity results = open(My6Activity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zebulon"));
        AbsListView grid = list(results);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(found.name, ((TextView) row(grid, 0).findViewById(R.id.name)).getText().toString());
    }
}
