/*
 * Stand-in for Google Play services' SignInButton (play-services-base): a plain view that a layout
 * can hold, showing the text "Sign in"; the app sets its click listener.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SignInButton extends FrameLayout {
    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView text = new TextView(context);
        text.setText("Sign in");
        addView(text);
    }
}
