package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralmevan.geclassifiedkit.R;

/** The log-in screen, opened where a request needs an account (a 401 while logged in, a guest's action). */
public class AccountActivity extends ErrorHandlingActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, AccountActivity.class);
    }

    public static Intent createIntent(Context context) {
        return newIntent(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
    }
}
