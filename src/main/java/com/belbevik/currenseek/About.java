/*
 * Builds the About screen. It fills the version label, shows the privacy text as HTML that opens
 * the privacy policy screen when tapped, and makes the blurb scroll inside its own TextView. The
 * font is applied last, once every view is in place.
 */
package com.belbevik.currenseek;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbevik.currenseek.custom.BaseActivity;
import com.belbevik.currenseek.util.Util;

public class About extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        TextView version = (TextView)findViewById(R.id.version);
        String versionName = "2.9.5";
        System.out.println(versionName);
        System.out.println("Version "  + versionName);
        // The version string resource is used as a format pattern, so it needs a placeholder that
        // takes the version name.
        version.setText(String.format(getResources().getString(R.string.version), versionName));

        TextView privacyInfo = (TextView)findViewById(R.id.privacy_info);
        privacyInfo.setText(Html.fromHtml(getString(R.string.privacy_text)));
        privacyInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(About.this, PrivacyPolicy.class);
                About.this.startActivity(myIntent);
            }
        });

        TextView aboutText = (TextView)findViewById(R.id.about_blurb);
        // ScrollingMovementMethod lets the blurb scroll its own overflowing text without a
        // surrounding ScrollView.
        aboutText.setMovementMethod(new ScrollingMovementMethod());

        ViewGroup rootView = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        // Runs after all text is set and passes the window's content root, so Util can apply its
        // typeface to the views beneath it.
        Util.setViewTypeface(rootView, About.this);
    }
}
