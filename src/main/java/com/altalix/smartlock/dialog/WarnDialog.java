/*
 * Shows a single-button alert whose title, message and button label are supplied through setTexts.
 * It is visible once constructed and cannot be cancelled by touching outside. The button closes it
 * only if the caller's listener calls dismiss.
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

public class WarnDialog {
	private AlertDialog dialog;
	private Button leftButton;
	private Context context;
	private TextView contentText, titleText;
	
	public WarnDialog(Context context) {
		this.context = context;
		dialog = new AlertDialog.Builder(context).create();
		dialog.setCanceledOnTouchOutside(false);
		// Shown before setContentView so that the custom layout stays in place.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_dialog_view);
		contentText = (TextView) window.findViewById(R.id.tvContent);
		titleText = (TextView) window.findViewById(R.id.tvTitle);
		leftButton = (Button) window.findViewById(R.id.btnLeft);
	}
	
	public void setLeftClickListener(View.OnClickListener onClickListener) {
		leftButton.setOnClickListener(onClickListener);
	}
	
	public void setTexts(String title, String content, String left) {
		titleText.setText(title);
		contentText.setText(content);
		leftButton.setText(left);
	}
	
	public void dismiss() {
		dialog.dismiss();
	}
	
	public void disableBackKey() {
		// Returning true for the back key consumes the event so the alert stays up; other keys
		// fall through with false.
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
