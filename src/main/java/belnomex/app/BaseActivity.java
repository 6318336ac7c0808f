package belnomex.app;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompatActivity, for the support fragment manager and the
 * action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
