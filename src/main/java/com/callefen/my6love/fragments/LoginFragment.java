/*
 * Signs the user in with email and password or through Facebook, and reports the result with a
 * local broadcast. The email path posts the form as JSON to the login endpoint, and
 * onActionComplete decides between a Snackbar error and the broadcast. The Facebook path runs a
 * Graph "me" request, adds the access token to its result and posts that to the Facebook login
 * endpoint. Both paths hide the form and show the host activity's loading bar while the server
 * call runs.
 */
package com.callefen.my6love.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.callefen.my6love.Constants;
import com.callefen.my6love.My6love;
import com.callefen.my6love.NetworkListener;
import com.callefen.my6love.NetworkRequest;
import com.callefen.my6love.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Email/password login and Facebook login. Both report success with a local
 * Constants.ACTION_LOGIN broadcast carrying the server response as the "user" extra.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, NetworkListener {

    private TextInputEditText emailView, passwordView;
    /**
     * The container the form sits in; it is hidden during a request and anchors the error
     * Snackbar.
     */
    private ViewGroup rootScene;
    private CallbackManager callbackManager;
    private ProgressBar loadingBar;
    /**
     * Created in onCreate, so runnables posted to it run on that thread.
     */
    private Handler handler;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // The progress bar belongs to the host activity. A restored fragment's onCreate runs
        // before the activity has its layout, so the bar is looked up here.
        loadingBar = getActivity().findViewById(R.id.loadingBar);

        rootScene = container;
        emailView = view.findViewById(R.id.username);
        passwordView = view.findViewById(R.id.password);

        // Any existing Facebook session is ended when the form is built, so the button starts from
        // a logged-out state.
        LoginManager.getInstance().logOut();

        LoginButton button = view.findViewById(R.id.fbLoginButton);
        // Routes the Facebook login result back through this fragment's onActivityResult.
        button.setFragment(this);
        button.setReadPermissions("public_profile,email,user_location,user_gender,user_birthday");

        callbackManager = CallbackManager.Factory.create();
        button.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                final AccessToken accessToken = loginResult.getAccessToken();

                GraphRequest req = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            // The server receives the Graph fields and the token together in one
                            // JSON object.
                            object.put("accessToken", accessToken.getToken());

                            rootScene.setVisibility(View.GONE);
                            loadingBar.setVisibility(View.VISIBLE);

                            // This listener sends the login broadcast with whatever the server
                            // returns and does not read a "success" field.
                            new NetworkRequest(new NetworkListener() {
                                @Override
                                public void onActionComplete(String data) {
                                    Intent intent = new Intent(Constants.ACTION_LOGIN);
                                    intent.putExtra("user", data);
                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                }
                            }, object).execute("https://www.datingsite.example/post/fbLogin.php");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                Bundle parameters = new Bundle();
                // These are the fields the Graph request returns, which are then forwarded to the
                // server.
                parameters.putString("fields", "id,name,first_name,last_name,email,gender,location,birthday");
                req.setParameters(parameters);
                req.executeAsync();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });

        view.findViewById(R.id.loginButton).setOnClickListener(this);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public void onActionComplete(final String data) {
        // The response handling and UI changes are posted to the handler created in onCreate.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject(data);

                    // The response must hold a boolean "success". False shows the server's
                    // "message", and true broadcasts the whole response text as "user".
                    if (!object.getBoolean("success"))
                        Snackbar.make(rootScene, object.getString("message"), Snackbar.LENGTH_LONG).show();
                    else
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Constants.ACTION_LOGIN).putExtra("user", data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The form comes back after either outcome, and also when the response is not
                // valid JSON.
                loadingBar.setVisibility(View.GONE);
                rootScene.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding, the Facebook callback registered in onCreateView never runs.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        loadingBar.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the form's space in the layout, whereas the Facebook path uses GONE.
        rootScene.setVisibility(View.INVISIBLE);

        try {
            JSONObject object = new JSONObject();
            object.put("email", My6love.getText(emailView))
                    .put("password", My6love.getText(passwordView))
                    .put("action", "login");

            new NetworkRequest(this, object).execute("https://www.datingsite.example/post/login.php");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
