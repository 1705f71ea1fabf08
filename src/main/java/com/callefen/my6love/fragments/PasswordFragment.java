/*
 * Posts a password-reset request for the entered email to the login endpoint and shows the
 * server's "message" reply in a snackbar. While waiting, the form is hidden and the host's
 * progress bar is shown. The reply handler hides the bar and shows the form again.
 */
package com.callefen.my6love.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.callefen.my6love.My6love;
import com.callefen.my6love.NetworkListener;
import com.callefen.my6love.NetworkRequest;
import com.callefen.my6love.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordFragment extends Fragment implements View.OnClickListener, NetworkListener {

    private TextInputEditText username;
    private Handler handler;
    private LinearLayout linearLayout;
    private ProgressBar loadingBar;

    public PasswordFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_password, container, false);
        username = view.findViewById(R.id.username);
        handler = new Handler();
        // The progress bar is looked up in the parent container rather than in this fragment's
        // layout.
        loadingBar = container.findViewById(R.id.loadingBar);
        linearLayout = view.findViewById(R.id.linearLayout);
        view.findViewById(R.id.resetButton).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActionComplete(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The form becomes visible again only when the reply is a JSON object with a "message"
            // string. Otherwise the exception skips that line and the form stays hidden.
            if (getView() != null)
                Snackbar.make(getView(),jsonObject.getString("message"),Snackbar.LENGTH_LONG).show();
            linearLayout.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Posted through the handler so the bar is hidden on the main thread, after every reply,
        // parsed or not.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        String email = My6love.getText(username);
        // An empty field sends nothing. No other format check is made here.
        if(!email.isEmpty())
        {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("email",email).put("action","reset-password");
                new NetworkRequest(this,jsonObject).execute("https://www.app-server.example/post/login.php");

                loadingBar.setVisibility(View.VISIBLE);
                // INVISIBLE hides the form but keeps its space, so the layout does not jump while
                // the bar shows.
                linearLayout.setVisibility(View.INVISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
