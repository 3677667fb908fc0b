/*
 * Shows a dialog with three text fields for province, city and district and two buttons, and
 * screens what can be typed into each field. The constructor shows the dialog, loads its layout
 * and attaches the filters. Callers then set the texts and click listeners, read the three values
 * through the getters and close it with dismiss(). Each field gets its own four filters: a symbol
 * blacklist, an emoji range check, an emoticon character check and a 15-character length cap.
 * These are appended after whatever filters the layout already declared.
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

public class ReaddressDialog {

    private Context context;
    private Dialog dialog;
    private TextView titleView;
    /**
     * These fields are public, so callers can reach them directly. Their text is also available
     * through the getters at the end of the class.
     */
    public EditText provinceEdit, cityEdit, districtEdit;
    private Button leftButton, rightButton;

    public ReaddressDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        // The no-title feature must be requested before the dialog gets any content. That is why
        // the layout is set through the window only after show().
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_readdress);
        titleView = (TextView) window.findViewById(R.id.tvTitle);
        provinceEdit = (EditText) window.findViewById(R.id.etProvince);
        cityEdit = (EditText) window.findViewById(R.id.etCity);
        districtEdit = (EditText) window.findViewById(R.id.etDistrict);
        leftButton = (Button) window.findViewById(R.id.btnLeft);
        rightButton = (Button) window.findViewById(R.id.btnRight);
        applyFilters();
    }

    /**
     * The left button acts as confirm and the right one as cancel. Nothing here dismisses the
     * dialog on a click, so the listener has to call dismiss() itself.
     */
    public void setConfirmListener(View.OnClickListener listener) {
        leftButton.setOnClickListener(listener);
    }

    public void setCancelListener(View.OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    public void setTexts(String title, String left, String right) {
        titleView.setText(title);
        leftButton.setText(left);
        rightButton.setText(right);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Each cap counts UTF-16 chars. Pasting 20 characters into an empty field keeps only the first
     * 15.
     */
    InputFilter provinceLengthFilter = new InputFilter.LengthFilter(15);
    InputFilter cityLengthFilter = new InputFilter.LengthFilter(15);
    InputFilter districtLengthFilter = new InputFilter.LengthFilter(15);

    InputFilter provinceSymbolFilter = new InputFilter() {

        // The string is searched with indexOf, not used as a regex. So the square brackets, the
        // leading dots, the newline and the tab are each blocked as literal characters, like
        // everything else in the string.
        String symbols = "[...\n" +
                "\t" +
                ",.'!?:@;`\uff5e\"\u00b7\uffe5\uff05\u2026\uff06\uff0a/\\()-_+=~^#*%&\u00a1\u00bf\u00a3\u20ac|\u00a5\u300a\u300b\u2018\u2015\u2015\u3014\u3016\u3010\u300e\uff3b\uffe1\uff3d\u300f\u3011\u3017\u3015\u2019\uff08\uff09\u2014\uff0b\uff5c\uff40\uff0d\uff1d\u3001\uff0f<>{}$\uff0c\u3002\uff01\uff1f\uff1a\uff1b\u201c\u201d\u2026\u2026]";

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // This checks each inserted character against the list. One listed character anywhere
            // drops the whole chunk. A deletion has an empty source, so nothing is checked and the
            // deletion still goes through.
            for (int i = start; i < end; i++) {
                if (symbols.indexOf(source.charAt(i)) != -1) {
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * Same list and check as the province symbol filter. Each field has its own instance, so
     * editing one list leaves the other fields as they are.
     */
    InputFilter citySymbolFilter = new InputFilter() {

        String symbols = "[...\n" +
                "\t" +
                ",.'!?:@;`\uff5e\"\u00b7\uffe5\uff05\u2026\uff06\uff0a/\\()-_+=~^#*%&\u00a1\u00bf\u00a3\u20ac|\u00a5\u300a\u300b\u2018\u2015\u2015\u3014\u3016\u3010\u300e\uff3b\uffe1\uff3d\u300f\u3011\u3017\u3015\u2019\uff08\uff09\u2014\uff0b\uff5c\uff40\uff0d\uff1d\u3001\uff0f<>{}$\uff0c\u3002\uff01\uff1f\uff1a\uff1b\u201c\u201d\u2026\u2026]";
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (symbols.indexOf(source.charAt(i)) != -1) {
                    return "";
                }
            }
            return null;
        }
    };

    InputFilter districtSymbolFilter = new InputFilter() {

        String symbols = "[...\n" +
                "\t" +
                ",.'!?:@;`\uff5e\"\u00b7\uffe5\uff05\u2026\uff06\uff0a/\\()-_+=~^#*%&\u00a1\u00bf\u00a3\u20ac|\u00a5\u300a\u300b\u2018\u2015\u2015\u3014\u3016\u3010\u300e\uff3b\uffe1\uff3d\u300f\u3011\u3017\u3015\u2019\uff08\uff09\u2014\uff0b\uff5c\uff40\uff0d\uff1d\u3001\uff0f<>{}$\uff0c\u3002\uff01\uff1f\uff1a\uff1b\u201c\u201d\u2026\u2026]";
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (symbols.indexOf(source.charAt(i)) != -1) {
                    return "";
                }
            }
            return null;
        }
    };


    InputFilter provinceEmojiFilter = new InputFilter() {

        // Matches surrogate pairs whose high half is D83C or D83D with any low half from DC00 to
        // DFFF. It also matches the single-char range 2600 to 27FF.
        Pattern emojiPattern = Pattern.compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27FF]",Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // find() scans the whole source, not only start to end. One match anywhere rejects the
            // entire insertion by returning an empty string, while null keeps the input unchanged.
            if (emojiPattern.matcher(source).find()){
                return "";
            };
            return null;
        }
    };

    InputFilter provinceEmoticonFilter = new InputFilter() {
        // The pattern is a single character class, so each listed character blocks any insertion
        // that contains it. The class includes a space, a colon and a closing parenthesis, which
        // means typing a space in this field is rejected.
        Pattern emoticonPattern = Pattern.compile("[:)~@_@^^\u2299\u03c9\u2299\u0e51\u0150\u0bf0\u02d9\u30fc\u02d9\uff5e\uffe3\u25bd\uffe3\u03b5\u0300\u053e\u2038\u053e \u2044\u2022\u2044\u2267\ufe4f\u2266\u25cf\ufe3f\u25cf\u2501*\uff3e\u00f7\uff3e*\uff08\u00af.\u00af\uff09\u256d\u2229\u256e]",Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            if (emoticonPattern.matcher(source).find()) {
                return "";
            }
            return null;
        }
    };


    /**
     * Same pattern and behaviour as the province emoji filter, kept as a separate instance for the
     * city field.
     */
    InputFilter cityEmojiFilter = new InputFilter() {

        Pattern emojiPattern = Pattern.compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27FF]",Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (emojiPattern.matcher(source).find()){
                return "";
            };
            return null;
        }
    };
    /**
     * Same character class as the province emoticon filter, so spaces are rejected in the city
     * field too.
     */
    InputFilter cityEmoticonFilter = new InputFilter() {

        Pattern emoticonPattern = Pattern.compile("[:)~@_@^^\u2299\u03c9\u2299\u0e51\u0150\u0bf0\u02d9\u30fc\u02d9\uff5e\uffe3\u25bd\uffe3\u03b5\u0300\u053e\u2038\u053e \u2044\u2022\u2044\u2267\ufe4f\u2266\u25cf\ufe3f\u25cf\u2501*\uff3e\u00f7\uff3e*\uff08\u00af.\u00af\uff09\u256d\u2229\u256e]",Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);


        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (emoticonPattern.matcher(source).find()) {
                return "";
            }
            return null;
        }
    };


    /**
     * Same emoji check again, this time for the district field.
     */
    InputFilter districtEmojiFilter = new InputFilter() {

        Pattern emojiPattern = Pattern.compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27FF]",Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (emojiPattern.matcher(source).find()){
                return "";
            };
            return null;
        }
    };
    /**
     * Same emoticon check for the district field, so all three fields reject spaces.
     */
    InputFilter districtEmoticonFilter = new InputFilter() {

        Pattern emoticonPattern = Pattern.compile("[:)~@_@^^\u2299\u03c9\u2299\u0e51\u0150\u0bf0\u02d9\u30fc\u02d9\uff5e\uffe3\u25bd\uffe3\u03b5\u0300\u053e\u2038\u053e \u2044\u2022\u2044\u2267\ufe4f\u2266\u25cf\ufe3f\u25cf\u2501*\uff3e\u00f7\uff3e*\uff08\u00af.\u00af\uff09\u256d\u2229\u256e]",Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (emoticonPattern.matcher(source).find()) {
                return "";
            }
            return null;
        }
    };

    // Appends the symbol, emoji, emoticon and length filters to each field's existing filters.
    private void applyFilters() {
        // Android runs the filters in array order, and each one sees the previous one's output.
        // The length cap is placed last, so it only trims text that passed every check. Example
        // with no layout filters: the new array has 4 slots, filled as symbol at 0, emoticon at 1,
        // emoji at 2 and length at 3. Any filters from the layout, such as a maxLength, keep their
        // places in front.
        InputFilter[] originalProvinceFilters = provinceEdit.getFilters();
        InputFilter[] provinceFilters = new InputFilter[originalProvinceFilters.length + 4];
        for (int i = 0; i < originalProvinceFilters.length; i++) {
            provinceFilters[i] = originalProvinceFilters[i];
        }
        provinceFilters[provinceFilters.length - 3] = provinceEmoticonFilter;
        provinceFilters[provinceFilters.length - 4] = provinceSymbolFilter;
        provinceFilters[provinceFilters.length - 2] = provinceEmojiFilter;
        provinceFilters[provinceFilters.length - 1] = provinceLengthFilter;
        provinceEdit.setFilters(provinceFilters);

        InputFilter[] originFilters = cityEdit.getFilters();
        InputFilter[] cityFilters = new InputFilter[originFilters.length + 4];
        for (int i = 0; i < originFilters.length; i++) {
            cityFilters[i] = originFilters[i];
        }
        // The city and district arrays swap the emoji and emoticon positions compared with the
        // province array. Both filters reject the whole insertion, and the next filter then sees
        // empty text, so swapping them does not change the result.
        cityFilters[cityFilters.length - 3] = cityEmojiFilter;
        cityFilters[cityFilters.length - 4] = citySymbolFilter;
        cityFilters[cityFilters.length - 2] = cityEmoticonFilter;
        cityFilters[cityFilters.length - 1] = cityLengthFilter;
        cityEdit.setFilters(cityFilters);

        InputFilter[] orgFilters = districtEdit.getFilters();
        InputFilter[] districtFilters = new InputFilter[orgFilters.length + 4];
        for (int i = 0; i < orgFilters.length; i++) {
            districtFilters[i] = orgFilters[i];
        }
        districtFilters[districtFilters.length - 3] = districtEmojiFilter;
        districtFilters[districtFilters.length - 4] = districtSymbolFilter;
        districtFilters[districtFilters.length - 2] = districtEmoticonFilter;
        districtFilters[districtFilters.length - 1] = districtLengthFilter;
        districtEdit.setFilters(districtFilters);
    }

    /**
     * Returns the current text after filtering. An untouched field gives an empty string, not
     * null.
     */
    public String getProvince() {
        return provinceEdit.getText().toString();
    }

    public String getCity() {
        return cityEdit.getText().toString();
    }

    public String getDistrict() {
        return districtEdit.getText().toString();
    }
}
