/*
 * Puts the login form into mainContent on first creation only, and shows the register and
 * password-reset forms over it on the back stack. A receiver on the local broadcast manager lives
 * from onCreate to onDestroy. It turns the login broadcast's JSON into a row of the user table,
 * then starts My6Activity and closes this screen. My6love.getInstance runs in onCreate before the
 * receiver is registered, because the receiver writes through My6love.getDb().
 */
package com.callefen.my6love;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.callefen.my6love.fragments.LoginFragment;
import com.callefen.my6love.fragments.PasswordFragment;
import com.callefen.my6love.fragments.RegisterFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen. Login, register and password reset share mainContent; every successful sign-in
 * arrives as the local Constants.ACTION_LOGIN broadcast, whose "user" extra is stored as the
 * signed-in user before the main screen opens.
 */
public class SignupActivity extends AppCompatActivity {

    /**
     * A missing uid, name or sid makes getString throw before the insert, so nothing is stored and
     * the screen stays open; the exception is only printed.
     */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                JSONObject user = new JSONObject(intent.getStringExtra("user"));
                ContentValues values = new ContentValues();
                values.put(My6Contract.COLUMN_UID, user.getString("uid"));
                values.put(My6Contract.COLUMN_NAME, user.getString("name"));
                values.put(My6Contract.COLUMN_SID, user.getString("sid"));
                // insert returns -1 rather than throwing if a table constraint rejects the row,
                // and the screen still moves on.
                My6love.getDb().insert(My6Contract.TABLE_USER, null, values);

                startActivity(new Intent(SignupActivity.this, My6Activity.class));
                // Finishing removes the sign-in screen, so Back from the main screen does not come
                // back here.
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        My6love.getInstance(this);

        // On recreation the fragment manager restores the shown fragment.
        if (savedInstanceState == null)
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.mainContent, new LoginFragment())
                    .commit();

        // Only broadcasts sent through LocalBroadcastManager in this process reach the receiver.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(loginReceiver, new IntentFilter(Constants.ACTION_LOGIN));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
    }

    /**
     * The View argument is the signature a layout onClick handler takes, and no Java code calls
     * it, hence the suppression.
     */
    @SuppressWarnings("unused")
    public void register(View v) {
        showForm(new RegisterFragment());
    }

    @SuppressWarnings("unused")
    public void resetPassword(View v) {
        showForm(new PasswordFragment());
    }

    // The back-stack entry lets Back return to the login form.
    private void showForm(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.mainContent, fragment)
                .addToBackStack(null)
                .commit();
    }
}
