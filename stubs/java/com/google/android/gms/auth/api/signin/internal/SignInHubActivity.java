// Stand-in for Google Sign-In's (com.google.android.gms:play-services-auth) sign-in screen
// internal.SignInHubActivity: asks for an e-mail (view android.R.id.text1) and a name
// (android.R.id.text2); OK (android.R.id.button1) returns RESULT_OK with them in the extras
// EXTRA_EMAIL and EXTRA_NAME, which GoogleSignIn.getSignedInAccountFromIntent reads. Back cancels.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SignInHubActivity extends Activity {

    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_NAME = "name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText email = new EditText(this);
        email.setId(android.R.id.text1);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText name = new EditText(this);
        name.setId(android.R.id.text2);
        name.setHint("Name");
        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            // The real screen returns an account the user picked on the device; here any typed
            // text is returned, and a blank e-mail only fails later, in GoogleSignIn.
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_EMAIL, email.getText().toString().trim())
                    .putExtra(EXTRA_NAME, name.getText().toString().trim()));
            finish();
        });
        layout.addView(email);
        layout.addView(name);
        layout.addView(ok);
        setContentView(layout);
    }
}
