/*
 * Shows a static about page: onCreate sets the layout and registers the activity with the base
 * class, then resetAdminPwdFlags sets the title and makes the back icon close the page.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;

public class AboutUsActivity extends BaseActivity {

	private ImageView backView;

	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);
		this.setCurrentActivity(this);
		resetAdminPwdFlags();
	}

	/**
	 * Despite its name, this only sets the title and back handler. It must run after
	 * setContentView, or findViewById returns no views.
	 */
	private void resetAdminPwdFlags() {

		titleView = (TextView) this.findViewById(R.id.tvTitle);
		titleView.setText(R.string.aboutus);

		backView = (ImageView) findViewById(R.id.ivBack);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

}
