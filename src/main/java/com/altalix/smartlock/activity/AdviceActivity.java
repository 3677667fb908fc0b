/*
 * Collects a written suggestion and one or more ticked categories, checks that both are present,
 * and sends them to the server on a background thread. The result code comes back through the
 * handler on the main thread: 14 shows a success toast and finishes, 9 logs out, and anything else
 * shows a failure toast. Each category checkbox also switches its text colour between white and
 * main_text as it is ticked. findViews must run before resetAdminPwdFlags, which attaches the
 * click and checkbox listeners to the views it found.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.models.SimpleModel;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Advice activity implementation used for releasing user's advice.
 * 
 */
public class AdviceActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private TextView titleView;
	private ImageView backView;
	private EditText adviceInput;
	private CheckBox boxCheck, lockCheck, btSearchCheck, cmdCheck, otherCheck;
	private Button releaseButton;
	private TextView adviceLabel;

	private String adviceTypes, adviceContent;

	/**
	 * Read once in onCreate and sent with every submission.
	 */
	private String userId6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advice);

		setCurrentActivity(this);

		userId6 = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);

		findViews();
		resetAdminPwdFlags();
	}

	/**
	 * Wires both buttons to onClick and all five category checkboxes to onCheckedChanged.
	 */
	private void resetAdminPwdFlags() {
		backView.setOnClickListener(this);
		releaseButton.setOnClickListener(this);

		boxCheck.setOnCheckedChangeListener(this);
		lockCheck.setOnCheckedChangeListener(this);
		btSearchCheck.setOnCheckedChangeListener(this);
		cmdCheck.setOnCheckedChangeListener(this);
		otherCheck.setOnCheckedChangeListener(this);
	}

	private void findViews() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.menu_advice);
		backView = (ImageView) findViewById(R.id.ivBack);
		adviceInput = (EditText) findViewById(R.id.etAdvice);
		boxCheck = (CheckBox) findViewById(R.id.cbBox);
		lockCheck = (CheckBox) findViewById(R.id.cbLock);
		btSearchCheck = (CheckBox) findViewById(R.id.cbBTSearch);
		cmdCheck = (CheckBox) findViewById(R.id.cbCmd);
		otherCheck = (CheckBox) findViewById(R.id.cbOther);
		releaseButton = (Button) findViewById(R.id.btnRelease);
		adviceLabel = (TextView) findViewById(R.id.tvAdvice);
		applyInputFilters();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			finish();
			break;
		case R.id.btnRelease:
			submitAdvice();
			break;
		default:
			break;
		}
	}

	// 提交建议信息到服务器
	private void submitAdvice() {
		// Content is checked before categories, so when both are missing only the empty-content
		// toast appears.
		adviceTypes = collectAdviceTypes();
		adviceContent = CommonUtils.getText(adviceInput);
		if (CommonUtils.isEmpty(adviceContent)) {
			CommonUtils.showToast(this, getString(R.string.input_null));
		} else if (CommonUtils.isEmpty(adviceTypes)) {
			CommonUtils.showToast(this, getString(R.string.adv_title_null));
		} else {
			sendAdviceRequest();
		}
	}

	// 真正发送建议到服务器
	private void sendAdviceRequest() {
		loadingDialog.show();
		new Thread() {
			public void run() {
				// Success is reported through data.result_code, where 14 means the advice was
				// accepted. Other codes post 0.
				String result = serverApi.sendFeedback("35", userId6, adviceTypes,
						adviceContent, Constants.CLIENT_TYPE);
				// The server is called with the literal "35", the user id read in onCreate, the
				// comma-joined category labels and the client type.
				Log.i(Constants.TAG, "result feedback advice-------" + result);
				if (!CommonUtils.isEmpty(result)) {
					Type type = new TypeToken<SimpleModel>() {
					}.getRawType();
					// The parsed SimpleModel's data.result_code, not a top-level code, selects the
					// handler message.
					SimpleModel model = gson.fromJson(result, type);
					int resultCode = model.data.result_code;
					if (resultCode == 14) {
						handler.sendEmptyMessage(14);
					} else if (resultCode == 15) {
						handler.sendEmptyMessage(15);
					} else if (resultCode == 9) {
						handler.sendEmptyMessage(9);
					} else {
						handler.sendEmptyMessage(0);
					}
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * Joins the labels of ticked boxes in a fixed order (central controllers, lock, Bluetooth
	 * search, password, other), each followed by a comma, then drops the last comma; with lock and
	 * other ticked the result is "<lock label>,<other label>", and with none ticked it stays
	 * empty, which submitAdvice rejects.
	 */
	private String collectAdviceTypes() {
		String adviceTypes = "";
		if (boxCheck.isChecked()) {
			adviceTypes += getString(R.string.advice_central_controllers) + ",";
		}
		if (lockCheck.isChecked()) {
			adviceTypes += getString(R.string.advice_lock) + ",";
		}
		if (btSearchCheck.isChecked()) {
			adviceTypes += getString(R.string.advice_bluetooth_search) + ",";
		}
		if (cmdCheck.isChecked()) {
			adviceTypes += getString(R.string.advice_pwd) + ",";
		}
		if (otherCheck.isChecked()) {
			adviceTypes += getString(R.string.advice_other) + ",";
		}
		if (!CommonUtils.isEmpty(adviceTypes)) {
			// 去掉最后一个逗号
			adviceTypes = adviceTypes.substring(0, adviceTypes.length() - 1);
		}
		return adviceTypes;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Every category box follows the same rule: white text when ticked, main_text when not.
		switch (buttonView.getId()) {
		case R.id.cbBox:
			if (isChecked) {
				boxCheck.setTextColor(getResources().getColor(R.color.white));
			} else {
				boxCheck.setTextColor(getResources().getColor(
						R.color.main_text));
			}
			break;
		case R.id.cbLock:
			if (isChecked) {
				lockCheck.setTextColor(getResources().getColor(R.color.white));
			} else {
				lockCheck.setTextColor(getResources()
						.getColor(R.color.main_text));
			}
			break;
		case R.id.cbBTSearch:
			if (isChecked) {
				btSearchCheck.setTextColor(getResources()
						.getColor(R.color.white));
			} else {
				btSearchCheck.setTextColor(getResources().getColor(
						R.color.main_text));
			}
			break;
		case R.id.cbCmd:
			if (isChecked) {
				cmdCheck.setTextColor(getResources().getColor(R.color.white));
			} else {
				cmdCheck.setTextColor(getResources()
						.getColor(R.color.main_text));
			}
			break;
		case R.id.cbOther:
			if (isChecked) {
				otherCheck.setTextColor(getResources().getColor(R.color.white));
			} else {
				otherCheck.setTextColor(getResources().getColor(
						R.color.main_text));
			}
			break;

		default:
			break;
		}
	}

	// 将过滤器添加到原有控件之上
	private void applyInputFilters() {
		// 布局中原有控件
		InputFilter[] oldFilters = adviceInput.getFilters();
		// 加上新增的过滤器后总过滤器个数
		InputFilter[] newFilters = new InputFilter[oldFilters.length + 2];
		// 添加原有控件自带的过滤器
		for (int i = 0; i < oldFilters.length; i++) {
			newFilters[i] = oldFilters[i];
		}

		// Filters run in array order, so here emojiFilter comes before emoticonFilter, the reverse
		// of the order used on the fingerprint-name screen.
		newFilters[newFilters.length - 1] = emoticonFilter;
		newFilters[newFilters.length - 2] = emojiFilter;

		adviceInput.setFilters(newFilters);
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages posted from
	 * sendAdviceRequest's worker thread are handled there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// 网络请求状态
			case 0: // 请求操作命令失败
			case 15: // 请求操作命令失败
				// Each outcome closes the loading dialog opened by sendAdviceRequest before its
				// toast; only success finishes, so failures leave the typed text in place for
				// another try.
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(AdviceActivity.this,
						getString(R.string.operate_fail));
				break;
			case 9: // token无效状态，需要重新登录
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(AdviceActivity.this,
						getString(R.string.token_relogin));
				logout();
				break;
			case 14: // 提交成功
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CommonUtils.showToast(AdviceActivity.this, getString(R.string.advice_ok));
				finish();
				break;
			default:
				break;
			}
		}
	};
}
