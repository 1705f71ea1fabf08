/*
 * Collects registration details over two on-screen steps and posts them to the login endpoint with
 * action "register". Both the Next and Register buttons go through onClick, which clears and
 * revalidates the first-step fields on every tap. A reply holding "uid" is broadcast locally as
 * Constants.ACTION_LOGIN with the raw JSON, and any other reply shows its "message".
 */
package com.callefen.my6love.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.callefen.my6love.Constants;
import com.callefen.my6love.My6love;
import com.callefen.my6love.NetworkListener;
import com.callefen.my6love.NetworkRequest;
import com.callefen.my6love.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two-step registration form. The first step holds the account fields, and the second holds
 * gender, interest and aim.
 */
public class RegisterFragment extends Fragment implements View.OnClickListener, NetworkListener {

    private TextInputEditText nameView, phoneView, emailView, passwordView, confirmPasswordView, locationView;
    private RadioButton genderMale, interestWomen;
    private CheckBox aimDating, aimFriendship;
    /**
     * Null until Register is tapped, and only the latest request is kept for onDestroy to cancel.
     */
    private AsyncTask<String, Void, String> asyncTask;
    private LinearLayout firstStep, secondStep;
    private ProgressBar loadingBar;

    public RegisterFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_register, container, false);

        firstStep = view.findViewById(R.id.register1);
        secondStep = view.findViewById(R.id.reg2);

        nameView = view.findViewById(R.id.personName);
        phoneView = view.findViewById(R.id.phoneNumber);
        emailView = view.findViewById(R.id.emailAddress);
        passwordView = view.findViewById(R.id.password1);
        confirmPasswordView = view.findViewById(R.id.password2);
        locationView = view.findViewById(R.id.location);
        // The progress bar is looked up in the parent container, not in the inflated layout.
        loadingBar = container.findViewById(R.id.loadingBar);

        genderMale = view.findViewById(R.id.genderMale);
        interestWomen = view.findViewById(R.id.interestWomen);
        aimDating = view.findViewById(R.id.aimRelationship);
        aimFriendship = view.findViewById(R.id.aimFriendship);

        view.findViewById(R.id.registerNext).setOnClickListener(this);
        view.findViewById(R.id.registerButton).setOnClickListener(this);

        return view;
    }

    @Override
    public void onActionComplete(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The presence of "uid" alone decides whether the reply counts as a successful
            // registration.
            if(jsonObject.has("uid"))
            {
                Intent intent = new Intent(Constants.ACTION_LOGIN);
                // The whole reply text is passed on as the "user" extra, not just the uid.
                intent.putExtra("user",json);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
            else if (getView() != null)
            {
                Snackbar.make(getView(), jsonObject.getString("message"), Snackbar.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Hidden after every reply, whether it parsed or not.
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        boolean error;
        // Old errors are cleared so only the field failing this time is marked.
        nameView.setError(null);
        phoneView.setError(null);
        emailView.setError(null);
        confirmPasswordView.setError(null);
        passwordView.setError(null);

        final String name = My6love.getText(nameView);
        final String phone = My6love.getText(phoneView);
        String email = My6love.getText(emailView);
        String password = My6love.getText(passwordView);
        String confirmPassword = My6love.getText(confirmPasswordView);
        final String location = My6love.getText(locationView);
        // "1" when male is checked, "0" otherwise.
        final String gender = genderMale.isChecked() ? "1" : "0";
        // "0" when women is checked, "1" otherwise.
        final String interest = interestWomen.isChecked() ? "0" : "1";
        // Both boxes give 2, dating alone gives 1, and friendship alone or neither gives 0.
        final int aim = aimFriendship.isChecked() && aimDating.isChecked() ? 2 : aimDating.isChecked() ? 1 : 0;

        // Checks run in order and stop at the first failure. For example, a bad name and a bad
        // phone mark only the name.
        if (!My6love.isNameValid(name)) {
            nameView.setError(getString(R.string.error_name));
            error = true;
        } else if (!My6love.isPhoneValid(phone)) {
            phoneView.setError(getString(R.string.error_phone));
            error = true;
        } else if (!My6love.isEmailValid(email)) {
            emailView.setError(getString(R.string.error_email));
            error = true;
        } else if (!My6love.isPasswordValid(password)) {
            passwordView.setError(getString(R.string.error_password_short));
            error = true;
        } else if (!My6love.passwordMatch(password, confirmPassword)) {
            confirmPasswordView.setError(getString(R.string.error_password_mismatch));
            error = true;
        } else
            error = false;


        switch (view.getId()) {
            case R.id.registerNext:
                // The second step is shown only when every first-step check passed.
                if (!error) {
                    firstStep.setVisibility(View.GONE);
                    secondStep.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.registerButton:
                try {
                    JSONObject jsonObject = new JSONObject();
                    // Gender and interest are sent as strings and aim as a number.
                    jsonObject.put("name", name).put("phone", phone).put("email", email).put("location", location).put("gender", gender).put("interest", interest)
                            .put("aim", aim).put("action", "register").put("password", password);

                    // Shown before the request starts and hidden again in onActionComplete.
                    loadingBar.setVisibility(View.VISIBLE);
                    asyncTask = new NetworkRequest(this, jsonObject).execute("https://www.app-server.example/post/login.php");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a fragment destroyed before Register was ever tapped.
        if (asyncTask != null) asyncTask.cancel(true);
    }
}
