/*
 * Shows the logged-in user's nickname, masked phone number and avatar from local data, and lets
 * the user open the nickname and phone editors, change the avatar, or log out. An avatar change
 * goes from camera or gallery to a system crop activity and then to an upload on a worker thread,
 * with each step returning through onActivityResult request codes 1 (gallery), 2 (camera), 3
 * (crop) and 4 (nickname editor). The worker saves the new avatar URL into deviceDao's login
 * record before posting to handler, which reloads the image from that record on the main thread.
 * userCode, the token read from preferences, keys every deviceDao read and write.
 */
package com.altalix.smartlock.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.dialog.AvatarPickerDialog;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.models.LoginDataModel;
import com.altalix.smartlock.models.UpdHeadModel;
import com.altalix.smartlock.util2.BitmapSaver;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.view.CircleImageView;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

public class UserInfoActivity extends BaseActivity implements
        View.OnClickListener {

    private ImageView backImage;
    private RelativeLayout titleBar, nameLayout, phoneLayout, realNameLayout;
    private CircleImageView headImage;
    private TextView titleView, nameView, phoneView, realNameView;
    private Button logoutButton;
    /**
     * Holds the KEY_TOKEN preference value; it is sent as the token on upload and used as the key
     * for the local login record.
     */
    private String userCode;
    /**
     * Starts as an empty model and is replaced by the stored record in loadUserInfo.
     */
    private LoginDataModel userModel = new LoginDataModel();
    private final int pickCode = 1;
    private AvatarPickerDialog avatarDialog;
    /**
     * Set by startCrop and read back when the crop result with request code 3 arrives, so it names
     * the file the crop activity wrote.
     */
    public Uri cropOutputUri;
    /**
     * photoDir + "/upload.jpeg" is the camera output path; the capture intents and the code 2
     * result each build it separately, so the paths must stay identical.
     */
    private String photoDir = Constants.PHOTO_DIR, pickedUri, croppedPath, headUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        setCurrentActivity(this);

        // Defaults to null when no token is stored.
        userCode = PreferenceUtils.getString2(this,
                Constants.KEY_TOKEN, null);

        // Views are bound before the data load and the listener setup, which both use them.
        bindViews();
        refreshUserInfo();
        resetAdminPwdFlags();
    }

    private void resetAdminPwdFlags() {
        backImage.setOnClickListener(this);
        headImage.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
    }

    private void refreshUserInfo() {
        // Also called for a request code 4 result so the nickname is reloaded after a successful
        // edit.
        loadUserInfo();
    }

    /**
     * 从本地获取用户数据进行显示
     */
    private void loadUserInfo() {
        // Nickname and avatar URL come from the local login record, but the phone comes from the
        // KEY_PHONE preference, the value UpdUserInfoActivity rewrites on phone success.
        userModel = deviceDao.getLoginData(userCode);
        nameView.setText(userModel.username);
        String tempPhone = PreferenceUtils.getString2(
                this, Constants.KEY_PHONE, null);
        // 隐藏手机号中间四位
        String newPhone = (tempPhone != null && tempPhone.length() >= 11)
                ? tempPhone.substring(0, 3) + "****" + tempPhone.substring(7, 11) : tempPhone;
        // For an 11-digit value such as 12345678901 the shown text is 123****8901; characters
        // after the 11th are dropped, and a null or shorter value is shown unchanged.
        phoneView.setText(newPhone);
        headUrl = userModel.headurl;
        // An empty URL shows the default image directly; otherwise Picasso shows the default while
        // loading and on error, decoding with RGB_565 at 2 bytes per pixel and no alpha.
        if (!CommonUtils.isEmpty(headUrl)) {
            Picasso.with(this)
                    .load(headUrl)
                    .noFade()
                    .config(Bitmap.Config.RGB_565)
                    .placeholder(R.drawable.head_default)
                    .error(R.drawable.head_default).into(headImage);
        } else {
            headImage.setImageResource(R.drawable.head_default);
        }
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(R.string.menu_user);
        backImage = (ImageView) findViewById(R.id.ivBack);
        titleBar = (RelativeLayout) findViewById(R.id.rlBar);
        // The title bar background is set to transparent.
        titleBar.setBackgroundColor(getResources().getColor(
                R.color.transparent));
        nameView = (TextView) findViewById(R.id.tvName);
        phoneView = (TextView) findViewById(R.id.tvPhone);
        headImage = (CircleImageView) findViewById(R.id.cIvHead);
        logoutButton = (Button) findViewById(R.id.btnLoginOut);
        nameLayout = (RelativeLayout) findViewById(R.id.rlName);
        phoneLayout = (RelativeLayout) findViewById(R.id.rlPhone);
        realNameView = (TextView) findViewById(R.id.tvRealName);
        realNameLayout = (RelativeLayout) findViewById(R.id.rlRealName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 编辑头像
            case R.id.cIvHead:
                // On API 23 and above, if either storage or camera permission is missing, both are
                // requested with code 101 and the picker is not opened; code 101 has no case in
                // onRequestPermissionsResult, so the picker opens on a later tap once both are
                // granted.
                if (Build.VERSION.SDK_INT >= 23) {
                    String[] mPermissionList = new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                    };
                    for (String frequency : mPermissionList) {
                        if (checkSelfPermission(frequency) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(mPermissionList, 101);
                            return;
                        }
                    }
                }
                showAvatarPicker();
                break;
            // 更新昵称
            case R.id.rlName:
                // launchIntent is reused and given a new class and tag; the nickname editor is
                // started for result with code 4 so its RESULT_OK triggers a reload.
                launchIntent.setClass(UserInfoActivity.this,
                        UpdUserInfoActivity.class);
                launchIntent.putExtra("myPageTag", "updUserNamePage");
                startActivityForResult(launchIntent, 4);
                break;
            // 更新手机
            case R.id.rlPhone:
                // The phone path starts CheckIDActivity without a result code; the new number is
                // picked up in onResume from the KEY_PHONE preference instead.
                launchIntent.setClass(this, CheckIDActivity.class);
                launchIntent.putExtra("myPageTag", "updUserPhonePage");
                startActivity(launchIntent);
                break;
            case R.id.btnLoginOut:
                showLogoutDialog();
                break;
            case R.id.ivBack:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // Re-reads and re-masks the phone on every return to the foreground, using the same rule
        // as loadUserInfo.
        super.onResume();
        String tempPhone = PreferenceUtils.getString2(
                this, Constants.KEY_PHONE, null);
        String newPhone = (tempPhone != null && tempPhone.length() >= 11)
                ? tempPhone.substring(0, 3) + "****" + tempPhone.substring(7, 11) : tempPhone;
        phoneView.setText(newPhone);
    }

    private void showAvatarPicker() {
        // A new dialog is built on each tap; it is kept in a field so its button listeners can
        // dismiss it.
        avatarDialog = new AvatarPickerDialog(this);
        avatarDialog.setFirstButtonText(R.string.camera);
        avatarDialog.setSecondButtonText(R.string.album);

        avatarDialog.setFirstButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                avatarDialog.dismiss();

                // On API 23 and above the camera starts only if camera permission is already
                // granted; otherwise it is requested with code 1, and onRequestPermissionsResult
                // launches the same capture once granted. Below 23 the capture launches directly.
                if (Build.VERSION.SDK_INT >= 23) {
                    String[] mPermissionList = new String[]{
                            Manifest.permission.CAMERA,
                    };
                    for (String frequency : mPermissionList) {
                        if (checkSelfPermission(frequency) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(mPermissionList, 1);
                        } else {
                            Intent openCameraIntent = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);
                            // EXTRA_OUTPUT makes the camera write the full photo to upload.jpeg,
                            // and the code 2 result reads it from there.
                            Uri fileUri = Uri.fromFile(new File(photoDir
                                    + "/upload.jpeg"));
                            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    fileUri);
                            startActivityForResult(openCameraIntent, 2);
                        }
                    }
                } else {
                    Intent openCameraIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri fileUri = Uri.fromFile(new File(photoDir
                            + "/upload.jpeg"));
                    openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            fileUri);
                    startActivityForResult(openCameraIntent, 2);
                }


            }
        });

        avatarDialog.setSecondButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                avatarDialog.dismiss();
                // The gallery pick uses result code 1; the camera permission request also uses 1,
                // but permission results and activity results arrive through separate callbacks.
                Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
                pickIntent.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                startActivityForResult(pickIntent, 1);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // A gallery pick returns a content Uri in data, which goes straight to the crop;
                // pickedUri only records it as text.
                if (resultCode == RESULT_OK && null != data) {
                    Log.e("TAG", "data = === " + data.getData());
                    pickedUri = String.valueOf(data.getData());
                    startCrop(data.getData());
                }
                break;
            case 2:
                // 获取拍到的照片的uri
                if (resultCode == RESULT_OK) {
                    // With EXTRA_OUTPUT set, the photo is in the file rather than in data, so the
                    // Uri is rebuilt from the same path.
                    File image = new File(photoDir + "/upload.jpeg");
                    Uri uri = Uri.fromFile(image);
                    Log.e("TAG", "data = === " + Uri.fromFile(image));
                    pickedUri = String.valueOf(Uri.fromFile(image));
                    startCrop(uri);
                }
                break;
            case 3:
                // The crop writes its output to cropOutputUri, so the image is read from there
                // rather than from data.
                if (data != null && resultCode != RESULT_CANCELED) {
                    // head stays null if decoding fails; the stream is closed in finally either
                    // way, and a close failure is only printed.
                    Bitmap head = null;
                    try {
                        InputStream in = getContentResolver()
                                .openInputStream(cropOutputUri);
                        try {
                            head = BitmapFactory.decodeStream(in);
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                        }
                        // The decoded bitmap is also saved as temphead.jpg through BitmapSaver;
                        // the returned path is only logged.
                        croppedPath = BitmapSaver.saveBitmap(
                                UserInfoActivity.this, "temphead.jpg",
                                head);
                        Log.i("TAG", "----------裁剪后图片路径----------" + croppedPath);
                    } catch (FileNotFoundException e1) {
                        // If cropOutputUri cannot be opened, an operate_fail toast is shown and
                        // break skips both the loading dialog and the upload.
                        e1.printStackTrace();
                        CommonUtils.showToast(UserInfoActivity.this,
                                getString(R.string.operate_fail));
                        break;
                    }
                    // The loading dialog is shown on the main thread before the worker starts;
                    // handler dismisses it for codes 0, 14, 15 and 9.
                    loadingDialog.show();
                    uploadHead(head);
                }
                break;
            case 4:
                // RESULT_OK comes back from UpdUserInfoActivity only after a successful name
                // change, and the nickname is then reloaded from deviceDao.
                if (resultCode == RESULT_OK) {
                    refreshUserInfo();
                }
                break;
            default:
                break;
        }
    }

    public void startCrop(Uri uri) {
        // Asks for a 1:1 crop scaled to 300x300 and saved as JPEG; with return-data false the
        // image is not returned in the intent but written to cropOutputUri, and the result arrives
        // with code 3.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", false);
        // The same small.jpg at the root of external storage is reused and overwritten by every
        // crop.
        cropOutputUri = Uri.parse("file:///"
                + Environment.getExternalStorageDirectory().getPath()
                + "/small.jpg");
        Log.e("TAG", "data ==== "
                + Uri.parse("file:///"
                + Environment.getExternalStorageDirectory().getPath()
                + "/small.jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 3);
    }

    /*头像修改*/
    private void uploadHead(final Bitmap grayBig) {
        // The upload runs on a new thread with userCode as the token.
        new Thread() {
            @Override
            public void run() {
                // Runs off the main thread. Server code 0 means success and is posted as 14.
                // Message 0 means an empty response or an unhandled result code.
                String jsonString = serverApi.uploadHead(
                        "32", userCode, grayBig,
                        Constants.CLIENT_TYPE);
                Log.i(Constants.TAG, "result upd head--------"
                        + jsonString);
                if (!CommonUtils.isEmpty(jsonString)) {
                    Type type = new TypeToken<UpdHeadModel>() {
                    }.getRawType();
                    UpdHeadModel updHeadModel = gson.fromJson(jsonString,
                            type);
                    // UpdHeadModel carries result_code at the top level, unlike SimpleModel, which
                    // nests it under data.
                    int resultCode = updHeadModel.result_code;
                    Log.i(Constants.TAG,
                            "updHeadModel.result_code--------"
                                    + updHeadModel.result_code);
                    if (resultCode == 0) {
                        Log.i(Constants.TAG,
                                "updHeadModel.result_data--------"
                                        + updHeadModel.result_data);
                        String headurl = updHeadModel.result_data;
                        // On success the returned URL goes into the login record and is sent to
                        // updateHeadUrl, whose reply is only logged; the record is saved before 14
                        // is posted because handler reads headurl back from deviceDao.
                        LoginDataModel loginModel = deviceDao
                                .getLoginData(userCode);
                        loginModel.headurl = headurl;
                        Log.e("TAG", "ucode=" + userCode);
                        Log.e("TAG", "headurl=" + headurl);
                        String jsonString2 = serverApi.updateHeadUrl(
                                userCode, headurl);
                        Log.e(Constants.TAG, "result upd head2222222--------"
                                + jsonString2);
                        deviceDao.saveLoginData(loginModel, userCode);
                        handler.sendEmptyMessage(14);
                    } else if (resultCode == 15) {
                        handler.sendEmptyMessage(15);
                        // token过期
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
     * 统一处理更新头像的结果
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread because the handler is created while the activity is
            // constructed.
            switch (msg.what) {
                case 0:
                case 15:
                    loadingDialog.dismiss();
                    CommonUtils.showToast(UserInfoActivity.this,
                            getString(R.string.operate_fail));
                    break;
                case 14:
                    // The URL is read back from the record the worker saved just before posting 14
                    // and loaded into headImage with the same Picasso options as loadUserInfo.
                    loadingDialog.dismiss();
                    Log.i(Constants.TAG,
                            "url-- head -------"
                                    + deviceDao.getLoginData(userCode).headurl);
                    Picasso.with(UserInfoActivity.this)
                            .load(deviceDao.getLoginData(userCode).headurl)
                            .noFade()
                            .config(Bitmap.Config.RGB_565)
                            .placeholder(R.drawable.head_default)
                            .error(R.drawable.head_default).into(headImage);
                    CommonUtils.showToast(UserInfoActivity.this,
                            getString(R.string.modify_success));
                    break;
                case 9:
                    loadingDialog.dismiss();
                    CommonUtils.showToast(UserInfoActivity.this,
                            getString(R.string.token_relogin));
                    // An expired token shows the relogin toast and then calls logout.
                    logout();
                    break;
                default:
                    break;
            }
        }

    };

    private void showLogoutDialog() {
        // The left button (cancel) only dismisses the dialog; the right button (login_out2) calls
        // logout.
        ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setTexts(
                getString(R.string.quit_text),
                getString(R.string.cancel),
                getString(R.string.login_out2));
        confirmDialog.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1, the camera permission request from the camera button, is handled: when
        // granted, the same capture to upload.jpeg starts with code 2. An empty result array
        // counts as a denial and shows a toast asking the user to enable camera permission in
        // settings.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent openCameraIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri fileUri = Uri.fromFile(new File(photoDir
                            + "/upload.jpeg"));
                    openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            fileUri);
                    startActivityForResult(openCameraIntent, 2);
                } else {
                    CommonUtils.showToast(UserInfoActivity.this, "相机权限已被禁止,请在设置中打开");
                }
                break;
            }
        }
    }
}
