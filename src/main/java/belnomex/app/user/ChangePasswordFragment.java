/*
 * Requests a code for the number as soon as its view is built, then on save sends the typed code
 * and the new password along with that number. Both requests run as Runnables on new threads.
 * Every callback posts its UI work with runOnUiThread on the activity captured when the view was
 * created. A message from onError(String) is shown as given, while any exception shows the fixed
 * cant_connect text. On success the fragment removes itself and shows the host activity's next
 * control again.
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
import belnomex.app.api.ChangePasswordApi;
import belnomex.app.api.GenerateCodeApi;

/**
 * Has a code texted to the number, then changes the password with that code and returns to the
 * number screen, where the user logs in with the new password.
 */
public class ChangePasswordFragment extends Fragment {

    /**
     * Must be set before the view is created, because onCreateView sends the code request with it
     * straight away.
     */
    private String contactNo;

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_change_pass, container, false);
        final EditText code = (EditText) v.findViewById(R.id.code);
        final EditText pass = (EditText) v.findViewById(R.id.pass);
        final Activity activity = getActivity();

        GenerateCodeApi generateCodeApi = new GenerateCodeApi() {
            @Override
            public void onGenerated() {
                activity.runOnUiThread(() -> Toast.makeText(activity, R.string.code_sent, Toast.LENGTH_SHORT).show());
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
        // The code request starts every time the view is created, so recreating the view asks for
        // another code.
        generateCodeApi.set(activity, contactNo);
        new Thread(generateCodeApi).start();

        // Kept final so the save listener reuses this one object; each press calls set with the
        // current field values before a new thread runs it.
        final ChangePasswordApi changePasswordApi = new ChangePasswordApi() {
            @Override
            public void onChanged() {
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, R.string.password_changed, Toast.LENGTH_SHORT).show();
                    // back to the number screen: its next button leads to the login screen
                    getFragmentManager().beginTransaction().remove(ChangePasswordFragment.this).commit();
                    // R.id.next is looked up in the activity, not in this fragment's view, because
                    // the fragment has just been removed.
                    activity.findViewById(R.id.next).setVisibility(View.VISIBLE);
                });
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
            // The code is trimmed but the password is sent exactly as typed, so spaces in it
            // count.
            changePasswordApi.set(activity, contactNo, code.getText().toString().trim(), pass.getText().toString());
            new Thread(changePasswordApi).start();
        });

        return v;
    }
}
