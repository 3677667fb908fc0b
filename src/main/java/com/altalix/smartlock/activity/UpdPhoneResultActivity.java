/*
 * Confirms a phone number change. It reads the number stored under Constants.KEY_PHONE, puts it
 * into the updphone_ok_hint text in place of {NewPhoneNum}, and shows it. Both the confirm button
 * and the back icon simply close the screen.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.Constants;

/**
 * 更新电话号 
 */
public class UpdPhoneResultActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private ImageView backView;
    private TextView newPhoneView;
    private Button confirmButton;
    private String newPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upd_phone);
        // Despite its name, resetAdminPwdFlags looks up the views and fills the hint; it must run
        // before setListeners, which uses backView and confirmButton.
        resetAdminPwdFlags();
        setListeners();
    }

    private void resetAdminPwdFlags() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(R.string.upd_phone);
        backView = (ImageView) findViewById(R.id.ivBack);
        newPhoneView = (TextView) findViewById(R.id.tvNewPhone);
        confirmButton = (Button) findViewById(R.id.btnConfirm);

        // The number is read once at creation, so a later change to the preference shows only when
        // the screen is recreated.
        newPhone = PreferenceUtils.getString2(this, Constants.KEY_PHONE, null);
        String hint = getString(R.string.updphone_ok_hint).replace("{NewPhoneNum}", newPhone);
        newPhoneView.setText(hint);
    }

    private void setListeners() {
        backView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Confirm and back behave the same: each finishes without setting a result.
            case R.id.btnConfirm:
                finish();
                break;
            case R.id.ivBack:
                finish();
                break;
            default:
                break;
        }
    }

}
