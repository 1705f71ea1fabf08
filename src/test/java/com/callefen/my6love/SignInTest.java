/*
 * Drives the sign-in flows through Robolectric activities, chaining each screen by opening the
 * intent the previous one started. SplashActivity routes to SignupActivity or My6Activity
 * depending on whether a user is stored, and also routes deep links to their screens. The tests
 * cover email/password and Facebook login, step-by-step registration checks, password reset and
 * logout, all against site.SiteServer accounts. The last two tests call My6love's validation and
 * formatting helpers directly.
 */
package com.callefen.my6love;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputEditText;
import android.view.View;

import com.facebook.AccessToken;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import site.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, links, sign in, Facebook, register, reset password, log out. */
public class SignInTest extends AppTest {

    private SignupActivity signupScreen() {
        // With no stored user, the splash screen's next intent is the signup screen, and it is
        // opened as SignupActivity.
        return open(SignupActivity.class, next(open(SplashActivity.class, new Intent(Intent.ACTION_MAIN))));
    }

    private SignupActivity submitLogin(String email, String password) {
        SignupActivity signup = signupScreen();
        type(signup, R.id.username, email);
        type(signup, R.id.password, password);
        click(signup, "Sign in");
        return signup;
    }

    /** Ends on the main screen with the signed-in user's name in the drawer header. */
    private void assertSignedIn(SignupActivity signup, String name) {
        // next(signup) is the intent the signup screen started, opened as the main screen. Signup
        // must also be finishing, so back does not return to it.
        My6Activity main = open(My6Activity.class, next(signup));
        assertTrue(signup.isFinishing());
        // The stored user list is ordered uid, name, sid, so index 1 is the name.
        assertEquals(name, My6love.getInstance(app).getUser().get(1));
        assertEquals(name, ((android.widget.TextView) main.findViewById(R.id.personName)).getText().toString());
    }

    @Test
    public void launchWithoutUserShowsSignup() {
        SignupActivity signup = signupScreen();
        assertNotNull(signup.findViewById(R.id.loginButton));
    }

    @Test
    public void launchWithUserShowsMain() {
        signIn("Stored User");
        assertEquals("My6Activity", startedClass(next(open(SplashActivity.class, new Intent(Intent.ACTION_MAIN)))));
    }

    @Test
    public void linksOpenTheirScreens() {
        // Each path is appended to Constants.ADDRESS. A status/N path goes to updates and a bare
        // name to a profile, while about.php and the empty path fall back to the main screen.
        String[][] links = {{"status/12", "UpdatesActivity"}, {"jane", "ProfileActivity"},
                {"about.php", "My6Activity"}, {"", "My6Activity"}};
        for (String[] link : links) {
            Uri uri = Uri.parse(Constants.ADDRESS + link[0]);
            Intent started = next(open(SplashActivity.class, new Intent(Intent.ACTION_VIEW, uri)));
            assertEquals(link[1], startedClass(started));
            // Only the updates and profile screens must receive the link itself as their data.
            if (!link[1].equals("My6Activity")) assertEquals(uri, started.getData());
        }
    }

    @Test
    public void signInWithEmailAndPassword() {
        SiteServer.User user = account("Ada Lovelace");
        SignupActivity signup = submitLogin(user.email, "secret");
        assertSignedIn(signup, user.name);
    }

    @Test
    public void signInAfterTurningTheScreen() {
        SiteServer.User user = account("Turning Ada");
        // recreate() rebuilds the activity as on a screen rotation, so login must still work on
        // the new instance.
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, new Intent(app, SignupActivity.class)).setup().recreate().get();
        type(signup, R.id.username, user.email);
        type(signup, R.id.password, "secret");
        click(signup, "Sign in");
        assertSignedIn(signup, user.name);
    }

    @Test
    public void wrongPasswordShowsSiteMessage() {
        SiteServer.User user = account("Bad Guess");
        SignupActivity signup = submitLogin(user.email, "wrong");
        waitShows(signup, "Wrong email or password");
        assertEquals(View.VISIBLE, signup.findViewById(R.id.mainContent).getVisibility());
        // A failed login must bring the form back and start no other screen.
        assertNull(shadowOf(signup).getNextStartedActivity());
    }

    @Test
    public void signInWithFacebook() {
        SignupActivity signup = signupScreen();
        // The LoginButton stub delivers the login result at once, succeeding with this current
        // token. The Graph stub answers id 4242, which the expected name fb4242 is built from.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "4242"));
        click(signup, "Continue with Facebook");
        assertSignedIn(signup, "fb4242");
    }

    @Test
    public void registerChecksEachFieldThenSignsIn() {
        SignupActivity signup = signupScreen();
        click(signup, "Register");
        // Each row holds the five field values, then the resource name of the one field expected
        // to show an error. Each row fixes the previous failure: "Ann" fails the name, "12345" the
        // phone, "ann@" the email, "abc" password1, and "secreT" password2 by mismatch.
        String[][] steps = {
                {"Ann", "", "", "", "", "personName"},
                {"Ann Smith", "12345", "", "", "", "phoneNumber"},
                {"Ann Smith", "08012345678", "ann@", "", "", "emailAddress"},
                {"Ann Smith", "08012345678", "ann@mail.example", "abc", "abc", "password1"},
                {"Ann Smith", "08012345678", "ann@mail.example", "secret", "secreT", "password2"}};
        int[] ids = {R.id.personName, R.id.phoneNumber, R.id.emailAddress, R.id.password1, R.id.password2};
        for (String[] step : steps) {
            for (int i = 0; i < ids.length; i++) type(signup, ids[i], step[i]);
            click(signup, "Next");
            for (int id : ids) {
                boolean expected = signup.getResources().getResourceEntryName(id).equals(step[5]);
                // Exactly the field named in step[5] must carry an error and every other field
                // must be clear. step[5] doubles as the assertion message.
                assertEquals(step[5], expected, ((TextInputEditText) signup.findViewById(id)).getError() != null);
            }
            // The second registration page stays hidden while any field fails.
            assertEquals(View.GONE, signup.findViewById(R.id.reg2).getVisibility());
        }
        // Correcting password2 makes every field valid, so Next now reveals reg2.
        type(signup, R.id.password2, "secret");
        click(signup, "Next");
        assertEquals(View.VISIBLE, signup.findViewById(R.id.reg2).getVisibility());
        click(signup, "Register");
        // The typed name "Ann Smith" is expected to become the account name "annsmith".
        assertSignedIn(signup, "annsmith");
        assertEquals("Female", SiteServer.byName("annsmith").gender);
    }

    @Test
    public void registeringAnEmailTwiceShowsSiteMessage() {
        SiteServer.User user = account("Taken Mail");
        SignupActivity signup = signupScreen();
        click(signup, "Register");
        type(signup, R.id.personName, "Other Person");
        type(signup, R.id.phoneNumber, "08012345678");
        type(signup, R.id.emailAddress, user.email);
        type(signup, R.id.password1, "secret");
        type(signup, R.id.password2, "secret");
        click(signup, "Next");
        click(signup, "Register");
        waitShows(signup, "This email is already registered");
    }

    @Test
    public void resetPasswordSendsOnlyAnEmail() {
        SiteServer.User user = account("Forgot Pass");
        SignupActivity signup = signupScreen();
        click(signup, "Forgot password");
        click(signup, "Reset password");
        // With an empty email, Reset password must not show the loading bar.
        assertEquals(View.GONE, signup.findViewById(R.id.loadingBar).getVisibility());
        type(signup, R.id.username, user.email);
        click(signup, "Reset password");
        waitShows(signup, "A link to reset your password was sent to " + user.email);
        signup.onBackPressed();
        // Back leaves the reset form and shows the login button again.
        assertNotNull(signup.findViewById(R.id.loginButton));
    }

    @Test
    public void logoutClearsTablesAndReturnsToSignup() {
        signIn("Leaving User");
        // Inserting an unread message straight into t_messages gives logout something to clear,
        // and the count must then be 0.
        My6love.getDb().execSQL("INSERT INTO t_messages(id, uid, name, message, hasRead, created) VALUES (1, 2, 'x', 'hi', 0, 0)");
        My6Activity main = open(My6Activity.class, new Intent());
        shadowOf(main).clickMenuItem(R.id.action_logout);
        assertTrue(main.isFinishing());
        assertTrue(My6love.getInstance(app).getUser().isEmpty());
        assertEquals(0, My6Messaging.getMessageCount());
        // Logout starts the splash screen, which must go to signup now that the user list is
        // empty.
        SplashActivity splash = open(SplashActivity.class, next(main));
        assertEquals("SignupActivity", startedClass(next(splash)));
    }

    @Test
    public void validationRules() {
        assertTrue(My6love.isNameValid("Ann B"));
        assertFalse(My6love.isNameValid("AnnB"));
        assertFalse(My6love.isNameValid("A B"));
        assertTrue(My6love.isPhoneValid("08012345678"));
        assertFalse(My6love.isPhoneValid("+234 80 1"));
        assertFalse(My6love.isPhoneValid("phone-number"));
        // An empty email passes this check. For passwords, five characters pass and four fail, and
        // the match check is case-sensitive.
        assertTrue(My6love.isEmailValid(""));
        assertTrue(My6love.isEmailValid("a@b.example"));
        assertFalse(My6love.isEmailValid("a@"));
        assertTrue(My6love.isPasswordValid("12345"));
        assertFalse(My6love.isPasswordValid("1234"));
        assertTrue(My6love.passwordMatch("abcde", "abcde"));
        assertFalse(My6love.passwordMatch("abcde", "abcdE"));
    }

    @Test
    public void locationAndUserRules() {
        assertEquals("Lagos", My6love.showLocation("Lagos, Nigeria"));
        // The text before the first comma is kept, the literal string "null" gives an empty
        // string, and text without a comma is returned whole.
        assertEquals("", My6love.showLocation("null"));
        assertEquals("Accra", My6love.showLocation("Accra"));
        assertTrue(My6love.getInstance(app).getUser().isEmpty());
        SiteServer.User user = signIn("Order Check");
        // After signIn, the stored user is the uid as text, the name and the sid, in that order.
        assertEquals(Arrays.asList(String.valueOf(user.uid), user.name, user.sid), new ArrayList<>(My6love.getInstance(app).getUser()));
    }
}
