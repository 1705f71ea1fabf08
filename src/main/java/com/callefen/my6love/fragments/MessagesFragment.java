/*
 * Lists one row per conversation partner from the local t_messages table and marks a conversation
 * read when it is opened. The cursor comes from MessagesActivity.db in onCreate, belongs to
 * MessagesAdapter and is closed in onDestroy. Tapping a row opens ProfileActivity in conversation
 * mode for that partner's name and sets hasRead to 1 on all of that partner's rows.
 */
package com.callefen.my6love.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.callefen.my6love.Constants;
import com.callefen.my6love.MessagesActivity;
import com.callefen.my6love.My6love;
import com.callefen.my6love.ProfileActivity;
import com.callefen.my6love.R;

public class MessagesFragment extends Fragment implements AdapterView.OnItemClickListener {

    private MessagesAdapter adapter;
    /**
     * The container passed to onCreateView, used as the Snackbar anchor.
     */
    private ViewGroup rootScene;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The query runs once in onCreate, before any view exists, so the adapter outlives
        // recreated views.
        adapter = new MessagesAdapter(getContext(), getMessages());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        rootScene = container;

        ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter holds the cursor from getMessages, so it is closed here.
        adapter.getCursor().close();
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no rows, a "no messages" hint is shown instead of a bare empty list.
        if(adapter.getCount() == 0)
            Snackbar.make(rootScene, getString(R.string.no_messages), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // CursorAdapter returns its cursor moved to the tapped row, so the reads below come from
        // that row.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        Intent intent = new Intent(getContext(), ProfileActivity.class);
        intent.setAction(Constants.ACTION_CONVERSATION);
        intent.setData(Uri.parse("https://www.datingsite.example/" + cursor.getString(cursor.getColumnIndex("name"))));
        startActivity(intent);

        // This updates the database only; the cursor behind the list is not queried again here.
        markRead(cursor.getInt(cursor.getColumnIndex("uid")));
    }

    // One row per conversation partner, newest conversation first
    private Cursor getMessages(){
        // The outer SELECT * keeps the _id column that CursorAdapter needs. The inner query orders
        // rows by _id before they are grouped.
        return MessagesActivity.db.rawQuery(
                "SELECT * FROM " +
                        "(SELECT * FROM t_messages ORDER BY _id ASC) AS sq " +
                        "GROUP BY uid " +
                        "ORDER BY _id DESC"
                , null);
    }

    private void markRead(int uid) {
        ContentValues values = new ContentValues();
        values.put("hasRead", 1);
        // Every row with this uid is marked, not only the tapped one.
        My6love.getDb().update("t_messages", values, "uid=?", new String[]{String.valueOf(uid)});
    }

    public class MessagesAdapter extends CursorAdapter {

        public MessagesAdapter(Context context, Cursor cursor) {
            // Flag 0 means the adapter neither requeries nor watches the cursor for changes.
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.adapter_messages, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            NetworkImageView img = view.findViewById(R.id.profilePicture);
            TextView name = view.findViewById(R.id.personName);
            TextView status = view.findViewById(R.id.messageStatus);
            TextView message = view.findViewById(R.id.message);

            // The partner's picture is fetched by uid at 96 by 96.
            img.setImageUrl("https://www.datingsite.example/im.php?uid=" + cursor.getInt(cursor.getColumnIndex("uid")) + "&height=96&width=96", My6love.getImageLoader());
            name.setText(cursor.getString(cursor.getColumnIndex("name")));
            message.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("message"))));

            // hasRead 0 means unread. markRead sets it to 1. A reused row may come from an unread
            // one.
            if(cursor.getInt(cursor.getColumnIndex("hasRead")) == 0)
                status.setVisibility(View.VISIBLE);
            else
                status.setVisibility(View.GONE);
        }
    }
}
