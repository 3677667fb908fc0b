/*
 * Shows a dialog with a message and three buttons, each wired to its own caller-supplied listener,
 * that cannot be cancelled by touching outside. It is visible from construction. dismissDialog and
 * showDialog hide and reshow the same instance, and disableBackKey keeps back presses from closing
 * it.
 */
package com.altalix.smartlock.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.altalix.smartlock.R;

public class TipDialog {
	private Context context;
	private AlertDialog dialog;
	private Button button1, button2, button3;
	private TextView contentText, titleText;
	
	public TipDialog(Context context) {
		this.context = context;
		dialog = new AlertDialog.Builder(context).create();
		dialog.setCanceledOnTouchOutside(false);
		// Shown before setContentView so that the custom three-button layout replaces the default
		// one rather than being replaced by it.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_btn3_view);
		titleText = (TextView) window.findViewById(R.id.tvTitle);
		contentText = (TextView) window.findViewById(R.id.tvContent);
		button1 = (Button) window.findViewById(R.id.btn1);
		button2 = (Button) window.findViewById(R.id.btn2);
		button3 = (Button) window.findViewById(R.id.btn3);
	}
	
	public void setButton1Listener(View.OnClickListener onClickListener) {
		button1.setOnClickListener(onClickListener);
	}
	
	public void setButton2Listener(View.OnClickListener onClickListener) {
		button2.setOnClickListener(onClickListener);
	}
	
	public void setButton3Listener(View.OnClickListener onClickListener) {
		button3.setOnClickListener(onClickListener);
	}
	
	public void setContent(String content, String btn1, String btn2, String btn3) {
		contentText.setText(content);
		button1.setText(btn1);
		button2.setText(btn2);
		button3.setText(btn3);
	}
	
	public void dismissDialog() {
		dialog.dismiss();
	}
	
	public void showDialog() {
		dialog.show();
	}
	
	public void disableBackKey() {
		// Consuming the back key on both press and release keeps the dialog open; every other key
		// returns false and is handled as usual.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
	}
}
