/*
 * Hosts the messages screen. It exposes the signed-in user and the shared database in public
 * static fields, then adds a MessagesFragment on a fresh start only.
 */
package com.callefen.my6love;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.callefen.my6love.fragments.MessagesFragment;

import java.util.ArrayList;

public class MessagesActivity extends AppCompatActivity {
    public static SQLiteDatabase db;
    public static ArrayList<String> user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        user = My6love.getInstance(this).getUser();
        db = My6love.getDb();

        // Skipped after recreation because the restored state already holds the fragment, which
        // would otherwise be added twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.mainContent, new MessagesFragment())
                    .commit();
        }
    }

}
