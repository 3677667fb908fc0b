/*
 * Shows a two-button confirmation with message text and an optional title. It is visible from
 * construction and cannot be cancelled by touching outside. Button clicks run only the caller's
 * listeners, so a listener has to call dismiss itself to close the dialog.
 */
package com.altalix.smartlock.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.altalix.smartlock.R;

public class ConfirmDialog {
	private AlertDialog dialog;
	private Context context;
	private Button leftButton, rightButton;
	private TextView contentText, titleText;
	
	public ConfirmDialog(Context context) {
		this.context = context;
		dialog = new AlertDialog.Builder(context).create();
		dialog.setCanceledOnTouchOutside(false);
		// Shown before setContentView so that the custom layout is not replaced by the default
		// one.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_view);
		titleText = (TextView) window.findViewById(R.id.tvTitle);
		contentText = (TextView) window.findViewById(R.id.tvContent);
		leftButton = (Button) window.findViewById(R.id.btnLeft);
		rightButton = (Button) window.findViewById(R.id.btnRight);
	}
	
	public void setLeftClickListener(View.OnClickListener onClickListener) {
		leftButton.setOnClickListener(onClickListener);
	}
	
	public void setRightClickListener(View.OnClickListener onClickListener) {
		rightButton.setOnClickListener(onClickListener);
	}
	
	public void setTexts(String content, String left, String right) {
		contentText.setText(content);
		leftButton.setText(left);
		rightButton.setText(right);
	}
	
	public void showTitle(String title){
		// Visibility is set explicitly so the title shows even when the layout starts with it
		// hidden.
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(title);
	}
	
	public void dismiss() {
		dialog.dismiss();
	}
}
