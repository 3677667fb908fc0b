/*
 * Shows a title-less rename dialog with a text field and two buttons, and restricts what can be
 * typed into the field. The constructor appends four filters after the field's existing ones: an
 * insertion containing a listed punctuation mark, an emoticon character or a character in the
 * emoji ranges is rejected whole, and the text is capped at 15 characters. show only sets the
 * title and button labels on the dialog, which is already visible, and getInputText reads the
 * field.
 */
package com.altalix.smartlock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.altalix.smartlock.R;

import java.util.regex.Pattern;

public class InputDialog {
	private Context context;
	private Dialog dialog;
	private Button leftButton, rightButton;
	private TextView titleText;
	public EditText nameEditText;
	
	public InputDialog(Context context) {
		this.context = context;
		dialog = new Dialog(context);
		// Must come before show() and setContentView, because a window feature cannot be requested
		// once content exists.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_rename);
		titleText = (TextView) window.findViewById(R.id.tvTitle);
		nameEditText = (EditText) window.findViewById(R.id.etRename);
		leftButton = (Button) window.findViewById(R.id.btnLeft);
		rightButton = (Button) window.findViewById(R.id.btnRight);
		
		installInputFilters();
	}
	
	public void setLeftClickListener(View.OnClickListener onClickListener) {
		leftButton.setOnClickListener(onClickListener);
	}
	
	public void setRightClickListener(View.OnClickListener onClickListener) {
		rightButton.setOnClickListener(onClickListener);
	}
	
	public void show(String title, String left, String right) {
		titleText.setText(title);
		leftButton.setText(left);
		rightButton.setText(right);
	}
	
	public void dismiss() {
		dialog.dismiss();
	}
	
	private void installInputFilters(){
		InputFilter[] old = nameEditText.getFilters();
		// Keeps the field's existing filters at the front and adds four slots after them, so a
		// field with one filter gets a five-entry array.
		InputFilter[] filters = new InputFilter[old.length+4];
		for(int i=0;i<old.length;i++){
			filters[i] = old[i];
		}
		// Slot order is run order: symbol, emoticon, emoji, then length, so rejected characters
		// are removed before the 15-character cap is applied.
		filters[filters.length-3] = emoticonFilter;
		filters[filters.length-4] = symbolFilter;
		filters[filters.length-2] = emojiFilter;
		filters[filters.length-1] = lengthFilter;
		nameEditText.setFilters(filters);
	}
	
	
	public String getInputText(){
		return nameEditText.getText().toString();
	}
	//标点符号过滤器 --[ ]---中间是需要过滤的符号
    InputFilter symbolFilter = new InputFilter() {  
        
        // Used as a plain string, not a regex: each inserted character is looked up here, and one
        // listed character rejects the whole inserted text.
        String symbols = "[...\n\t,.'!?:@;`\uff5e\"\u00b7\uffe5\uff05\u2026\uff06\uff0a/\\()-_+=~^#*%&\u00a1\u00bf\u00a3\u20ac|\u00a5\u300a\u300b\u2018\u2015\u2015\u3014\u3016\u3010\u300e\uff3b\uffe1\uff3d\u300f\u3011\u3017\u3015\u2019\uff08\uff09\u2014\uff0b\uff5c\uff40\uff0d\uff1d\u3001\uff0f<>{}$\uff0c\u3002\uff01\uff1f\uff1a\uff1b\u201c\u201d\u2026\u2026]";
        @Override  
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {  
            // Only the inserted range start..end is checked. Returning "" drops the whole
            // insertion, so pasted text with one listed symbol inserts nothing, while null keeps
            // the input as typed.
            for (int i = start; i < end; i++) {
                if (symbols.indexOf(source.charAt(i)) != -1) {
                    return "";
                }
            }
            return null;  
        }  
    };
    
    InputFilter emojiFilter = new InputFilter() {  
        
    	Pattern pattern = Pattern.compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27ff]",Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
    	
        @Override  
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {  
            // Unlike symbolFilter, this scans the whole source rather than only start..end, and
            // one matching character rejects the insertion.
            if (pattern.matcher(source).find()) {  
                return "";  
            }  
            return null;  
        }  
    };

    InputFilter emoticonFilter = new InputFilter() {  
        
    	// The bracketed pattern is one character class, so any single listed character rejects the
    	// insertion, not only a whole emoticon sequence.
    	Pattern pattern = Pattern.compile("[:)~@_@^^\u2299\u03c9\u2299\u0e51\u0150\u0bf0\u02d9\u30fc\u02d9\uff5e\uffe3\u25bd\uffe3\u03b5\u0300\u053e\u2038\u053e \u2044\u2022\u2044\u2267\ufe4f\u2266\u25cf\ufe3f\u25cf\u2501*\uff3e\u00f7\uff3e*\uff08\u00af.\u00af\uff09\u256d\u2229\u256e]",Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
    	
        @Override  
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {  
            if (pattern.matcher(source).find()) {  
                return "";  
            }  
            return null;  
        }  
    };
    
    /**
     * Longer input is trimmed to the room left; for example, with 11 characters present, only 4 of
     * a 6-character paste are kept.
     */
    InputFilter lengthFilter = new InputFilter.LengthFilter(15);


}
