/*
 * Scratch screen that logs every TextWatcher callback of one EditText with its arguments, and
 * moves the cursor to the end whenever the text contains a period.
 */
package com.altalix.smartlock.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.altalix.smartlock.R;

public class TestActivity extends Activity implements View.OnClickListener {
	
	EditText inputEditText;
	String sampleHex = "010B1112340012010EE0EE161202";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		setupEditText();
	}
	
	private void setupEditText() {
		inputEditText = (EditText) findViewById(R.id.et1);
		inputEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// By this point s already holds the new text: count characters starting at start
				// have replaced before old characters.
				Log.i("log", "onTextChanged:" + s +"------" + start + "------" + before + "------" + count);
				// Any period anywhere in the text, including at index 0, puts the caret after the
				// last character, so further typing keeps appending at the end.
				if (inputEditText.getText().toString().indexOf(".")>=0) {
					inputEditText.setSelection(inputEditText.getText().toString().length());
				}
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// The arguments are logged in the order start, after, count, which differs from
				// the parameter order.
				Log.i("log", "beforeTextChanged:" + s +"------" + start + "------" + after + "------" + count);
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.i("log", "afterTextChanged:---------------" + s);
				
			}
			
		});
	}

	@Override
	public void onClick(View v) {
	}
	
}
