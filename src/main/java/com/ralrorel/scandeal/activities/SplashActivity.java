package com.ralrorel.scandeal.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.login.widget.LoginButton;
import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.helpers.FacebookLoginActivity;

import java.util.Collections;

/**
 * The launcher: leads to LoginActivity, to RegistrationActivity and to Facebook sign-in. Its
 * extras (a push's "data", "action", "returnValue") go on to the screen it opens.
 */
public class SplashActivity extends FacebookLoginActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_splash);

		findViewById(R.id.log_button_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(LoginActivity.class);
			}
		});
		findViewById(R.id.log_button_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(RegistrationActivity.class);
			}
		});

		// Set before super.onCreate, which registers the Facebook callback on it.
		try {
			loginButton = findViewById(R.id.log_fb_button_login);
			loginButton.setReadPermissions(Collections.singletonList("email"));
		} catch (Throwable e) {
		}

		super.onCreate(savedInstanceState);
	}

	private void open(Class<?> screen) {
		Intent i = new Intent(this, screen);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			i.putExtras(extras);
		}
		startActivity(i);
	}
}
