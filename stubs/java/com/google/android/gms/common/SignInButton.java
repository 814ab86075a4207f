// Stand-in for the Play services SignInButton (a sign-in service, not rebuilt): a plain "Sign in" button view.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A clickable layout usable in a layout file, holding one TextView with its label. What a click
 * does is up to the click listener the app sets.
 */
public class SignInButton extends FrameLayout {
    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        TextView label = new TextView(getContext());
        label.setText("Sign in");
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setClickable(true);
    }
}
