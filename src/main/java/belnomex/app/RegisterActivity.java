/*
 * Finds out whether a contact number is known and sends the user to log in or sign up: Next
 * validates the number, hides itself and runs CheckApi on a new thread behind a progress dialog.
 * Each CheckApi callback posts its work to the UI thread, replacing the container with a login
 * fragment for a known number or a register fragment for a new one; the login fragment can switch
 * to a change-password fragment. A user already logged in skips this and goes to
 * DashboardActivity.
 */
package belnomex.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import belnomex.app.api.CheckApi;
import belnomex.app.user.ChangePasswordFragment;
import belnomex.app.user.LoginFragment;
import belnomex.app.user.RegisterFragment;
import belnomex.app.user.User;

public class RegisterActivity extends BaseActivity {

    private EditText contactNo;
    private View nextButton;
    private CheckApi checkApi;
    /**
     * Created in checkIfNoExists before the worker thread starts, so the callbacks can dismiss it.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_register);

        contactNo = (EditText) findViewById(R.id.no);
        nextButton = findViewById(R.id.next);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (validated()) {
                    // Hidden while a lookup runs so it can't start a second one; only onError
                    // shows it again.
                    view.setVisibility(View.INVISIBLE);

                    checkIfNoExists();
                }
            }
        });

        checkApi = new CheckApi() {
            @Override
            protected void onDone() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });

            }

            @Override
            public void onRegistered() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                       showLoginFragment();
                    }
                });


            }

            @Override
            public void onNotRegistered() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showRegisterFragment();
                    }
                });

            }

            // The button stays hidden on success, since the screen is replaced by a fragment.
            @Override
            protected void onError(Exception e) {

                // The lookup failed: the user is told and may tap Next again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        nextButton.setVisibility(View.VISIBLE);
                        Toast.makeText(RegisterActivity.this, R.string.cant_connect, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };

        // checkApi is built before this check, but a logged-in user leaves for the dashboard at
        // once.
        if (User.getLoggedInUser(this) != null) { // logged in
            startActivity(new Intent(this, DashboardActivity.class));
            finish();
        }

    }

    /**
     * Rejects blank input, then input shorter than 10 characters; for example, "98765" has 5 and
     * fails. Each rejection shows its own message.
     */
    private boolean validated() {

        if (contactNo.getText().toString().trim().equals("")) {
            Toast.makeText(this, R.string.enter_device_contact, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (contactNo.getText().toString().length() < 10) {
             Toast.makeText(this, R.string.contact_more_than_10_digits, Toast.LENGTH_SHORT).show();
             return false;
        }

        return true;
    }

    private void checkIfNoExists() {

        progressDialog   = ProgressDialog.show(this, null, getString(R.string.wait));

        // The trimmed number is what the lookup and every later fragment receive.
        checkApi.set(this, contactNo.getText().toString().trim());
        new Thread(checkApi).start();
    }

    /**
     * Each fragment replaces whatever is in R.id.cont, so only one of login, register or
     * change-password is shown at a time.
     */
    private void showRegisterFragment() {
        RegisterFragment registerFragment = new RegisterFragment();
        registerFragment.setContactNo(contactNo.getText().toString().trim());

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.cont, registerFragment)
                .commit();
    }

    private void showLoginFragment() {
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.setContactNo(contactNo.getText().toString().trim());
        // The login fragment's change-password action moves to that screen with the same number.
        loginFragment.setChangePasswordListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangePassFragment();
            }
        });

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.cont, loginFragment)
                .commit();
    }

    private void showChangePassFragment() {

        ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
        changePasswordFragment.setContactNo(contactNo.getText().toString().trim());

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.cont, changePasswordFragment)
                .commit();
    }
}
