/*
 * Shows a one-button message dialog that cannot be cancelled by touching outside. It appears when
 * constructed, can be hidden and shown again with dismiss and show, and isShowing reports which
 * state it is in. disableBackKey also stops the back key from closing it.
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

public class MessageDialog {
	private Context context;
	private AlertDialog dialog;
	private Button leftButton;
	private TextView contentText, titleText;
	
	public MessageDialog(Context context) {
		this.context = context;
		dialog = new AlertDialog.Builder(context).create();
		dialog.setCanceledOnTouchOutside(false);
		// Shown before setContentView so that the custom layout is what stays on screen.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_nititle);
		titleText = (TextView) window.findViewById(R.id.tvTitle);
		contentText = (TextView) window.findViewById(R.id.tvContent);
		leftButton = (Button) window.findViewById(R.id.btnLeft);
	}
	
	public void setOnConfirmListener(View.OnClickListener onClickListener) {
		leftButton.setOnClickListener(onClickListener);
	}
	
	public void setContent(String content, String left) {
		contentText.setText(content);
		leftButton.setText(left);
	}
	
	public void dismiss() {
		dialog.dismiss();
	}
	
	public void show() {
		dialog.show();
	}
	
	public boolean isShowing() {
		return dialog.isShowing();
	}
	
	public void disableBackKey() {
		// Replaces any earlier key listener. Returning true for the back key consumes both its
		// press and its release, so the dialog stays open; other keys return false and keep their
		// default handling.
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
