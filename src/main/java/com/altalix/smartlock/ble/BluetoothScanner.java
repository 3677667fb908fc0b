/*
 * Runs BLE scans through one shared instance and turns matching advertisements into found-device
 * entries plus a scan.data.update broadcast, which BlueService answers by connecting. Each scan
 * record is cut to a 20-character id. Depending on mode flags in Constants, that id is compared
 * with the alone-lock id, the alone-lock code or the saved lock id. A match records the device
 * once per address, sets flags and stops scanning, and startScan repeats every 10 s until a device
 * matches.
 */
package com.altalix.smartlock.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.altalix.smartlock.db.DbHelper;
import com.altalix.smartlock.models.GetDevListModel;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.AesUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class BluetoothScanner {

	private static BluetoothAdapter adapter;
	private Context appContext;
	private DbHelper lockStorage;
	private String savedAddress;
	public ArrayList<GetDevListModel> lockList = new ArrayList<GetDevListModel>();
	private static BluetoothScanner instance;
	/**
	 * Keyed by address so that repeated advertisements are dropped; foundDevices keeps the same
	 * devices in match order for index access.
	 */
	private HashMap<String, BluetoothDevice> foundDevicesByAddress = new LinkedHashMap<String, BluetoothDevice>();
	public ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
	private BluetoothManager bluetoothManager;

	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			String advt = StringUtils.toHex(scanRecord);
			// Characters 18 to 37 of the hex record form the id; a hex string shorter than 38
			// characters makes substring throw inside the callback.
			String lock_qrcode = advt.substring(18, 38);
			Log.e("TAG","搜索结果==== ------device="+device.getName()+"     rssi="+rssi+","+lock_qrcode);
			if (Constants.aloneLockSetting || Constants.waitingBindResult) {
				Log.e("TAG","111111");
				handleMatchedDevice(Constants.aloneLockId, lock_qrcode, device);
			} else if (Constants.aloneLockUnlock || Constants.aloneScanning) {
				Log.e("TAG", "2222222");
				if (Constants.aloneLockCode != null) {
					// Characters 2 to 21 of the alone-lock code give the same 20-character form as
					// the advertised id.
					String code = Constants.aloneLockCode.substring(2,22);
					handleMatchedDevice(code, lock_qrcode, device);
				}
			} else {
				// Outside the alone-lock modes, weak signals are ignored: -91 dBm is dropped and
				// -90 dBm is kept.
				if (rssi >= -90) {
					Log.e("TAG", "3333333");
					matchSavedLock(lock_qrcode, device, lockList);
				}
			}
		}
	};

	private BluetoothScanner(Context context) {
		appContext = context.getApplicationContext();
		getManager(context);
		adapter = getAdapter();
		// With no adapter, construction throws, so getInstance fails. The lock list is loaded only
		// when a user id is saved.
		if (adapter == null)
			throw new NullPointerException("bluetoothadapter is null");
		lockStorage = new DbHelper(context);
		savedAddress = PreferenceUtils.getString2(context,
				Constants.KEY_USER_ID, null);
		if (!CommonUtils.isEmpty(savedAddress))
			lockList = lockStorage.queryDevices(savedAddress);
	}

	/**
	 * Only the first call's context is used; later calls return the same instance.
	 */
	public static BluetoothScanner getInstance(Context context) {
		if (instance == null) {
			instance = new BluetoothScanner(context);
		}
		return instance;
	}

	public boolean enableBluetooth() {
		if (adapter != null)
			return adapter.enable();
		return false;
	}

	public boolean isBluetoothEnabled() {
		if (adapter != null)
			return adapter.isEnabled();
		return false;
	}

	public BluetoothManager getManager(Context context) {
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
		}
		return bluetoothManager;
	}

	@SuppressLint("NewApi")
	public BluetoothAdapter getAdapter() {
		// Relies on getManager having run first, as the constructor does.
		return bluetoothManager.getAdapter();
	}

	@SuppressLint("NewApi")
	public boolean startScan() {
		boolean turnOn = adapter.startLeScan(scanCallback);
		Log.e("TAG", "---------开始扫描----turnon-----"+turnOn);
		foundDevicesByAddress.clear();
		foundDevices.clear();
		// The new Handler binds to the caller's looper. After 10000 ms the scan stops and
		// scan.stop is broadcast; if nothing matched, a new scan starts, so scanning repeats until
		// a device matches.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				stopScan();
				sendBroadcastAction(appContext, "com.altalix.smartlock.scan.stop");
				if (foundDevicesByAddress.isEmpty()) {
					startScan();
				}
			}
		}, 10000);
		return turnOn;
	}

	@SuppressLint("NewApi")
	public void stopScan() {
		Log.e("TAG","蓝牙停止搜索");
		adapter.stopLeScan(scanCallback);
	}

	private void handleMatchedDevice(String aloneLockCodeQrStr,
			String lockCodeQr, BluetoothDevice device) {
		// An empty expected id matches nothing; a matching device is handled once per address
		// within a scan.
		if (!CommonUtils.isEmpty(aloneLockCodeQrStr)) {
			if (aloneLockCodeQrStr.equals(lockCodeQr)) {
				Log.e(Constants.TAG, "QR------------" + aloneLockCodeQrStr);
				if (!foundDevicesByAddress.containsKey(device.getAddress())) {
					foundDevicesByAddress.put(device.getAddress(), device);
					foundDevices.add(device);
					Constants.deviceFound = false;
					stopScan();
					Log.e("TAG","成功搜索到蓝牙，准备连接");
					sendBroadcastAction(appContext,"com.altalix.smartlock.scan.data.update");
					Constants.isLockFound = true;
				}
			}
		}
	}

	private void matchSavedLock(String lockCodeQr, BluetoothDevice device,
			ArrayList<GetDevListModel> dbLocks) {
		if (dbLocks != null) {
			for (int i = 0; i < dbLocks.size(); i++) {
				// The match depends only on Constants.savedLockId, not on entry i. A matching
				// record is therefore added on the first pass and takes manualopenlock and ename
				// from the first list entry, and an empty list matches nothing.
				String loxkId_save = Constants.savedLockId;
				if (!CommonUtils.isEmpty(loxkId_save)) {
					loxkId_save = loxkId_save.substring(2, 22);
					Log.e(Constants.TAG,"121212121212    loxkId_save------" + loxkId_save);
					if (loxkId_save.equals(lockCodeQr)) { // 当lockCodeQr（搜索到的蓝牙设备号）相同时才进入连接方法
						Log.e(Constants.TAG, "id相等，进入连接方法");
						if (!foundDevicesByAddress.containsKey(device
								.getAddress())) { // 添加设备
							foundDevicesByAddress.put(device.getAddress(),
									device); // 保存到设备的地址的集合中
							foundDevices.add(device);
							Constants.lockOpened = false;
							Constants.lockFound = false;
							// openRequested lets BlueService's connected-state handling reach
							// tryOpenLock when no earlier mode flag is set.
							Constants.openRequested = true;
							stopScan(); // 如果找到数据库设备中的设备,停止蓝牙搜索
							Log.e(Constants.TAG,"停止蓝牙1111111");
							if (dbLocks.get(i).manualopenlock == Constants.CONVENIENT_OPEN)
								Constants.manualOpenLock = true; // 手动开锁
							else {
								Constants.manualOpenLock = false; // 非手动开锁
								Constants.lockName = dbLocks.get(i).ename;
							}
							// The connect broadcast is sent only while Bluetooth is on; otherwise
							// the device stays recorded and scanning remains stopped.
							if (isBluetoothEnabled()) { // 连接蓝牙
								Log.e("TAG","蓝牙搜索成功，准备连接2222222");
								sendBroadcastAction(appContext,"com.altalix.smartlock.scan.data.update");
								Constants.btConnectReady = true;
							}
							String pubkey = dbLocks.get(i).pubkey;
							try {
								String openkey = AesUtils.decrypt("YOUR_PUBKEY_AES_KEY", pubkey);
								openkey.substring(0, 16);
								Log.e("TAG","第一个地方被设置值11111");

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

			}
		}
	}

	public void sendBroadcastAction(Context context, String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		context.sendBroadcast(intent);
	}

	/**
	 * The int goes into the "state" extra that BlueService's receiver reads; for example,
	 * todisconnect with 2 restarts the service after 2000 ms.
	 */
	public void sendStateBroadcast(String action, int state) {
		Intent intent = new Intent(action);
		intent.putExtra("state", state);
		appContext.sendBroadcast(intent);
	}
}
