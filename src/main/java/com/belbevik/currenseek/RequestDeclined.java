/*
 * Shows a request-declined screen whose yes and no buttons both just close the activity.
 */
package com.belbevik.currenseek;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.custom.RestClientListener;

public class RequestDeclined extends CustomActivity implements
		RestClientListener {
	Activity context = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_declined);
		setupView();
	}

	/**
	 * Both buttons call finish() without setting a result, so the caller cannot tell which one was
	 * pressed.
	 */
	private void setupView() {
		TextView yesButton = (TextView) findViewById(R.id.yes_button);
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView noButton = (TextView) findViewById(R.id.no_button);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
