/*
 * Shows a dialog with two tappable text options whose labels and click handlers the caller
 * supplies. It appears as soon as it is constructed and closes through dismiss or a tap outside.
 */
package com.altalix.smartlock.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.altalix.smartlock.R;

public class AvatarPickerDialog {
	AlertDialog dialog;
	TextView view1, view2;
	Context context;
	
	public AvatarPickerDialog(Context context){
		this.context = context;
		dialog = new AlertDialog.Builder(context).create();
		dialog.setCanceledOnTouchOutside(true);
		// show() comes before setContentView because the AlertDialog installs its own layout when
		// first shown, which would replace an earlier content view.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_two_view);
		view1 = (TextView) window.findViewById(R.id.tvView1);
		view2 = (TextView) window.findViewById(R.id.tvView2);
	}
	
	/**
	 * Takes a string resource id, not literal text.
	 */
	public void setFirstButtonText(int text){
		view1.setText(text);
	}
	public void setSecondButtonText(int text){
		view2.setText(text);
	}
	
	public void setFirstButtonListener(View.OnClickListener onClickListener){
		view1.setOnClickListener(onClickListener);
	}
	
	public void setSecondButtonListener(View.OnClickListener onClickListener){
		view2.setOnClickListener(onClickListener);
	}
	
	public void dismiss(){
		dialog.dismiss();
	}
}
