/*
 * Sends a bind id typed by the user to the server, together with the token stored in preferences,
 * on a worker thread. The parsed response becomes message 1 (code 200) or message 2 (any other
 * code or an empty response), posted to a handler on the main thread. Message 1 shows a toast and
 * starts MainActivity with a refresh tag; message 2 only shows a failure toast. This activity is
 * not finished in either case.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.fragment.NBLockFragment;
import com.altalix.smartlock.models.OpenNBLockModel;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 绑定NB锁页面
 */
public class BindNBLockActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backImage;
    private TextView titleView;
    private Button nbLockButton;
    private EditText bindIdEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_nb);
        setCurrentActivity(this);
        // Looks up the views and sets the title; it must run before setListeners, which
        // dereferences backImage and nbLockButton.
        resetAdminPwdFlags();
        setListeners();
    }

    private void resetAdminPwdFlags() {
        backImage = (ImageView) findViewById(R.id.ivBack);
        titleView = (TextView) findViewById(R.id.tvTitle);
        nbLockButton = (Button) findViewById(R.id.btnNBLock);
        bindIdEdit = (EditText) findViewById(R.id.etBindID);
        titleView.setText(R.string.bind_NB);

    }

    private void setListeners() {
        backImage.setOnClickListener(this);
        nbLockButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNBLock:
                // The text is sent without any check, so an empty field still triggers a server
                // request.
                String text = bindIdEdit.getText().toString();
                Log.e("TAG", "text" + text);
                // Re-read on every click from the token key and stored in the inherited userId
                // field.
                userId = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
                bindNbLock(userId,text);
                break;
            case R.id.ivBack:
                finish();
                break;
            default:
                break;
        }
    }

    private void bindNbLock(final String userId, final String bindId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The call reads the activity's userId field, which onClick set just before
                // starting this thread.
                String response = serverApi.bindNbLock(BindNBLockActivity.this.userId,bindId);
                Log.i(Constants.TAG, "bindNBLock------" + response);
                if (!CommonUtils.isEmpty(response)) {
                    TypeToken<OpenNBLockModel> typeToken = new TypeToken<OpenNBLockModel>() {
                    };
                    // getRawType yields OpenNBLockModel.class; only its code field decides the
                    // outcome.
                    OpenNBLockModel model = gson.fromJson(response,
                            (Type) typeToken.getRawType());
                    // Code 200 posts message 1. Other codes and empty responses post message 2,
                    // and no loading dialog is used here.
                    if (model.code == 200) {
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                } else {
                    handler.sendEmptyMessage(2);
                }
            }
        }).start();
    }
    
     /**
      * Bound to the main thread because it is created during activity construction, so the toasts
      * and startActivity run there.
      */
     Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    CommonUtils.showToast(BindNBLockActivity.this,"注册完成");
                    // Reuses the inherited launchIntent, retargets it to MainActivity, and adds
                    // myPageTag = "refreshPage" so that MainActivity can tell this launch apart.
                    launchIntent.setClass(
                            BindNBLockActivity.this,
                            MainActivity.class);
                    launchIntent.putExtra("myPageTag", "refreshPage");
                    startActivity(launchIntent);
                    break;
                case 2:
                    CommonUtils.showToast(BindNBLockActivity.this,"绑定失败");
                    break;
                default:
                    break;
            }
        }
         
     };
}
