package cybetor.viddownloader;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brileza.FrA;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import app.data.AccountStore;
import app.data.AuthStorage;
import app.data.InstagramApi;
import app.data.LoginResponse;
import app.data.LoggedInUser;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The sign-in screen: posts the username and password to the sign-in service, stores the session
 * and the account, then opens the main screen (the PIN lock first when a PIN is set).
 */
public class LA extends AppCompatActivity {
    EditText usernameText, passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.la_layout);
        usernameText = (EditText) findViewById(R.id.etUsername);
        passwordText = (EditText) findViewById(R.id.etPassword);
        // After a refused session the name of the account that was signed out is filled in.
        if (getIntent().getBooleanExtra("fromCredentialExpired", false) && getIntent().hasExtra("userName"))
            usernameText.setText(getIntent().getStringExtra("userName"));
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        findViewById(R.id.tvHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LA.this, ExpandActivity.class));
            }
        });
    }

    void login() {
        String username = usernameText.getText().toString().trim();
        String password = passwordText.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Please fill in username and password", Toast.LENGTH_SHORT).show();
            return;
        }
        MyApplication.getInstance().getHttpClient().newCall(new Request.Builder()
                .url(InstagramApi.instance.getLoginUrl())
                .post(new FormBody.Builder().add("username", username).add("password", password).build())
                .build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showMessage("No connection, please try again");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                try {
                    JSONObject json = new JSONObject(body);
                    // A refused sign-in (wrong password, unknown name) carries the service's message.
                    if (!response.isSuccessful()) {
                        showMessage(json.getString("message"));
                        return;
                    }
                    LoggedInUser user = new Gson().fromJson(body, LoginResponse.class).getLoggedInUser();
                    new AuthStorage(LA.this).saveCredentials(json.getString("session_token"), user.getUserId(),
                            user.getUsername(), user.getFullName(), user.getProfilePicUrl());
                    new AccountStore(LA.this).saveUser(user.getUsername(), json.getJSONObject("logged_in_user").toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openMain();
                        }
                    });
                } catch (JSONException e) {
                    showMessage("Login failed");
                }
            }
        });
    }

    void openMain() {
        boolean isPin = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isPin", false);
        startActivity(new Intent(this, isPin ? LockActivity.class : FrA.class));
        // The welcome screen is not kept behind the main screen.
        if (Start_Activity.instance != null) Start_Activity.instance.finish();
        finish();
    }

    void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LA.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
