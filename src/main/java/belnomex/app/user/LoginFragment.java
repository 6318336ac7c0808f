/*
 * Sends the number and the typed password on a new thread each time save is pressed. On success it
 * hands the number, name and token from the response to RegisterFragment.logIn, the same path a
 * new registration takes. A failure message is shown in a toast, and any exception shows the fixed
 * cant_connect text. The forgot control only forwards to whatever listener was set, so the screen
 * that hosts this fragment decides what happens next.
 */
package belnomex.app.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import belnomex.app.R;
import belnomex.app.api.LoginApi;

/**
 * Logs a registered number in with its password; the forgotten-password control calls the
 * change-password listener.
 */
public class LoginFragment extends Fragment {

    /**
     * Read when save is pressed, so it must be set before the user can tap save.
     */
    private String contactNo;
    /**
     * Attached in onCreateView, so it must be set before the view is created; setting it later
     * does not reach a view that already exists.
     */
    private View.OnClickListener changePasswordListener;

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    public void setChangePasswordListener(View.OnClickListener changePasswordListener) {
        this.changePasswordListener = changePasswordListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_login, container, false);
        final EditText pass = (EditText) v.findViewById(R.id.pass);
        final Activity activity = getActivity();

        final LoginApi loginApi = new LoginApi() {
            @Override
            public void onLoginSuccess(String no, String name, String token) {
                // The User is built from the values in the response, not from the typed number,
                // and logIn runs on the UI thread because it starts and finishes activities.
                activity.runOnUiThread(() -> RegisterFragment.logIn(activity, new User(no, name, token)));
            }

            @Override
            public void onLoginFailure(final String msg) {
                activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show());
            }

            @Override
            protected void onError(Exception ex) {
                activity.runOnUiThread(() -> Toast.makeText(activity, R.string.cant_connect, Toast.LENGTH_SHORT).show());
            }

            @Override
            protected void onDone() {
            }
        };

        v.findViewById(R.id.save).setOnClickListener(view -> {
            // The password is passed untrimmed; each press reuses the same LoginApi object with
            // fresh values.
            loginApi.set(activity, contactNo, pass.getText().toString());
            new Thread(loginApi).start();
        });
        v.findViewById(R.id.forgot).setOnClickListener(changePasswordListener);

        return v;
    }
}
