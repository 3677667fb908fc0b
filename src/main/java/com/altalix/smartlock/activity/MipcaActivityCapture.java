/*
 * Scans a QR code through the camera preview and acts on the decoded text according to the integer
 * page tag in the launching intent: it binds a box, binds a lock or binds an NB lock through the
 * server, or parses a standalone-lock code locally. Camera startup follows the surface lifecycle:
 * onResume builds a fresh CameraManager and either starts the camera at once or waits for
 * surfaceCreated, and startCamera opens the driver and creates the CaptureActivityHandler that
 * later calls onDecodeResult. Server calls run on plain threads and report back by sending integer
 * codes to messageHandler, which hides the spinner and shows a toast, a dialog or the next screen.
 * pendingFlag, set by showLoading and cleared by hideLoading, makes decodes be ignored while a
 * request is in flight. A runnable repeating every 5 seconds keeps restarting preview and decoding
 * until the screen closes.
 */
package com.altalix.smartlock.activity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.models.OpenNBLockModel;
import com.altalix.smartlock.models.SimpleModel;
import com.altalix.smartlock.myzxing.camera.CameraManager;
import com.altalix.smartlock.myzxing.decode.CaptureActivityHandler;
import com.altalix.smartlock.myzxing.decode.ErrorDialogListener;
import com.altalix.smartlock.myzxing.decode.InactivityTimer;
import com.altalix.smartlock.myzxing.manager.AmbientLightManager;
import com.altalix.smartlock.myzxing.manager.BeepManager;
import com.altalix.smartlock.myzxing.view.ViewfinderView;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.DensityUtils;
import com.altalix.smartlock.util2.StringUtils;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

public final class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Created in startCamera only when null, and set back to null in onResume and onPause; every
     * restart path checks it for null before use.
     */
    private CaptureActivityHandler captureHandler;
    private ViewfinderView viewfinderView;
    /**
     * Records whether the preview surface exists. surfaceCreated sets it and surfaceDestroyed
     * clears it, and onResume reads it to choose between starting the camera at once and
     * registering for the surface callback.
     */
    private boolean hasSurface;
    /**
     * Holds a decode result that arrived while no captureHandler existed, so handleDecodeResult
     * can forward it once startCamera has created the handler.
     */
    private Result lastResult;
    /**
     * decodeFormats and characterSet are reset to null on every resume and decodeHints is never
     * assigned in this class, so the handler is always built with null for all three.
     */
    private Collection<BarcodeFormat> decodeFormats;
    private Map<DecodeHintType, ?> decodeHints;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;

    private TextView titleText, hintText, lightText;
    private ImageView backImage, lightImage;
    private ImageView loadingImage;
    private Animation loadingAnimation;
    LinearLayout lightLayout;

    private AmbientLightManager ambientLightManager;
    private CameraManager cameraManager;

    /**
     * Selects the flow, read from the "myPageTag" extra: 2 binds a box, 1 binds a lock, -1 parses
     * a standalone-lock code, and 9999 binds an NB lock. Any other value still decodes and beeps
     * but starts no action.
     */
    private int pageTag;

    /**
     * Shared by startCamera and the delayed restart runnables. onPause sets it to null, so a
     * restart that was posted before pausing finds null and does nothing.
     */
    SurfaceHolder surfaceHolder;

    /**
     * Vertical pixel bounds of the camera framing rectangle, copied in startCamera and used to
     * place the hint, the spinner and the light toggle.
     */
    private int frameTop, frameBottom;

    /**
     * The last decoded text. Handler cases 121, 126 and 127 and both dialog buttons pass it to the
     * next screen, so it must still hold the scanned text when the server answers.
     */
    String scanResult;

    /**
     * Read from preferences with a null default and sent with every server request.
     */
    private String accessToken;

    /**
     * Taken from the KEY_EID extra and sent only by requestLockBinding.
     */
    private String lockId;

    ConfirmDialog confirmDialog;

    /**
     * True while a box or lock binding request is running. onDecodeResult returns at once while it
     * is set, so a second scan cannot start a second request.
     */
    private boolean pendingFlag = false;

    /**
     * Sends message 100 and reposts itself 5 seconds later, so once started it repeats until
     * removed by the back button or onDestroy. onCreate schedules the first run after 1 second.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            messageHandler.sendEmptyMessage(100);
            messageHandler.postDelayed(this, 5000);
        }
    };

    /**
     * Returns the current ViewfinderView. onResume looks the view up again and gives it the new
     * CameraManager, so callers get the view wired to the current camera.
     */
    public ViewfinderView resetAdminPwdFlags() {
        return viewfinderView;
    }

    /**
     * May be null before the camera has started or after a pause.
     */
    public Handler getCaptureHandler() {
        return captureHandler;
    }

    /**
     * A new CameraManager is built on every onResume, so callers should fetch it again instead of
     * keeping an old reference.
     */
    public CameraManager getCameraManager() {
        return cameraManager;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Keeps the display awake for as long as the scanner is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.capture);
        setCurrentActivity(this);

        // The launching intent must carry extras or getExtras() returns null here. A missing
        // myPageTag reads as 0, which matches none of the flows.
        pageTag = getIntent().getExtras().getInt("myPageTag");
        lockId = getIntent().getExtras().getString(Constants.KEY_EID);
        accessToken = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);

        // Copies the tag into the shared static Constants.currentPageTag.
        Constants.currentPageTag = pageTag;

        initViews();

        // Whether the surface exists is not known yet; surfaceCreated sets this flag when the
        // surface appears.
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);
        ambientLightManager = new AmbientLightManager(this);

        // Starts the periodic restart loop 1 second after creation. Case 100 checks captureHandler
        // itself, so early runs before the camera opens are harmless.
        messageHandler.postDelayed(pollRunnable, 1000);
    }


    /**
     * show the loading image
     */
    public void showLoading() {
        // Sets the flag before the spinner appears so onDecodeResult blocks new requests from this
        // point. Every response case in messageHandler that follows a request calls hideLoading,
        // which accepts scans again.
        pendingFlag = true;
        loadingImage.setVisibility(View.VISIBLE);
        // The animation is reloaded on each call. hideLoading cancels this field, so hideLoading
        // relies on showLoading having run at least once.
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading);
        LinearInterpolator lir = new LinearInterpolator();
        loadingAnimation.setInterpolator(lir);
        loadingImage.startAnimation(loadingAnimation);
    }

    /**
     * hide the loading
     */
    public void hideLoading() {
        pendingFlag = false;
        loadingAnimation.cancel();
        loadingImage.clearAnimation();
        loadingImage.setVisibility(View.GONE);
    }

    /**
     * Looks up the views, wires the back button and the light toggle, and picks the hint text:
     * page tag 2 gets the box text and every other tag gets the lock text.
     */
    private void initViews() {
        titleText = (TextView) findViewById(R.id.tvTitle);
        titleText.setText(getString(R.string.qr));
        backImage = (ImageView) findViewById(R.id.ivBack);
        loadingImage = (ImageView) findViewById(R.id.ivLoading);
        lightImage = (ImageView) findViewById(R.id.ivLight);
        hintText = (TextView) findViewById(R.id.tvHint);
        lightText = (TextView) findViewById(R.id.tvLight);
        lightLayout = (LinearLayout) findViewById(R.id.llLight);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the 5-second loop before finishing so no further restart messages are
                // posted while the activity winds down.
                messageHandler.removeCallbacks(pollRunnable);
                finish();
            }
        });

        lightLayout.setOnClickListener(new View.OnClickListener() {
            // Each listener keeps its own count. An even count turns the light on and an odd one
            // turns it off: the first click (0) turns it on, the second (1) turns it off, the
            // third (2) turns it on again.
            int clickCount;

            @Override
            public void onClick(View v) {

                if (clickCount % 2 == 0) {
                    cameraManager.turnOnLight();
                    lightImage.setImageResource(R.drawable.light_on);
                    lightText.setText(R.string.off_light);
                } else {
                    cameraManager.turnOffLight();
                    lightImage.setImageResource(R.drawable.light_off);
                    lightText.setText(R.string.on_light);
                }
                clickCount++;

            }
        });

        if (pageTag == 2) {
            hintText.setText(R.string.scan_box_text);
        } else {
            hintText.setText(R.string.scan_lock_text);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause closes the driver, so each resume builds a fresh CameraManager and gives it to
        // the viewfinder and, below, to the ambient light manager.
        cameraManager = new CameraManager(getApplication());

        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        viewfinderView.setCameraManager(cameraManager);

        // Clearing the handler makes startCamera build a new CaptureActivityHandler bound to the
        // new cameraManager.
        captureHandler = null;

        showViewfinder();

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        this.surfaceHolder = surfaceView.getHolder();
        // If the surface survived the pause, the camera starts immediately. Otherwise the activity
        // registers as the surface callback and surfaceCreated starts the camera. The push-buffers
        // type is what older Android versions need for a camera preview surface.
        if (hasSurface) {
            startCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        beepManager.updatePrefs();
        ambientLightManager.start(cameraManager);

        inactivityTimer.onResume();

        // Decoding uses the handler's default formats and character set.
        decodeFormats = null;
        characterSet = null;
    }

    @Override
    protected void onPause() {
        // The decode handler is stopped synchronously before closeDriver, so decoding has ended
        // before the camera is released.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        captureHandler = null;
        this.surfaceHolder = null;
        inactivityTimer.onPause();
        ambientLightManager.stop();
        cameraManager.closeDriver();
        // When the surface was never created, the callback added in onResume is removed so a later
        // surfaceCreated cannot start the camera while paused. When the surface exists, the
        // callback stays so surfaceDestroyed can still clear hasSurface.
        if (!hasSurface) {
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer, viewfinder and beep are released only at destroy. onPause only pauses the timer.
        messageHandler.removeCallbacks(pollRunnable);
        inactivityTimer.shutdown();
        beepManager.close();
        viewfinderView.releaseDrawableCallbacks();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
                // Handle this event so it doesn't launch the Camera app
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With no handler, obj is stored, even when it is null. With a handler, a non-null obj
     * replaces the stored result, any stored result is sent as decode_succeeded, and the store is
     * cleared. startCamera calls it with nulls, so a result saved before the handler existed is
     * delivered exactly once. The bitmap argument is not used.
     */
    private void handleDecodeResult(Bitmap barcode, Result obj) {
        if (captureHandler == null) {
            lastResult = obj;
        } else {
            if (obj != null) {
                lastResult = obj;
            }
            if (lastResult != null) {
                Message msg = Message.obtain(captureHandler, R.id.decode_succeeded, lastResult);
                captureHandler.sendMessage(msg);
            }
            lastResult = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only the first creation starts the camera; repeated calls before surfaceDestroyed are
        // ignored.
        if (!hasSurface) {
            hasSurface = true;
            startCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared here; the camera itself is released in onPause.
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * A valid barcode has been found, so give an indication of success and handle
     * the result.
     * <p/>
     * Handle the result, 字符串 处理  此处跳转
     *
     * @param rawResult   The contents of the barcode.
     * @param barcode
     * @param scaleFactor
     */
    public void onDecodeResult(Result rawResult, Bitmap barcode, float scaleFactor) {

        // A decode that arrives during a pending request is dropped entirely: no beep, no action
        // and no 3-second restart.
        if (pendingFlag) {
            return;
        }
        CommonUtils.showToast(MipcaActivityCapture.this, "扫描成功");
        inactivityTimer.onActivity();

        beepManager.playBeepSoundAndVibrate();
        scanResult = rawResult.getText();
        // Null or empty text is replaced by a fixed placeholder and starts no request. The restart
        // below still runs.
        if (scanResult != null && !"".equals(scanResult)) {
            //获取到result后的处理代码
            if (pageTag == 2) { //第一次绑定箱子
                // Network is checked before the spinner appears. Without a network only a toast is
                // shown, pendingFlag stays false, and the next decode can try again.
                if (NetworkUtils.isNetworkAvailable(MipcaActivityCapture.this)) {
                    showLoading();
                    requestBoxBinding(scanResult);
                } else {
                    CommonUtils.showToast(MipcaActivityCapture.this, getString(R.string.check_network));
                }
            } else if (pageTag == 1) { //第一次绑定锁
                if (NetworkUtils.isNetworkAvailable(MipcaActivityCapture.this)) {
                    showLoading();
                    requestLockBinding(scanResult);
                } else {
                    CommonUtils.showToast(MipcaActivityCapture.this, getString(R.string.check_network));
                }
            } else if (pageTag == -1) {
                //孤锁绑定扫二维码
                if (scanResult.length() == 28 && scanResult.startsWith("01")) {
                    String aesType = scanResult.substring(2, 6);
                    if (aesType.equals("1101")) {
                        CommonUtils.showToast(MipcaActivityCapture.this, getString(R.string.lock_not_box));
                    } else if (aesType.equals("1111") || aesType.equals("0B11") || aesType.equals("0B12")) {
                        // The id is the text between the "01" prefix and the last 6 characters.
                        // For 28 characters that is substring(2, 22), 20 characters that begin
                        // with the type itself. The id and the key derived from it go into static
                        // Constants for the next screens.
                        Constants.aloneLockId = scanResult.substring(2, scanResult.length() - 6);
                        Constants.aesLockKey = StringUtils.deriveKey(Constants.aloneLockId);
                        // With a network the code sets the two static flags and opens the
                        // bind-scan screen; without one it opens the result screen with tag -1.
                        // Either way this activity finishes.
                        if (NetworkUtils.isNetworkAvailable(MipcaActivityCapture.this)) {
                            Constants.waitingBindResult = true;
                            Constants.aloneLockSetting = false;
                            CommonUtils.openActivity(AloneLockBindScanActivity.class, true);
                            finish();
                        } else {
                            //没有网络跳到添加结果页
                            launchIntent.setClass(MipcaActivityCapture.this, AloneLockResultActivity.class);
                            launchIntent.putExtra("myPageTag", -1);
                            startActivity(launchIntent);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            finish();
                        }
                    } else {
                        CommonUtils.showToast(MipcaActivityCapture.this, getString(R.string.invaild_qr));
                    }
                } else {
                    CommonUtils.showToast(MipcaActivityCapture.this, getString(R.string.invaild_qr));
                }
            } else if (pageTag == 9999) {
                CommonUtils.showToast(MipcaActivityCapture.this, "扫描成功");
                bindNbLock(scanResult);
            }
        } else {
            scanResult = "无法识别";
        }

        // After every processed decode, preview and decoding restart 3 seconds later if the
        // surface is still attached. startCamera returns early while the camera is open, so in
        // that case the restart only resumes decoding.
        if (captureHandler != null) {
            captureHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (surfaceHolder != null) {
                        startCamera(surfaceHolder);
                        captureHandler.restartPreviewAndDecode();
                    }
                }

            }, 3000L);
        }

    }

    /**
     * 请求绑定箱子
     *
     * @param scanResult
     */
    private void requestBoxBinding(final String scanResult) {
        // The blocking server call runs off the main thread, and the result is mapped to
        // messageHandler codes: 14 to 120, 17 to 121, 4 to 122, 2 to 123, 18 and 15 both to 124,
        // 203 to 125, and 9 to 9. An empty response sends 0. Any other code sends nothing, so the
        // spinner stays and pendingFlag remains true.
        new Thread() {

            @Override
            public void run() {
                String boxResult = serverApi.bindBox("1", accessToken, scanResult, Constants.CLIENT_TYPE);
                Log.i(Constants.TAG, "boxResult------" + boxResult);

                if (!CommonUtils.isEmpty(boxResult)) {
                    // The response must parse as SimpleModel with a non-null data member for
                    // result_code to be read.
                    int resultCode = ((SimpleModel) gson.fromJson(boxResult, (Type) new TypeToken<SimpleModel>() {
                    }.getRawType())).data.result_code;
                    if (resultCode == 14) { //添加成功
                        messageHandler.sendEmptyMessage(120);
                    } else if (resultCode == 17) { //被他人绑定，箱子跳转
                        messageHandler.sendEmptyMessage(121);
                    } else if (resultCode == 4) { //非法二维码
                        messageHandler.sendEmptyMessage(122);
                    } else if (resultCode == 2) {
                        messageHandler.sendEmptyMessage(123);
                    } else if (resultCode == 18) { //箱子没有对应的锁
                        messageHandler.sendEmptyMessage(124);
                    } else if (resultCode == 203) {
                        messageHandler.sendEmptyMessage(125);
                    } else if (resultCode == 15) {
                        messageHandler.sendEmptyMessage(124);
                    } else if (resultCode == 9) {
                        messageHandler.sendEmptyMessage(9);
                    }
                } else {
                    messageHandler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * 请求绑定锁
     *
     * @param scanResult
     */
    private void requestLockBinding(final String scanResult) {
        // Sends the lockId from the intent together with the scanned text. Result codes map as 14
        // to 126, 17 to 127, 4 to 128, 18 to 129, 200 to 130, 205 to 131, 204 to 132, 206 to 133,
        // 207 to 134, and 15 and 9 to themselves. An empty response sends 0, and codes not listed
        // send nothing.
        new Thread() {

            @Override
            public void run() {
                String lockResult = serverApi.bindLock("37", accessToken, lockId, scanResult, null, 0, Constants.CLIENT_TYPE, null);
                Log.i(Constants.TAG, "lock Result------" + lockResult);

                if (!CommonUtils.isEmpty(lockResult)) {
                    int resultCode = ((SimpleModel) gson.fromJson(lockResult, (Type) new TypeToken<SimpleModel>() {
                    }.getRawType())).data.result_code;
                    if (resultCode == 14) { //自己添加
                        messageHandler.sendEmptyMessage(126);
                    } else if (resultCode == 17) { //别人添加跳转到锁等待页面
                        messageHandler.sendEmptyMessage(127);
                    } else if (resultCode == 4) { //非法二维码
                        messageHandler.sendEmptyMessage(128);
                    } else if (resultCode == 18) {
                        messageHandler.sendEmptyMessage(129);
                    } else if (resultCode == 200) {
                        messageHandler.sendEmptyMessage(130);
                    } else if (resultCode == 205) {
                        messageHandler.sendEmptyMessage(131);
                    } else if (resultCode == 204) { //需要解绑此锁
                        messageHandler.sendEmptyMessage(132);
                    } else if (resultCode == 206) { //当前箱子已绑定锁
                        messageHandler.sendEmptyMessage(133);
                    } else if (resultCode == 207) {
                        messageHandler.sendEmptyMessage(134);
                    } else if (resultCode == 15) {
                        messageHandler.sendEmptyMessage(15);
                    } else if (resultCode == 9) {
                        messageHandler.sendEmptyMessage(9);
                    }
                } else {
                    messageHandler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * 显示对话框
     *
     * @param dialogContent
     * @param leftText
     * @param rightText
     * @param directBind
     */
    private void showLockDialog(String dialogContent, String leftText, String rightText, final boolean directBind) {
        // When directBind is true (case 131), each button opens Bind2LockWaitActivity in
        // direct-bind mode, with lock type 0 for the left button and 2 for the right, and finishes
        // this screen. When it is false (case 132), each button opens BLCheckAdminActivity with
        // type 2 for the left and 1 for the right, and this screen stays open. Both paths read
        // scanResult when the button is clicked.
        confirmDialog = new ConfirmDialog(MipcaActivityCapture.this);
        confirmDialog.setTexts(dialogContent, leftText, rightText);
        confirmDialog.setLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();

                if (directBind) {
                    launchIntent.setClass(MipcaActivityCapture.this, Bind2LockWaitActivity.class);
                    launchIntent.putExtra("result", scanResult);
                    launchIntent.putExtra("locktype", 0);
                    launchIntent.putExtra("myPageTag", "myBindLockDirect");
                    startActivity(launchIntent);
                    finish();
                } else {
                    //输入密码验证界面
                    launchIntent.setClass(MipcaActivityCapture.this, BLCheckAdminActivity.class);
                    launchIntent.putExtra(Constants.qrCodeKey, scanResult);
                    launchIntent.putExtra("locktype", 2);
                    startActivity(launchIntent);
                }
            }
        });

        confirmDialog.setRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                if (directBind) {
                    launchIntent.setClass(MipcaActivityCapture.this, Bind2LockWaitActivity.class);
                    launchIntent.putExtra("result", scanResult);
                    launchIntent.putExtra("locktype", 2);
                    launchIntent.putExtra("myPageTag", "myBindLockDirect");
                    startActivity(launchIntent);
                    finish();
                } else {
                    //输入密码验证界面
                    launchIntent.setClass(MipcaActivityCapture.this, BLCheckAdminActivity.class);
                    launchIntent.putExtra(Constants.qrCodeKey, scanResult);
                    launchIntent.putExtra("locktype", 1);
                    startActivity(launchIntent);
                }
            }
        });

    }

    /**
     * Initialize the camera.
     *
     * @param surfaceHolder The surface object which the camera will draw preview frames
     *                      into.
     */
    private void startCamera(SurfaceHolder surfaceHolder) {
        // Returns early on a null holder or an already open camera, which makes the repeated
        // restart calls cheap. Otherwise it opens the driver, creates the handler if none exists,
        // and flushes any saved result. An IOException or RuntimeException shows the camera error
        // dialog.
        if (surfaceHolder == null) {
            return;
        }
        if (cameraManager.isOpen()) {
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            if (captureHandler == null) {
                captureHandler = new CaptureActivityHandler(MipcaActivityCapture.this, decodeFormats, decodeHints, characterSet, cameraManager);
            }
            handleDecodeResult(null, null);
        } catch (IOException ioe) {
            Log.e(Constants.TAG, "--------1");
            showCameraError();
        } catch (RuntimeException e) {
            Log.e(Constants.TAG, "--------2");
            showCameraError();
        }
        // The layout step runs whenever a framing rect exists, even if opening failed. The hint
        // sits 30 dp above the frame, the spinner is centred in the frame assuming a 40 dp height,
        // and the light toggle sits 50 dp below the frame. Example: top 300 px, bottom 700 px at
        // density 2 gives a hint margin of 240 and a spinner margin of (700−300−80)/2+300 = 460.
        if (cameraManager.getFramingRect() != null) {
            frameTop = cameraManager.getFramingRect().top;
            frameBottom = cameraManager.getFramingRect().bottom;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, frameTop - DensityUtils.dip2px(MipcaActivityCapture.this, 30), 0, DensityUtils.dip2px(MipcaActivityCapture.this, 15));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            hintText.setLayoutParams(params);

            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params1.setMargins(0, (frameBottom - frameTop - DensityUtils.dip2px(MipcaActivityCapture.this, 40)) / 2 + frameTop, 0, 0);
            params1.gravity = Gravity.CENTER_HORIZONTAL;
            loadingImage.setLayoutParams(params1);

            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params2.setMargins(0, frameBottom + DensityUtils.dip2px(MipcaActivityCapture.this, 50), 0, 0);
            params2.gravity = Gravity.CENTER_HORIZONTAL;
            lightLayout.setLayoutParams(params2);
        }

    }

    /**
     * Both the OK button and cancelling the dialog are handled by an ErrorDialogListener created
     * for this activity.
     */
    private void showCameraError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MipcaActivityCapture.this);
        builder.setTitle("警告");
        builder.setMessage("抱歉，相机出现问题，您可能需要到系统设置中打开允许调用摄像头权限或者重启设备");
        builder.setPositiveButton("确定", new ErrorDialogListener(MipcaActivityCapture.this));
        builder.setOnCancelListener(new ErrorDialogListener(MipcaActivityCapture.this));
        builder.show();
    }

    private void showViewfinder() {
        viewfinderView.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the result bitmap drawn by the viewfinder.
     */
    public void refreshViewfinder() {
        viewfinderView.clearResultBitmap();
    }

    /**
     * Sends the token and the scanned text as the device id. Code 200 sends message 1, which shows
     * a toast and finishes on the main thread. Codes 201, 202 and 203 show a toast and call finish
     * directly from this worker thread. An empty response or any other code does nothing.
     */
    private void bindNbLock(final String deviceid) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = serverApi.bindNbLock(accessToken, deviceid);
                Log.i(Constants.TAG, "bindNBLock------" + result);

                if (!CommonUtils.isEmpty(result)) {
                    int responseCode = ((OpenNBLockModel) gson.fromJson(result, (Type) new TypeToken<OpenNBLockModel>() {
                    }.getRawType())).code;
                    if (responseCode == 200) {
                        Message message = new Message();
                        message.what = 1;
                        messageHandler.sendMessage(message);
                    } else if (responseCode == 201) {
                        CommonUtils.showToast(MipcaActivityCapture.this, "设备码为空");
                        finish();
                    } else if (responseCode == 202) {
                        CommonUtils.showToast(MipcaActivityCapture.this, "设备码无效");
                        finish();
                    } else if (responseCode == 203) {
                        CommonUtils.showToast(MipcaActivityCapture.this, "token错误");
                        finish();
                    }
                }
            }
        }).start();

    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so every
     * case runs on the UI thread. Worker threads only send codes here, and every case that follows
     * a box or lock request first calls hideLoading to clear pendingFlag.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent by pollRunnable. One second later it reruns startCamera and
                // restartPreviewAndDecode if the surface is still attached, so scanning resumes
                // periodically even when nothing has been decoded.
                case 100:
                    if (captureHandler != null) {
                        captureHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (surfaceHolder != null) {
                                    startCamera(surfaceHolder);
                                    captureHandler.restartPreviewAndDecode();
                                }
                            }
                        }, 1000);
                    }
                    break;
                // An empty server response (0) and lock result 15 both show a generic failure and
                // leave the scanner open for another try.
                case 0:
                case 15:
                    hideLoading();
                    CommonUtils.showToast(MipcaActivityCapture.this, getString(R.string.operate_fail));
                    break;

                case 1:
                    CommonUtils.showToast(MipcaActivityCapture.this, "绑定成功");
                    finish();
                    break;
                // After the toast, logout ends the session.
                case 9:
                    hideLoading();
                    CommonUtils.showToast(MipcaActivityCapture.this, getString(R.string.token_relogin));
                    logout();//重新登录
                    break;
                // Cases 120 and 125 both open the box result screen with BIND_OK and finish this
                // screen.
                case 120: //第一次绑定箱子成功跳转
                    hideLoading();
                    launchIntent.setClass(MipcaActivityCapture.this, Bind2BoxResultActivity.class);
                    launchIntent.putExtra("myPageTag", Constants.BIND_OK);
                    startActivity(launchIntent);
                    finish();
                    break;
                case 121: //被其他用户绑定箱子，跳转到等待页面
                    hideLoading();
                    launchIntent.setClass(MipcaActivityCapture.this, Bind2BoxWatitActivity.class);
                    launchIntent.putExtra("result", scanResult);
                    startActivity(launchIntent);
                    finish();
                    break;
                // Cases that only show a toast keep the screen open; scanning resumes through the
                // 3-second restart and the 5-second loop.
                case 122: //非法二维码
                    hideLoading();
                    CommonUtils.showToast(MipcaActivityCapture.this, getString(R.string.qr_invail_box));
                    break;
                case 123:
                    hideLoading();
                    CommonUtils.showToast(MipcaActivityCapture.this, getString(R.string.boxbind_repeat_byother));
                    break;
                case 124: //没有对应的锁
                    hideLoading();
                    CommonUtils.showToast(MipcaActivityCapture.this, getString(R.string.box_not_lock));
                    break;
                case 125:
                    hideLoading();
                    launchIntent.setClass(MipcaActivityCapture.this, Bind2BoxResultActivity.class);
                    launchIntent.putExtra("myPageTag", Constants.BIND_OK);
                    startActivity(launchIntent);
                    finish();
                    break;
                // Cases 126 and 127 both open the lock waiting screen in direct-bind mode with the
                // scanned text.
                case 126: //添加锁成功，跳转到锁等待页面
                    hideLoading();
                    launchIntent.setClass(MipcaActivityCapture.this, Bind2LockWaitActivity.class);
                    launchIntent.putExtra("result", scanResult);
                    launchIntent.putExtra("myPageTag", "myBindLockDirect");
                    startActivity(launchIntent);
                    finish();
                    break;
                case 127:
                    hideLoading();
                    launchIntent.setClass(MipcaActivityCapture.this, Bind2LockWaitActivity.class);
                    launchIntent.putExtra("result", scanResult);
                    launchIntent.putExtra("myPageTag", "myBindLockDirect");
                    startActivity(launchIntent);
                    finish();
                    break;
                case 128: //无效的二维码
                    hideLoading();
                    CommonUtils.showToast(MipcaActivityCapture.this, getString(R.string.qr_invail_lock));
                    break;
                case 129:
                    hideLoading();
                    CommonUtils.showToast(MipcaActivityCapture.this, getString(R.string.lock_not_box));
                    break;
                case 130: //绑定锁成功
                    hideLoading();
                    launchIntent.setClass(MipcaActivityCapture.this, Bind2LockResultActivity.class);
                    launchIntent.putExtra("myPageTag", Constants.BIND_OK);
                    startActivity(launchIntent);
                    finish();
                    break;
                // Cases 131 and 132 hand the choice to showLockDialog, with directBind true and
                // false respectively.
                case 131:
                    hideLoading();
                    showLockDialog(getString(R.string.yourlock_dialog_content), getString(R.string.yourlock_dialog_left), getString(R.string.yourlock_dialog_right), true);
                    break;
                case 132:
                    hideLoading();
                    showLockDialog(getString(R.string.notyourlock_dialog_content), getString(R.string.unbind_lock_left), getString(R.string.unbind_lock_right), false);
                    break;
                case 133:
                    hideLoading();
                    CommonUtils.showToast(MipcaActivityCapture.this, getString(R.string.lock_still_binded));
                    break;
                case 134:
                    hideLoading();
                    CommonUtils.showToast(MipcaActivityCapture.this, getString(R.string.flock_nobind));
                    break;
            }
        }
    };
}
