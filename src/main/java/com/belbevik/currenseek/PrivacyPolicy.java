/*
 * Displays the privacy policy: on creation the activity inflates its layout, then setupView finds
 * the WebView, enables JavaScript and loads a fixed policy page into it.
 */
package com.belbevik.currenseek;

import android.os.Bundle;
import android.webkit.WebView;

import com.belbevik.currenseek.custom.BaseActivity;

public class PrivacyPolicy extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_policy);

		setupView();
	}

	private void setupView() {
		WebView view = (WebView) findViewById(R.id.privacyPolicyWebView);
		view.getSettings().setJavaScriptEnabled(true);
		view.loadUrl("https://www.appvendor.example/privacy-policy/");
	}
}
