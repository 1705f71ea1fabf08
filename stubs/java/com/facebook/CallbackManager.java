// Stand-in for the Facebook login SDK (a sign-in service): routes a login's activity result to the
// callback registered for it.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginResult;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Callbacks();
        }
    }

    class Callbacks implements CallbackManager {
        public static final int LOGIN_REQUEST_CODE = 64206;
        private FacebookCallback<LoginResult> callback;

        public void register(FacebookCallback<LoginResult> callback) {
            this.callback = callback;
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // Ignores resultCode and data, unlike the SDK, which reads the login outcome from the
            // Intent.
            if (requestCode != LOGIN_REQUEST_CODE || callback == null) return false;
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (token == null) callback.onCancel();
            else callback.onSuccess(new LoginResult(token));
            return true;
        }
    }
}
