/*
 * Registers the number with the typed name and password on a new thread, and on success logs the
 * new user in and replaces the number screen with the notes. A failure message from the server is
 * shown as given, and any exception shows cant_connect. logIn is package-wide and shared with
 * LoginFragment, so both routes store the user and open the dashboard in the same way.
 */
package belnomex.app.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import belnomex.app.DashboardActivity;
import belnomex.app.R;
import belnomex.app.api.RegisterApi;

/**
 * Registers the number checked by RegisterActivity with a name and a password.
 */
public class RegisterFragment extends Fragment {

    /**
     * Read only when save is pressed, so it must be set before the user can tap save.
     */
    private String contactNo;

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_register, container, false);
        final EditText name = (EditText) v.findViewById(R.id.name);
        final EditText pass = (EditText) v.findViewById(R.id.pass);
        final Activity activity = getActivity();

        // Its callbacks run on the request's thread, so UI work is posted with runOnUiThread.
        final RegisterApi registerApi = new RegisterApi() {
            @Override
            public void onRegistered(String no, String name, String token) {
                activity.runOnUiThread(() -> logIn(activity, new User(no, name, token)));
            }

            @Override
            public void onError(final String msg) {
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
            // The name is trimmed but the password is kept exactly as typed.
            registerApi.set(activity, contactNo, name.getText().toString().trim(), pass.getText().toString());
            new Thread(registerApi).start();
        });

        return v;
    }

    /**
     * Keeps the user as logged in and opens the notes in place of the number screen.
     */
    static void logIn(Activity activity, User user) {
        // The user is stored first, so DashboardActivity and later launches of the number screen
        // see a logged-in user; AppStartTest shows the number screen forwarding such a user.
        user.setAsLoggedIn(activity);
        activity.startActivity(new Intent(activity, DashboardActivity.class));
        // Finishing removes the number screen, so back from the notes does not return to it.
        activity.finish();
    }
}
