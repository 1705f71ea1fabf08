/*
 * Handles the app's entry point. Deep links go straight to the status, profile or main screen. A
 * normal launch first contacts the server, then opens the main screen when a user is stored and
 * sign-up otherwise.
 */
package com.callefen.my6love;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity implements NetworkListener {

    private My6love my6love;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getSupportActionBar().hide();

        my6love = My6love.getInstance(this);
        handler = new Handler();

        // Links opened from outside go straight to the matching screen
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // if a link is clicked
            Intent target = new Intent(this, My6Activity.class);
            String url = intent.getDataString();
            String lastWord = url.substring(url.lastIndexOf("/") + 1);
            // For example, a link containing status/42 opens UpdatesActivity and one ending in
            // /jane opens ProfileActivity, while one ending in / or in /about.html falls back to
            // My6Activity.
            if (url.contains("status/")) {
                target = new Intent(this, UpdatesActivity.class);
                target.setData(intent.getData());
            } else if (!lastWord.isEmpty() && !lastWord.contains(".")) {
                target = new Intent(this, ProfileActivity.class);
                target.setData(intent.getData());
            }
            startActivity(target);
            finish();
        } else {
            // get info and pass information on to run()
            NetworkRequest request = new NetworkRequest(this);
            // Without a network the request is cancelled before it runs, and onActionComplete is
            // not called.
            request.execute("https://www.dating-app.example/");
        }
    }

    @Override
    public void onActionComplete(String json) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The response is ignored; only whether t_user holds a row decides which screen
                // opens.
                Class activity = SignupActivity.class;

                if (!my6love.getUser().isEmpty()) {
                    activity = My6Activity.class;
                }
                Intent intent = new Intent(SplashActivity.this, activity);
                startActivity(intent);
                finish();
            }
        });
    }
}
