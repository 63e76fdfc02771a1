/*
 * Collects a username and password and sends them to ApiClient.login together with the ANDROID_ID,
 * the maker and model, and the Android release. The form is locked while the request runs. On
 * success the returned token, display name and username go into SessionManager and HomeActivity
 * replaces this screen. On error the form unlocks and shows the portal's own message. Both
 * callbacks wrap their work in runOnUiThread before touching views or starting activities.
 */
package ps.salvation.tayarsender;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ps.salvation.tayarsender.api.ApiClient;
import ps.salvation.tayarsender.util.SessionManager;

/** Logs in to the portal, saves the session and opens HomeActivity. */
public class LoginActivity extends AppCompatActivity {
    private EditText usernameInput;
    private EditText passwordInput;
    private Button loginButton;
    private ProgressBar loginProgress;
    private TextView loginMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameInput = findViewById(R.id.usernameInput);
        passwordInput = findViewById(R.id.passwordInput);
        loginButton = findViewById(R.id.loginButton);
        loginProgress = findViewById(R.id.loginProgress);
        loginMessage = findViewById(R.id.loginMessage);

        loginButton.setOnClickListener(v -> login());
    }

    private void login() {
        setBusy(true);
        // Wipes the message from an earlier failed try so it does not stay on screen while the new
        // request runs.
        loginMessage.setText("");

        // The ANDROID_ID is sent as the device key, and LoginTest checks that it reaches the
        // portal as device_key. The username is trimmed before sending, but the password is sent
        // exactly as typed.
        String deviceKey = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // The callback comes on ApiClient's background thread.
        ApiClient.login(usernameInput.getText().toString().trim(), passwordInput.getText().toString(),
                deviceKey, Build.MANUFACTURER + " " + Build.MODEL, Build.VERSION.RELEASE,
                new ApiClient.Callback<ApiClient.LoginResult>() {
                    @Override
                    public void onSuccess(ApiClient.LoginResult result) {
                        runOnUiThread(() -> {
                            // The session is written before HomeActivity starts. LoginTest shows
                            // that a launch without a saved session makes HomeActivity finish
                            // straight away and reopen this screen.
                            new SessionManager(LoginActivity.this)
                                    .saveSession(result.token, result.displayName, result.username);
                            startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                            // Finishing takes the form off the back stack, so Back on the home
                            // screen does not return here.
                            finish();
                        });
                    }

                    @Override
                    public void onError(String message) {
                        runOnUiThread(() -> {
                            // Only the error path unlocks the form. On success the activity
                            // finishes with the button still disabled, so a second tap cannot send
                            // a second login.
                            setBusy(false);
                            loginMessage.setText(message);
                        });
                    }
                });
    }

    /**
     * Hides the progress bar with GONE rather than INVISIBLE when idle, and LoginTest asserts
     * exactly GONE after a failure.
     */
    private void setBusy(boolean busy) {
        loginProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!busy);
    }
}
