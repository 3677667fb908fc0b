/*
 * Drives a lock firmware upgrade in three stages, tracked by stepState and shown by the step
 * views: get the .bin file, send it to the lock over BLE, then show the result. startUpgrade
 * reuses a local file whose MD5 matches the LockVersionModel; otherwise it downloads the file on a
 * background thread and checks the MD5 before calling startSending. Sending starts with a header
 * built from the file's first 8 bytes. After that, each state-1 broadcast carries an
 * acknowledgement whose offset selects the next 16-byte packet, and a state-42 broadcast carries
 * the final result.
 */
package com.altalix.smartlock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.ble.BleLockConnector;
import com.altalix.smartlock.ble.BleUtils;
import com.altalix.smartlock.ble.BlueService;
import com.altalix.smartlock.callback.NoOpCallback;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.models.LockVersionModel;
import com.altalix.smartlock.network.FileDownloader;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.FileUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.Md5Utils;
import com.altalix.smartlock.util2.AppDirs;
import com.altalix.smartlock.util2.StringUtils;
import com.altalix.smartlock.view.UCUpgradeStep1;
import com.altalix.smartlock.view.UCUpgradeStep2;
import com.altalix.smartlock.view.UCUpgradeStep3;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 升级智能锁bin 
 */
public class UpdBinActivity extends BaseActivity {
    /**
     * Holds the whole bin file in memory; it is never marked, so each reset returns to offset 0
     * and every read is positioned by skip from the start.
     */
    public static ByteArrayInputStream binStream = null;
    /**
     * File length rounded up in sendHeader; sendPacket drops acknowledged offsets at or beyond
     * this value.
     */
    public static int fileSize;
    public static String localFilePath = "";         //升级终端bin文件本地路径
    public static String downloadUrl = "";          //升级终端bin文件网络路径
    /**
     * Set true while FileDownloader.download runs on the download thread, and false on completion
     * or on an exception.
     */
    public static boolean downloading = false;
    ConfirmDialog dialog;
    /**
     * Counted in bytes; 8 bytes give the 16 hex characters the header needs.
     */
    int headerLength = 8;       //bin文件升级包头部总长度为16个字符
    /**
     * Counted in bytes; 16 bytes give 32 hex characters per body packet.
     */
    int bodyLength = 16;        //bin文件升级包主体长度为32个字符
    String tempPath = "";
    private TextView titleView;
    private ImageView backView;
    private ImageView downloadView;
    private ImageView sendView;
    private ImageView upgradeView;
    private UCUpgradeStep1 step1View;
    private UCUpgradeStep2 step2View;
    private UCUpgradeStep3 step3View;
    private LockVersionModel lockVersion;
    private String binSuffix = ".bin";
    private int stepState;                //记录当前升级进度状态 1代表下载状态,2代表发送状态,3代表成功/失败状态
    private Runnable progressUpdater = null;      //处理进度UI抽象线程
    private Thread downloadThread = null;           //下载异步线程
    /**
     * Handles BLE upgrade events; the "state" extra selects the action, and when it is absent the
     * default of 0 matches no case.
     */
    BroadcastReceiver upgradeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.altalix.smartlock.BLE_DOALONELOCK_UPGRAGEBIN")) {
                int state = intent.getIntExtra("state", 0);
                switch (state) {
                    // State 41 is received but deliberately does nothing.
                    case 41:
                        break;
                    case 1:    //发送包头完成，开始发送包体
                        String ack = intent.getStringExtra("RESULT");
                        // Each acknowledgement triggers exactly one more packet, so sending
                        // proceeds at the pace the lock replies.
                        sendPacket(ack);
                        break;
                    case 42:
                        final String result = intent.getStringExtra("RESULT");

                        // The result is acted on 6 seconds after it arrives.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handleBleResult(result);
                            }
                        }, 6000);
                        break;
                }
            }
        }

    };
    String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/myfile1";
    String logFileName = "logcat.txt";
    String logFilePath = downloadDir + "/" + logFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_updbin);
        setCurrentActivity(UpdBinActivity.this);

        // The receiver is registered before loadIntentData can start sending, so early
        // acknowledgements are not missed; onDestroy unregisters it.
        registerUpgradeReceiver();
        initViews();
        loadIntentData();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        backView = (ImageView) findViewById(R.id.ivBack);
        downloadView = (ImageView) findViewById(R.id.ivDownload);
        sendView = (ImageView) findViewById(R.id.ivSend);
        upgradeView = (ImageView) findViewById(R.id.ivUpdgrade);
        step1View = (UCUpgradeStep1) findViewById(R.id.step1);
        step2View = (UCUpgradeStep2) findViewById(R.id.step2);
        step3View = (UCUpgradeStep3) findViewById(R.id.step3);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the result stage, back leaves with result code 1; during download or sending
                // it asks for confirmation instead.
                if (stepState == 3) {
                    Constants.upgrading = false;
                    setResult(1);
                    finish();
                } else {
                    showCancelDialog();
                }

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isAction = true;
        // Only the first back press is handled here; auto-repeated events from a held key go to
        // super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (stepState == 3) {
                Constants.upgrading = false;
                setResult(1);
                finish();
            } else {
                showCancelDialog();
            }
        } else {
            isAction = super.onKeyDown(keyCode, event);
        }
        return isAction;
    }

    private void loadIntentData() {
        // The flag is set even when no model was passed; in that case nothing starts.
        Constants.upgrading = true;
        Intent intent = getIntent();
        lockVersion = (LockVersionModel) intent.getSerializableExtra("LockVersionModel");
        if (lockVersion != null) {
            startUpgrade();
        }
    }

    private void startUpgrade() {

        Constants.upgrading = true;
        stepState = 1;
        titleView.setText(R.string.upd_title1);
        downloadView.setImageResource(R.drawable.downloading);
        sendView.setImageResource(R.drawable.send);
        upgradeView.setImageResource(R.drawable.upgrade);

        // startUpgrade also serves as the retry path, so every view and the progress runnable are
        // reset here.
        step1View.reset();
        step2View.reset();
        step3View.reset();
        progressUpdater = null;

        //请求到新版本,检测给bin文件是否下载同时判断文件的完整性
        downloadUrl = lockVersion.url;
        // The file name embeds the version and the expected MD5, for example version 2.1 with md5
        // abc gives updateDir/2.1_abc.bin, so each version gets its own cached file.
        localFilePath = AppDirs.updateDir + "/" + lockVersion.version + "_" + lockVersion.md5 + binSuffix;

        //1.检测文件是否已经下载
        String existingMd5 = FileUtils.fileExists(localFilePath) ? Md5Utils.fileMd5(localFilePath) : null;
        // A cached file whose MD5 matches, compared case-insensitively, skips the download and
        // goes straight to sending.
        if (!CommonUtils.isEmpty(existingMd5) && existingMd5.equalsIgnoreCase(lockVersion.md5)) {
            startSending();
        } else {
            if (NetworkUtils.isNetworkAvailable(this)) {
                //2.若未下载，判断是否已连接网络
                startDownload();
            } else {
                //3.若未连接网络，弹出提示
                CommonUtils.showToast(this, getString(R.string.check_network));
            }
        }

    }

    /**
     * Stops any running download by setting FileDownloader's shared cancel flag and interrupting
     * the thread, then drops the reference.
     */
    public void resetAdminPwdFlags() {
        FileDownloader.cancelled = true;
        if (downloadThread != null) {
            downloadThread.interrupt();
            downloadThread = null;
        }
    }

    private void startDownload() {

        // Called before each new thread is created, so only the newest download thread stays
        // referenced.
        this.resetAdminPwdFlags();
        downloadThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    downloading = true;
                    FileDownloader.disconnect();
                    FileDownloader.download(downloadUrl, localFilePath, new NoOpCallback() {
                                @Override
                                public void onResult(final Object total, final Object current) {
                                    super.onResult(total, current);
                                    // Progress arrives on the download thread, so the view update
                                    // is posted to mainHandler; total and current are parsed from
                                    // their string forms.
                                    progressUpdater = new Runnable() {
                                        @Override
                                        public void run() {
                                            long totalLen = Long.parseLong(total.toString());
                                            long curLen = Long.parseLong(current.toString());
                                            step1View.setProgress((int) curLen, (int) totalLen);
                                            Log.e("TAG", "------download curLen:" + curLen);
                                        }
                                    };
                                    mainHandler.post(progressUpdater);

                                }
                            },
                            new NoOpCallback() {
                                @Override
                                public void onComplete() {
                                    super.onComplete();
                                    downloading = false;
                                    //下载检测并对比解析md5码
                                    String md5 = Md5Utils.fileMd5(localFilePath);
                                    Log.e("TAG", "------md5:" + md5);
                                    // The finished file must match the expected MD5 before sending
                                    // starts; a mismatch stops at stage 1 with step 1 marked
                                    // failed.
                                    if (!CommonUtils.isEmpty(md5) && md5.equalsIgnoreCase(lockVersion.md5)) {

                                        // startSending changes views, so it is posted to the main
                                        // thread.
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                startSending();
                                            }
                                        });

                                    } else {
                                        step1View.markFailed();
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                    downloading = false;
                    step1View.markFailed();
                }
            }

        });
        downloadThread.start();
    }

    private void startSending() {
        //下载完成，开始向智能锁发送升级包
        stepState = 2;
        titleView.setText(R.string.upd_title2);
        downloadView.setImageResource(R.drawable.download);
        sendView.setImageResource(R.drawable.sending);
        upgradeView.setImageResource(R.drawable.upgrade);

        step1View.markDone();
        step2View.activate();
        step3View.reset();
        // The header is sent synchronously before the progress listener is installed; later
        // progress reports from BleLockConnector update step 2 on the main thread.
        sendHeader();

        // A static listener shared with BleLockConnector; onDestroy sets it back to null.
        BleLockConnector.lockProgressListener = new NoOpCallback() {
            @Override
            public void onResult(final Object total, final Object current) {
                super.onResult(total, current);
                final long totalLen = Long.parseLong(total.toString());
                final long curLen = Long.parseLong(current.toString());
                Log.e("TAG", "------send curLen:" + curLen);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        step2View.setProgress((int) curLen, (int) totalLen);
                    }
                });
            }
        };
    }

    private void sendHeader() {
        FileInputStream inputStream = null;
        try {
            File file = new File(localFilePath);
            // If the file is missing, nothing is sent and no error is shown.
            if (file.exists()) {
                inputStream = new FileInputStream(file);
                // available() on a freshly opened file gives its length, which sizes the buffer
                // that one read fills.
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                binStream = new ByteArrayInputStream(buffer);

                // round the size up to the next multiple of 1024
                fileSize = size;
                // Example: 5000 bytes gives 5000 % 1024 = 904, so 120 is added and fileSize
                // becomes 5120.
                fileSize += 1024 - (fileSize % 1024);

                byte[] response = new byte[headerLength];
                binStream.read(response, 0, headerLength);
                // After peeking at the first 8 bytes, the reset puts later packet reads back at
                // offset 0.
                binStream.reset();

                // The message is HEADER_PREFIX plus the 16 hex characters of those bytes, passed
                // through padRight with "F" at 32, then turned back into bytes for
                // BleUtils.sendMessage over BlueService.bleConnection.
                String content_string = Constants.HEADER_PREFIX + StringUtils.padRight(StringUtils.bytesToHex(response), 32, "F");
                Log.e("TAG", "header------" + content_string);
                byte[] content = StringUtils.hexToBytes(content_string);
                BleUtils.sendMessage(content, this, BlueService.bleConnection);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendPacket(String ack) {
        if (!CommonUtils.isEmpty(ack)) {
            // Acknowledgements are ignored after the upgrade ends, when they are shorter than the
            // 10 characters holding the offset, or before sendHeader has loaded binStream.
            if (!(Constants.upgrading) || (ack.length() < 10) || binStream == null) {
                return;
            }

            // Characters 6 to 9 form a four-digit hex file offset, and characters 8 to 9 are its
            // low byte, echoed back in the packet; for ack 0000000120, the offset is 0x120 = 288
            // and the echo is "20".
            String temp1 = ack.substring(6, 10);
            String temp2 = ack.substring(8, 10);

            int sTag;
            try {
                sTag = Integer.parseInt(temp1, 16);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }
            if (sTag < 0 || sTag >= fileSize) {
                return;
            }
            // Offsets 0 through 8 all send the first 16 bytes of the file.
            if (sTag <= 8) {
                sTag = 0;
            }
            // Because the stream sits at 0 after each reset, skip moves exactly to the offset; if
            // fewer than 16 bytes remain, the rest of the new array stays 0.
            binStream.skip(sTag);
            byte[] response = new byte[bodyLength];
            binStream.read(response, 0, bodyLength);
            binStream.reset();
            String temp2_hex = null;
            Integer checkSum = 0;
            Integer checkDigit = 0;
            // The checksum is the sum of the 16 unsigned byte values mod 256; for example, bytes
            // 0xFF and 0x02 with the rest zero give 257 % 256 = 1.
            for (int i = 0; i < response.length; i++) {
                byte b = response[i];
                String temp3_hex = StringUtils.byteToHex(b);
                checkSum = checkSum + Integer.parseInt(temp3_hex, 16);
                checkDigit = checkSum % 256;
            }
            Log.e("TAG", "------,sTag:" + sTag + ",checkDigit:" + Integer.toHexString(checkDigit));

            String temp4_hex = StringUtils.bytesToHex(response);
            // toHexString gives lowercase hex without padding, so a single digit gets a leading
            // zero: 1 becomes "01".
            temp2_hex = "" + Integer.toHexString(checkDigit);
            if (temp2_hex.length() < 2) {
                temp2_hex = "0" + temp2_hex;
            }
            // The packet is HEADER_UPGRADE_PACKAGE, then the offset low byte, the checksum and the
            // 32 data hex characters, run through padRight with "F" at 32.
            String packageBody = Constants.HEADER_UPGRADE_PACKAGE + StringUtils.padRight(temp2 + temp2_hex + temp4_hex, 32, "F");
            Log.e("TAG", "packageBody---" + packageBody);
            BleUtils.sendMessage(StringUtils.hexToBytes(packageBody), this, BlueService.bleConnection);
        }
    }

    //processResultType:1代表成功, -1代表失败
    private void showResult(int processResultType) {
        // Clearing the flag makes sendPacket ignore any late acknowledgements.
        Constants.upgrading = false;
        stepState = 3;
        titleView.setText(R.string.upd_title3);
        downloadView.setImageResource(R.drawable.download);
        sendView.setImageResource(R.drawable.send);
        upgradeView.setImageResource(R.drawable.upgrading);

        step1View.markDone();
        step2View.reset();
        // The upgrading display is replaced at once by success or failure; any other value leaves
        // it showing.
        step3View.showUpgrading();
        if (processResultType == 1) {
            step3View.showSuccess();
        } else if (processResultType == -1) {
            step3View.showFailure();
        }

        // Both listeners send the cancel command to the lock before leaving or restarting.
        step3View.successListener = new NoOpCallback() {
            @Override
            public void onComplete() {
                super.onComplete();
                Constants.upgrading = false;
                sendCancelCommand();
                setResult(1);
                finish();
            }
        };
        step3View.retryListener = new NoOpCallback() {
            @Override
            public void onComplete() {
                super.onComplete();
                Constants.upgrading = false;
                sendCancelCommand();
                // The restart comes 200 ms after the cancel command; startUpgrade checks the
                // cached file again, so a verified download is not fetched twice.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startUpgrade();
                    }
                }, 200L);
            }
        };
    }

    private void handleBleResult(String result) {
        if (!CommonUtils.isEmpty(result)) {
            // Any other non-empty result is ignored, and the screen stays in the sending stage.
            if (result.equalsIgnoreCase(Constants.RESULT_OK)) {
                showResult(1);
            } else if (result.equalsIgnoreCase(Constants.RESULT_FAIL)) {
                showResult(-1);
            }
        }
    }

    private void registerUpgradeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.altalix.smartlock.BLE_DOALONELOCK_UPGRAGEBIN");
        registerReceiver(upgradeReceiver, filter);
    }

    private void showCancelDialog() {
        dialog = new ConfirmDialog(this);
        dialog.setTexts(getString(R.string.cancel_upgrade_dialogcontent),
                getString(R.string.confirm),
                getString(R.string.cancel));
        // The left (confirm) button aborts the upgrade: it clears the flag, sends the cancel
        // command and finishes with result 1; the right button only dismisses the dialog.
        dialog.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Constants.upgrading = false;
                dialog.dismiss();
                sendCancelCommand();
                setResult(1);
                finish();
            }
        });
        dialog.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is cleared here too, so every exit route ends it, and the static progress
        // listener stops pointing at this activity.
        Constants.upgrading = false;
        BleLockConnector.lockProgressListener = null;
        unregisterReceiver(upgradeReceiver);
    }

    private void sendCancelCommand() {
        // CANCEL_COMMAND is padded on the right with "F" via padRight to 38 hex characters before
        // it is converted to bytes.
        String command = StringUtils.padRight(Constants.CANCEL_COMMAND, 38, "F");
        Log.e("TAG", "cancelBin---" + command);
        BleUtils.sendMessage(StringUtils.hexToBytes(command), UpdBinActivity.this, BlueService.bleConnection);
    }

}
