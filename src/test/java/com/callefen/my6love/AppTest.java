package com.callefen.my6love;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import site.SiteServer;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app against the site stand-in, as a new process would start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static int accounts;
    protected Application app;

    @Before
    public void startSite() throws Exception {
        SiteServer.start();
        app = RuntimeEnvironment.getApplication();
        newProcess();
    }

    /** Clears the statics an earlier test or start left behind, as a new process has them. */
    protected static void newProcess() throws Exception {
        for (java.lang.reflect.Field field : My6love.class.getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            field.set(null, null);
        }
        ProfileActivity.profile = null;
        UpdatesActivity.update = null;
    }

    /** A new account on the site, with password "secret". */
    protected static SiteServer.User account(String fullName) {
        int n = ++accounts;
        String name = fullName.toLowerCase().replace(" ", "") + n;
        return SiteServer.newUser(fullName, name, name + "@mail.example", "secret");
    }

    /** A new account, stored as the signed-in user the way SignupActivity stores it. */
    protected SiteServer.User signIn(String fullName) {
        SiteServer.User user = account(fullName);
        user.sid = "sid" + user.uid;
        ContentValues values = new ContentValues();
        values.put("uid", user.uid);
        values.put("name", user.name);
        values.put("sid", user.sid);
        My6love.getInstance(app);
        My6love.getDb().insert(My6Contract.TABLE_USER, null, values);
        return user;
    }

    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("timed out");
    }

    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    /** Waits for the activity to start another one and returns its intent. */
    protected static Intent next(Activity from) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    protected static String startedClass(Intent intent) {
        return intent.getComponent().getShortClassName().replaceFirst(".*\\.", "");
    }

    /** The first shown TextView whose text is the given text, or null. */
    protected static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    protected static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    protected static void waitShows(Activity activity, String text) {
        waitFor(() -> shows(activity, text));
    }

    /** Clicks the shown text as a user would: on the nearest view that takes the click. */
    protected static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
