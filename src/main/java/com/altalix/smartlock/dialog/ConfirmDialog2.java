/*
 * Shows a single tappable message that acts as the confirm control and can be cancelled by
 * touching outside. setMessage takes a string resource id, and the caller's listener must dismiss
 * the dialog.
 */
package com.altalix.smartlock.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.altalix.smartlock.R;

public class ConfirmDialog2 {
	AlertDialog dialog;
	TextView textView;
	Context context;
	public ConfirmDialog2(Context context){
		this.context = context;
		dialog = new AlertDialog.Builder(context).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_one_view);
		textView = (TextView) window.findViewById(R.id.tvView1);
	}
	
	public void setMessage(int text){
		textView.setText(text);
	}
	
	/**
	 * The listener goes on the message text itself, since no other view is looked up.
	 */
	public void setOnConfirmListener(View.OnClickListener onClickListener){
		textView.setOnClickListener(onClickListener);
	}
	
	public void dismiss(){
		dialog.dismiss();
	}
}
