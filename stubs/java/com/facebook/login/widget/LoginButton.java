// Stand-in for the Facebook login button (a sign-in service): no login dialog can be shown here, so
// a click hands the fragment the login's activity result at once; the login succeeds with the
// current AccessToken, or is cancelled when there is none.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private Fragment fragment;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Continue with Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onActivityResult(CallbackManager.Callbacks.LOGIN_REQUEST_CODE, Activity.RESULT_OK, null);
            }
        });
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(String permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Callbacks) callbackManager).register(callback);
    }
}
