/*
 * Manages one BLE GATT connection to a lock and turns the lock's notifications into app-wide
 * Intent broadcasts. connect() opens a GATT client bound to gattCallback. On connection, services
 * are discovered and notifications are enabled on the ffe1 characteristic of the ffe0 service, and
 * writeBytes sends data to that same characteristic. Each notification is hex-encoded and routed
 * by global Constants flags (the waiting* flags and upgrading) to one parser. The parser reads
 * fixed hex offsets, clears its flag, broadcasts "state"/"RESULT" extras and sometimes replies
 * through BleUtils.sendMessage. Callers must set the matching flag before sending a request, or
 * the reply is handled as open-lock traffic.
 */
package com.altalix.smartlock.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.altalix.smartlock.activity.AloneLockHisActivity;
import com.altalix.smartlock.activity.UpdBinActivity;
import com.altalix.smartlock.callback.NoOpCallback;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.AesUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.DebugStore;
import com.altalix.smartlock.util2.StringUtils;
import com.lidroid.xutils.util.LogUtils;

import java.util.UUID;

/**
 * Owns the GATT client and its callback; connection state is mirrored both in instance fields and
 * in static fields shared with the rest of the app.
 */
@SuppressLint("NewApi")
public class BleLockConnector {
	
	/**
	 * Used to get the Bluetooth system service, read preferences, open the GATT connection and
	 * send every broadcast.
	 */
	private Context context;
	
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Current GATT client, set by connect(). It is cleared by disconnect() and by the disconnect
	 * callback, but only when that callback reports this same object, so a late event from an
	 * older connection leaves a newer one in place.
	 */
	private BluetoothGatt bluetoothGatt;
	/**
	 * Address last passed to connectGatt; connect() compares the new address with it to decide
	 * whether the existing client can be reused.
	 */
	private String deviceAddress;
	/**
	 * Set true on STATE_CONNECTED and false on disconnect; writeBytes sends nothing while it is
	 * false.
	 */
	public boolean connected = false;
	/**
	 * Write target for outgoing data. It is looked up again in onServicesDiscovered,
	 * onCharacteristicWrite and writeBytes, so it always reflects the latest lookup.
	 */
	private BluetoothGattCharacteristic notifyCharacteristic;

	private CharacteristicListener dataListener;
	private ConnectListener connectListener;
	private DisconnectListener disconnectListener;
	
	/**
	 * Static, so every instance and any other class read the same value; onConnectionStateChange
	 * overwrites it with the raw newState on every callback.
	 */
	public static int connectionState = BluetoothProfile.STATE_DISCONNECTED;
	
	/**
	 * Holds the last encrypted challenge response built by openLock, or null when building failed.
	 */
	String openCommand;
	
	/**
	 * Records that notification enabling has been requested; onCharacteristicWrite uses it to
	 * enable notifications only once. Cleared on every disconnect so the next connection enables
	 * them again.
	 */
	boolean notifyEnabled;
	
	/**
	 * Static progress sink for firmware upgrade; sendUpgradePackage reports the file size and the
	 * requested offset for each block sent.
	 */
	public static NoOpCallback lockProgressListener;
	
	/**
	 * Scanner singleton; disconnect() stops any running scan before it tears down the connection.
	 */
	BluetoothScanner bleHelper;
	
	public BleLockConnector(Context context) {
		this.context = context;
		bleHelper = BluetoothScanner.getInstance(this.context);
	}
	
	/**
	 * Listener that receives raw characteristic reads, writes and notifications before this class
	 * parses them.
	 */
	public void setDataListener(CharacteristicListener dataListener) {
		this.dataListener = dataListener;
	}
	
	/**
	 * Receives all GATT events for connections opened by connect(); the notification handler is
	 * the entry point for every lock reply.
	 */
	@SuppressLint("NewApi")
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		// On connect, notifies connectListener, then requests service discovery; the actual
		// service setup happens later in onServicesDiscovered. On disconnect, notifies
		// disconnectListener, clears the connected flags and closes the client that raised the
		// event.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			Log.e("连接状态","当前连接状态为:"+newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if(connectListener != null) {
					connectListener.onConnected(gatt);
				}
				Log.i("blueclass", "-------Connected to GATT server.");
				// Pauses 50 ms on the callback thread before discovery is requested.
				try {
					Thread.sleep(50);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				// Discovery is started on the field bluetoothGatt, not on the gatt argument, so
				// the field must still refer to this connection at this point.
				Log.i("blueclass", "-------Attempting to start service discovery:"
						+ bluetoothGatt.discoverServices());
				connected = true;
				Log.e(Constants.TAG, "------BLE is connected");
				connectionState = BluetoothProfile.STATE_CONNECTED;
				
				Constants.bleConnected = true;
				broadcastState("com.altalix.smartlock.BLE_BLE_ISCONNECT", 1);
				
				
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				if(disconnectListener != null) {
					disconnectListener.onDisconnected(gatt);
				}
				Log.i("blueclass", "--------Disconnected from GATT server.");
				if (Constants.waitingLockDetail) {
					Log.i("blueclass", "--------Disconnected from GATT server222222.");
				}
				
				Constants.bleConnected = false;
				
				connected = false;
				connectionState = BluetoothProfile.STATE_DISCONNECTED;
				notifyEnabled = false;
				// The client that reported the disconnect is always closed; the field is cleared
				// only when it refers to that same client.
				gatt.close();
				if(bluetoothGatt == gatt) {
					bluetoothGatt = null;
				}
			} else if(newState == BluetoothProfile.STATE_DISCONNECTING) {
				connectionState = BluetoothProfile.STATE_DISCONNECTING;
			} else if(newState == BluetoothProfile.STATE_CONNECTING) {
				connectionState = BluetoothProfile.STATE_CONNECTING;
			}
			// This overwrites the values set in the branches above, so after any callback
			// connectionState equals newState, including values none of the branches handle.
			connectionState = newState;
			
			
			String lockid = PreferenceUtils.getString2(context, Constants.KEY_USER_ID, null);
			// The state is broadcast only when a user id is stored. Even then, once an open result
			// has arrived the broadcast is suppressed, but only when quietAfterOpen is set and
			// alwaysNotifyState is not.
			if (!CommonUtils.isEmpty(lockid)
					&& (!Constants.openResultReceived || !Constants.quietAfterOpen || Constants.alwaysNotifyState)) {
				broadcastState("com.altalix.smartlock.ACTION_GATT_CONNECTED", connectionState);
			}
		}

		// Runs after discoverServices. On success it finds the lock service, caches the ffe1
		// characteristic and enables notifications on it; any other status is only logged.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				BluetoothGattService gattService = gatt.getService(UUID
						.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
				System.out.println("----------gattService="+gattService);
				
				if (gattService != null) {
					notifyCharacteristic = gattService
							.getCharacteristic(UUID
					.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
					
					Log.e("notify", "set notify-----------------------0000ffe1-0000-1000-8000-00805f9b34fb");
					
					BluetoothGattCharacteristic notifyGattCharacteristic = gattService
							.getCharacteristic(UUID
							.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
					
					Log.e("notify", "set notify11111-----------------------"+UUID
							.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
					
					// notifyEnabled is set as soon as the descriptor write is queued, without
					// waiting for onDescriptorWrite to report the result.
					setNotification(notifyGattCharacteristic, true);
					notifyEnabled = true;
				} else {
					Log.e("gattService", "gattService==null");
				}

			} else {
				Log.e("blueclass", "---------onServicesDiscovered received: " + status);
			}
		}

		
		// Fallback path: if discovery never enabled notifications, the first write completion
		// enables them. Write completions are then passed to dataListener through the same method
		// used for notifications.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			
			if(!notifyEnabled) {
				Log.e("isSetNodity", "isSetNodity=false");
				
				BluetoothGattService gattService = gatt.getService(UUID
						.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
				if (gattService != null) {
					notifyCharacteristic = gattService
							.getCharacteristic(UUID
							.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));

					BluetoothGattCharacteristic notifyGattCharacteristic = gattService
							.getCharacteristic(UUID
							.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
					Log.e("notify", "set notify");
					System.out.println("-------------4--------------");
					System.out.println("notifyGattCharacteristic="+notifyGattCharacteristic);
					setNotification(notifyGattCharacteristic, true);
					notifyEnabled = true;
				}
			}
			
			if(dataListener != null) {
				dataListener.onCharacteristicUpdate(gatt, characteristic);
			}
		}

		// Forwards read results, including the status, to the data listener; read values are not
		// parsed here.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if(dataListener != null) {
				dataListener.onCharacteristicRead2(gatt, characteristic, status);
			}
		}
		
		// Only logs the outcome; nothing retries a failed notification enable.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			
			if(status == BluetoothGatt.GATT_SUCCESS) {
				Log.d("blueclass", "Callback: Wrote GATT Descriptor successfully.");
			} else{
				Log.d("blueclass", "Callback: Error writing GATT Descriptor: "+ status);
			}
		}
		// Maps RSSI in dBm to a level and broadcasts it. For example, -85 gives 1 (at least -90),
		// -95 gives 2 (above -100) and -100 or lower gives 3.
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			Intent intent = new Intent("com.altalix.smartlock.ACTION_GATT_RSSI_CHANGE");
			// signal level: 1 strong, 2 weak, 3 very weak
			int state = 0;
			if(rssi>=-90){
				state = 1;
			}else if(rssi>-100){
				state = 2;
			}else{
				state = 3;
			}
			intent.putExtra("state", state);
			context.sendBroadcast(intent);
		}
		

		// Every notification triggers an RSSI read, whose result arrives in onReadRemoteRssi, and
		// is forwarded raw to dataListener before being parsed. Exactly one parser runs, chosen by
		// the first flag set in this order. When no flag is set, the data is treated as part of
		// the open-lock exchange, using the alternate prefix when altOpenMode is on.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			gatt.readRemoteRssi();
			if(dataListener != null) {
				dataListener.onCharacteristicUpdate(gatt, characteristic);
			}
			// All parsers below work on this hex string, where two characters equal one byte, so
			// offsets like substring(6, 8) select the fourth byte.
			String cmd = StringUtils.bytesToHex(characteristic.getValue());
			Log.e(Constants.TAG, "getHexString-------------" + cmd);
			if (Constants.waitingBindResult
					|| Constants.waitingReceiveBindResult 
					|| Constants.waitingRename
					|| Constants.waitingUnbind 
					|| Constants.waitingDeleteEmpower
					|| Constants.waitingKeyEdit
					|| Constants.waitingKeyDelete
					|| Constants.waitingFingerprintCreate
					|| Constants.waitingFingerprintDelete
					) {
				handleOperationResult(cmd);
			} else if (Constants.waitingLockDetail) {
				handleLockDetail(cmd);
			} else if (Constants.waitingVersion) {
				handleVersion(cmd);
			} else if (Constants.waitingKeyList) {
				handleKeyList(cmd);
			} else if (Constants.waitingLockTime) {
				handleLockTime(cmd);
			} else if (Constants.waitingFingerprintList) {
				handleFingerprintList(cmd);
			} else if (Constants.upgrading) {
				handleUpgrade(cmd);
			} else if (Constants.waitingHistory) {
				handleHistory(cmd);
			} else {
				if (Constants.altOpenMode) {
					openLock(cmd, Constants.OPEN_PREFIX_ALT);
				} else {
					openLock(cmd, Constants.OPEN_PREFIX);
				}
			}
		}
	};

	int writeBlockSize = 8 * 1;
	/**
	 * Firmware bytes sent per upgrade packet; 16 bytes become 32 hex characters in the outgoing
	 * packet.
	 */
	int readBlockSize = 16 * 1;
	
	/**
	 * Collects history records one notification at a time. A record header echoes the record back
	 * to the lock and stores it once. A result header ends the transfer and broadcasts 1 if any
	 * records were collected, or 0 if none were. Input of six characters or fewer is ignored.
	 */
	private void handleHistory(final String cmd) {
		Log.e("TAG", "单机锁历史记录");
		if (CommonUtils.isEmpty(cmd)) {
			return;
		}
		if (cmd.length() > 6) {
			String recmdHear = cmd.substring(0, 6);
			Log.e("recmdHear------", recmdHear);
			if (recmdHear.equalsIgnoreCase(Constants.HEADER_HISTORY)) {
				// The received record bytes are written back to the lock unchanged.
				BleUtils.sendMessage(StringUtils.hexToBytes(cmd), context,
						BlueService.bleConnection);
				// A record already in the list is not added again, so a repeated notification does
				// not produce a duplicate entry.
				if (!AloneLockHisActivity.rawRecords.contains(cmd)) {
					AloneLockHisActivity.rawRecords.add(cmd);
				}
				DebugStore.put("aloneHislist00",
						AloneLockHisActivity.rawRecords.size() + "");
			} else if (recmdHear.equalsIgnoreCase(Constants.HEADER_RESULT)) {
				DebugStore.put("aloneHislist11",
						AloneLockHisActivity.rawRecords.size() + "");
				if (AloneLockHisActivity.rawRecords.size() > 0) {
					broadcastResult("com.altalix.smartlock.BLE_DOALONELOCK_RETALONELOCKHIS", 1, null);
				} else {
					broadcastResult("com.altalix.smartlock.BLE_DOALONELOCK_RETALONELOCKHIS", 0, null);
				}
			}
		}
	}
	
	/**
	 * Answers a lock request for the firmware block at a given offset. Characters 6-10 hold the
	 * offset as two bytes, and characters 8-10 are also reused as the length field of the reply.
	 * The reply is the upgrade header, then length, checksum and 16 data bytes.
	 */
	private void sendUpgradePackage(final String cmd) {
		if (CommonUtils.isEmpty(cmd) || cmd.length() < 10) {
			return;
		}
		String sTag = cmd.substring(6, 10);

		String readCmdLen = cmd.substring(8, 10);
		
		int startFlag = Integer.parseInt(sTag, 16);
		
		// Offsets up to 8 are read from the start of the file. For example, "0008" reads from 0,
		// while "0010" skips 16 bytes.
		if (startFlag <= 8) {
			startFlag = 0;
		}
		
		// The stream is reset after every read, and each request skips its own offset again from
		// that reset position.
		UpdBinActivity.binStream.skip(startFlag);
		
		byte[] readed = new byte[readBlockSize];
		UpdBinActivity.binStream.read(readed, 0, readBlockSize);
		UpdBinActivity.binStream.reset();
		// checksum: sum of the block's bytes modulo 256
		Integer checkDigitNum = 0;
		Integer checknum = 0;
		for (int i = 0; i < readed.length; i++) {
			checknum = checknum + Integer.parseInt(
					StringUtils.byteToHex(readed[i]), 16);
			checkDigitNum = checknum % 256;

		}
		
		Log.e("TAG", "------,sTag:" + startFlag + ",checkDigit:"
				+ Integer.toHexString(checkDigitNum));
		// Pads to two hex digits. For example, a byte sum of 261 leaves 5 after modulo 256, which
		// gives "5" and then "05".
		String checkDigitstr = Integer.toHexString(checkDigitNum);
		
		if(checkDigitstr.length()<2){
			checkDigitstr="0"+checkDigitstr;
		}
		
		String p = readCmdLen + checkDigitstr + StringUtils.bytesToHex(readed);

		String packageBody = Constants.HEADER_UPGRADE_PACKAGE
				+ StringUtils.padRight(p, 32, "F");
		Log.e("TAG", "packageBody---" + packageBody);
		BleUtils.sendMessage(StringUtils.hexToBytes(packageBody),
				context, BlueService.bleConnection);

		// Progress reports the offset as requested, not the zeroed one, so a request for offset 8
		// reports 8 even though bytes were read from 0.
		if (lockProgressListener != null) {
			lockProgressListener.onResult(UpdBinActivity.fileSize,
					Integer.parseInt(sTag, 16));
		}
	}
	
	/**
	 * Routes upgrade traffic. A result header carries a tag at characters 6-8: the ready tag
	 * broadcasts 41 and the done tag broadcasts 42, each with the last byte as RESULT. An
	 * upgrade-package header is a block request. Input shorter than ten characters is ignored.
	 */
	private void handleUpgrade(final String cmd) {
		Log.e("TAG", "单机锁升级");
		if (CommonUtils.isEmpty(cmd) || cmd.length() < 10) {
			return;
		}
		String recmdHear = cmd.substring(0, 6);
		if (recmdHear.equalsIgnoreCase(Constants.HEADER_RESULT)) {

			String reTag = cmd.substring(6, 8);
			Log.e(Constants.TAG, "reTag------" + reTag);
			if (reTag.equalsIgnoreCase(Constants.UPGRADE_TAG_READY)) {
				broadcastResult("com.altalix.smartlock.BLE_DOALONELOCK_UPGRAGEBIN", 41,
						cmd.substring(cmd.length() - 2, cmd.length()));
			} else if (reTag.equalsIgnoreCase(Constants.UPGRADE_TAG_DONE)) {
				broadcastResult("com.altalix.smartlock.BLE_DOALONELOCK_UPGRAGEBIN", 42,
						cmd.substring(cmd.length() - 2, cmd.length()));
			}
		} else if (recmdHear.equalsIgnoreCase(Constants.HEADER_UPGRADE_PACKAGE)) {
			sendUpgradePackage(cmd);
		}
	}
	
	/**
	 * Accumulates a fingerprint list across several notifications in Constants.fingerprintList,
	 * using the field layout of the lock version stored by handleLockDetail. For version "14" the
	 * tag is one byte at 8-10; for "15" it is four bytes at 8-16. Other versions leave the header
	 * empty, so their list packets are dropped.
	 */
	private void handleFingerprintList(final String cmd) {
		Log.e("TAG", "请求锁列表");
		String recmdHear = "";
		String recmdBody = "";
		String reCmdlen = "";
		String reCmdHeader = "";
		if (cmd.length() > 12) {
			if (Constants.lockVersion.equals("14")) {
				recmdHear = cmd.substring(0, 6);
				reCmdlen = cmd.substring(6, 8);
				reCmdHeader = cmd.substring(8, 10);
				recmdBody = cmd.substring(10, cmd.length()) + reCmdlen;
			} else if (Constants.lockVersion.equals("15")) {
				recmdHear = cmd.substring(0, 6);
				reCmdlen = cmd.substring(6, 8);
				reCmdHeader = cmd.substring(8, 16);
				recmdBody = cmd.substring(16, cmd.length()) + reCmdlen;
			}
			Log.e(Constants.TAG, "reCmdHeader finger----------:" + recmdHear
					+ ",reCmdbody:" + recmdBody + ",pacNum:" + reCmdlen
					+ ",pacCurNum:" + reCmdHeader);
		}

		// The end marker clears the flag and broadcasts the accumulated list, or state 0 if
		// nothing was collected; the buffer is then emptied for the next request.
		if (cmd.equalsIgnoreCase(Constants.FINGERPRINT_LIST_END)) {
			Constants.waitingFingerprintList = false;
			if (CommonUtils.isEmpty(Constants.fingerprintList)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTLIST", 0);
			} else {
				Log.e(Constants.TAG, "fResult----------:" + Constants.fingerprintList);
				broadcastResult("com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTLIST",
						1, Constants.fingerprintList);
				Constants.fingerprintList = "";
			}
		} else if (cmd.equalsIgnoreCase(Constants.FINGERPRINT_LIST_DELETED)) {
			Log.e(Constants.TAG, "删除成功");
			broadcastState(
					"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERLIST_DELETE", 1);
		} else {
			if (CommonUtils.isEmpty(recmdHear)) {
				return;
			}
			if (recmdHear.equalsIgnoreCase(Constants.HEADER_FINGERPRINT_LIST)) {

				// Version 14 appends the body followed by the count byte; version 15 appends only
				// the count byte and the four-byte tag, not the body.
				if (Constants.lockVersion.equals("14")) {
					Constants.fingerprintList = Constants.fingerprintList + recmdBody;
				} else if (Constants.lockVersion.equals("15")) {
					Constants.fingerprintList = Constants.fingerprintList + reCmdlen + reCmdHeader;
				}
			}
		}
	}
	
	/**
	 * Clears its flag before parsing, so any reply ends the wait, valid or not. The byte at 4-6
	 * gives the data length, and the payload is broadcast only if it fully arrived. For example,
	 * length 0x05 gives a lastIndex of 5*2+6 = 16, so RESULT is characters 4-16: the length byte
	 * plus five data bytes.
	 */
	private void handleLockDetail(final String cmd) {
		Log.e("TAG", "请求锁详情");
		Constants.waitingLockDetail = false;
		String recmdHear = cmd.length() >= 4 ? cmd.substring(0, 4) : "";
		if (cmd.length() >= 10 && recmdHear.equalsIgnoreCase(Constants.HEADER_LOCK_INFO)) {
			String dataLen = cmd.substring(4, 6);
			// Stored globally because handleFingerprintList picks its packet layout from this
			// value.
			Constants.lockVersion = cmd.substring(8, 10);
			
			Log.e("TAG", "锁版本号为==="+Constants.lockVersion);
			
			int datalength = Integer.parseInt(dataLen, 16);
			
			int lastIndex = datalength * 2 + 6;
			if (lastIndex <= cmd.length()) {
				String drRes = cmd.substring(4, lastIndex);
				broadcastResult("com.altalix.smartlock.BLE_DOALONELOCK_RETDETAIL", 1,
						drRes);
				Constants.lockDetailReceived = true;
			}
		}
		
		// Time sync runs after every lock detail reply, whether or not it matched the header.
		syncTime();
	}


	/**
	 * Sends the phone's time to the lock. Separators are removed from Constants.currentTime, and
	 * substring(2, 12) keeps ten digits; for a value that strips to fourteen digits, this drops
	 * the first two and the last two. Each digit pair is then packed into one byte by hexToBytes.
	 * A null or short time value throws and is swallowed.
	 */
	private void syncTime() {
		try {
			String syncTime = Constants.currentTime;
			syncTime = syncTime.replaceAll(":", "").replaceAll("-", "")
					.replaceAll(" ", "").trim();
			Log.e("TAG", "时间为:" + syncTime);
			syncTime = StringUtils.padRight(syncTime.substring(2, 12), 32, "F");
			BleUtils.sendMessage(StringUtils.hexToBytes(Constants.HEADER_SYNC_TIME
					+ syncTime), context, BlueService.bleConnection);
		} catch (Exception e) {
			// time sync failures are ignored
		}
	}
	
	/**
	 * Clears its flag and broadcasts the byte at 8-10, the same position handleLockDetail stores
	 * as lockVersion, but does not store it here.
	 */
	private void handleVersion(final String cmd) {
		Log.e("TAG", "单机锁版本");
		Constants.waitingVersion = false;
		if (cmd.length() >= 10 && cmd.substring(0, 4).equalsIgnoreCase(Constants.HEADER_LOCK_INFO)) {
			String drRes = cmd.substring(8, 10);
				broadcastResult(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETHVDETAIL", 1,
						drRes);
		}
	}
	
	/**
	 * The fail marker broadcasts -1. The empty marker clears the flag and broadcasts 0, and is
	 * then still checked against the list header. A list reply carries a key count at 4-6: a count
	 * of 0 broadcasts 0, otherwise RESULT is the count byte followed by all entries.
	 */
	private void handleKeyList(String cmd) {
		LogUtils.i("口令--" + cmd);
		Log.e("TAG", "请求口令列表");
		if (cmd.equalsIgnoreCase(Constants.KEY_LIST_FAIL)) {
			broadcastState("com.altalix.smartlock.BLE_DOALONELOCK_RETKEYLIST", -1);
		} else {
			if (cmd.equalsIgnoreCase(Constants.KEY_LIST_EMPTY)) {
				Constants.waitingKeyList = false;
				broadcastState("com.altalix.smartlock.BLE_DOALONELOCK_RETKEYLIST", 0);
			}
			String recmdHear = cmd.substring(0, 4);

			if (recmdHear.equalsIgnoreCase(Constants.HEADER_KEY_LIST)) {
				int keyNum = Integer.parseInt(cmd.substring(4, 6), 16);
				Log.e(Constants.TAG, "reCmdHeader--------:" + recmdHear + ",keyNum:"
						+ keyNum);
				if (keyNum == 0) {
					broadcastState("com.altalix.smartlock.BLE_DOALONELOCK_RETKEYLIST", 0);
				} else {
					String result = cmd.substring(4, cmd.length());
					Log.e(Constants.TAG, "result----------:" + result);
					broadcastResult("com.altalix.smartlock.BLE_DOALONELOCK_RETKEYLIST", 1, result);
				}
			}
		}
	}
	
	/**
	 * Clears its flag and, if the header matches, broadcasts everything after the byte at 4-6 as
	 * RESULT.
	 */
	private void handleLockTime(String cmd) {
		Log.e("TAG", "单机锁时间");
		Constants.waitingLockTime = false;
		String recmdHear = cmd.substring(0, 4);
		Log.e(Constants.TAG, "reCmdHeader--------:" + recmdHear);
		if (recmdHear.equalsIgnoreCase(Constants.HEADER_LOCK_TIME)) {
			String result = cmd.substring(6, cmd.length());
			Log.e(Constants.TAG, "result----------:" + result);
			broadcastResult("com.altalix.smartlock.BLE_DOALONELOCK_RETKEYTIME", 1, result);
		}
	}
	
	
	/**
	 * Dispatches on the tag at characters 6-8. The result byte sits in a different place per tag:
	 * the last byte for bind, receive-bind and fingerprint create/enroll; 8-10 for rename, key
	 * update and fingerprint delete; 2-4 for unbind, key create and key delete. Each branch clears
	 * only the flags named inside it.
	 */
	private void handleOperationResult(String cmd) {
		
		
		Log.e("TAG", "指纹或密码操作");
		
		String recmdHear = cmd.substring(0, 6);
		String reCmdTag = cmd.substring(6, 8);
		Log.e(Constants.TAG, "reCmdHeader--------:" + recmdHear + ",reCmdTag:"
				+ reCmdTag+",reCmd="+cmd);
		// Bind results map OK to 1 and record bind type "1", denied to -2 and anything else to -1.
		// The finish packet is then sent whatever the outcome.
		if (reCmdTag.equals(Constants.TAG_BIND)) {
			Constants.waitingBindResult = false;
			
			
			
			String result = cmd.substring(cmd.length() - 2, cmd.length());
			if (result.equals(Constants.RESULT_OK)) {
				Constants.bindType = "1";
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_BINDRESULT", 1);
			} else if (result.equals(Constants.RESULT_DENIED)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_BINDRESULT", -2);
			} else {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_BINDRESULT", -1);
			}
			
			sendAckPacket();
			
		} else if (reCmdTag.equalsIgnoreCase(Constants.TAG_RECEIVE_BIND)) {
			Constants.waitingReceiveBindResult = false;
			String result = cmd.substring(cmd.length() - 2, cmd.length());
			if (result.equals(Constants.RESULT_OK)) {
				Constants.bindType = "2";
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RECEIVEBINDRESULT", 1);
			} else if(result.equals(Constants.RESULT_DENIED)){
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RECEIVEBINDRESULT", -2);
			} else {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RECEIVEBINDRESULT", -1);
			}
			
			sendAckPacket();
		}
		else if (reCmdTag.equals(Constants.TAG_RENAME)) {
			String result = cmd.substring(8, 10);
			if (result.equals(Constants.RESULT_OK)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETDRENAME", 1);
			} else {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETDRENAME", -1);
			}
			Constants.waitingRename = false;
		} else if (reCmdTag.equals(Constants.TAG_UNBIND)) {

			// One tag serves both unbind and authorization deletion, and the waiting flags decide
			// which broadcast is sent. A failure also broadcasts BLE_DOALONELOCKFAIL first. Both
			// flags are cleared at the end, so a reply handles at most one pending request.
			String lastResult = cmd.substring(2, 4);
			if (lastResult.equals(Constants.RESULT_OK)) {
				if (Constants.waitingUnbind) {
					broadcastState(
							"com.altalix.smartlock.BLE_DOALONELOCK_RETUNBIND", 1);
					Constants.waitingRename = false;
					String appendStr = "";
					appendStr = StringUtils.padRight(appendStr, 32, "F");
					String wirte = Constants.CMD_FINISH + appendStr;
					BleUtils.sendMessage(StringUtils.hexToBytes(wirte),
							context, BlueService.bleConnection);
					Log.i(Constants.TAG, "----------wirte222"
							+ wirte);
					Log.e("TAG", "66666666666666666666666666666666");
					broadcastState(
							"com.altalix.smartlock.BLE_DOALONELOCK", 1);
				} else if (Constants.waitingDeleteEmpower) {
					broadcastState(
							"com.altalix.smartlock.BLE_DOALONELOCK_RETDELEMPOWER", 1);
				}
			} else {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCKFAIL", 1);
				if (Constants.waitingUnbind) {
					broadcastState(
							"com.altalix.smartlock.BLE_DOALONELOCK_RETUNBIND", -1);
					Constants.waitingRename = false;
					String appendStr = "";
					appendStr = StringUtils.padRight(appendStr, 32, "F");
					String wirte = Constants.CMD_FINISH + appendStr;
					BleUtils.sendMessage(StringUtils.hexToBytes(wirte),
							context, BlueService.bleConnection);
					Log.i(Constants.TAG, "----------wirte222"
							+ wirte);
					Log.e("TAG", "7777777777777777777777777777777");
					broadcastState(
							"com.altalix.smartlock.BLE_DOALONELOCK", 1);
				} else if (Constants.waitingDeleteEmpower) {
					broadcastState(
							"com.altalix.smartlock.BLE_DOALONELOCK_RETDELEMPOWER", -1);
				}
			}
			Constants.waitingUnbind = false;
			Constants.waitingDeleteEmpower = false;
		} else if (reCmdTag.equals(Constants.TAG_KEY_CREATE)) {
			int result_flag = 0;
			String lastResult = cmd.substring(2, 4);
			String keyID = cmd.substring(8, 10);

			// The key id is stored as a decimal string whatever the result; for example, "0A"
			// gives "10".
			Constants.createdId = String.valueOf(Integer.valueOf(keyID, 16));
			// Result 1 means created, 2 means the key already exists, and -1 covers every other
			// code.
			if (lastResult.equals(Constants.RESULT_OK)) {
				result_flag = 1;
			} else if (lastResult.equals(Constants.RESULT_EXISTS)) {
				result_flag = 2;
			} else {
				result_flag = -1;
			}
			broadcastState(
					"com.altalix.smartlock.BLE_DOALONELOCK_RETKEYCREAT", result_flag);
			
			Constants.waitingKeyEdit = false;
		} else if (reCmdTag.equals(Constants.TAG_KEY_DELETE)) {
			String lastResult = cmd.substring(2, 4);
			if (lastResult.equals(Constants.RESULT_OK)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETKEYDELETE", 1);
			} else {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETKEYDELETE", -1);
			}
			Constants.waitingKeyDelete = false;
		} else if (reCmdTag.equals(Constants.TAG_KEY_UPDATE)) {
			String lastResult = cmd.substring(8, 10);
			if (lastResult.equals(Constants.RESULT_OK)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETKEYUPDATE", 1);
			} else {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETKEYUPDATE", -1);
			}
			Constants.waitingKeyEdit = false;
		}
		else if (reCmdTag.equals(Constants.TAG_FINGERPRINT_CREATE)) {
			String lastResult = cmd.substring(cmd.length() - 2, cmd.length());
			if (lastResult.equals(Constants.STATUS_FAIL)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_NAME", -1);
			} else if (lastResult.equals(Constants.STATUS_NAME_OK)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_NAME", 1);
			} else if (lastResult
					.equals(Constants.STATUS_OPEN_RESULT)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_FCODE", 13);
			} else if (lastResult.equals(Constants.FINGER_STEP_2)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_FCODE", 14);
			} else if (lastResult
					.equals(Constants.FINGER_STEP_3)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_FCODE", 15);
			} else if (lastResult
					.equals(Constants.FINGER_STEP_4)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_FCODE", 16);
			} else if (lastResult
					.equals(Constants.FINGER_STEP_5)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_FCODE", 17);
			} else if (lastResult.equals(Constants.RESULT_OK)) {
				String keyID2 = cmd.substring(8, 10);
				Constants.createdId = String
						.valueOf(Integer.valueOf(keyID2, 16));
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_FCODE", 1);
			} else if (lastResult.equals(Constants.RESULT_FAIL) || lastResult.equalsIgnoreCase(Constants.RESULT_ERROR)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_FCODE", -1);
			}
		}
		else if (reCmdTag.equals(Constants.TAG_FINGERPRINT_ENROLL)) {
			
			
			String lastResult = cmd.substring(cmd.length() - 2, cmd.length());
			if (lastResult.equals(Constants.STATUS_FAIL)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_NAME", -1);
			} else if (lastResult.equals(Constants.STATUS_NAME_OK)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_NAME", 1);
			} else if (lastResult
					.equals(Constants.STATUS_OPEN_RESULT)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_FCODE", 13);
			} else if (lastResult.equals(Constants.FINGER_STEP_2)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_FCODE", 14);
			} else if (lastResult
					.equals(Constants.FINGER_STEP_3)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_FCODE", 15);
			} else if (lastResult
					.equals(Constants.FINGER_STEP_4)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_FCODE", 16);
			} else if (lastResult
					.equals(Constants.FINGER_STEP_5)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_FCODE", 17);
			} else if (lastResult.equals(Constants.RESULT_OK)) {
				String keyID2 = cmd.substring(8, 10);
				Constants.createdId = String
						.valueOf(Integer.valueOf(keyID2, 16));
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_FCODE", 1);
			} else if (lastResult.equals(Constants.RESULT_FAIL) || lastResult.equalsIgnoreCase(Constants.RESULT_ERROR)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTCREAT_FCODE", -1);
			}
		} else if (reCmdTag.equals(Constants.TAG_FINGERPRINT_DELETE)) {
			String lastResult = cmd.substring(8, 10);
			if (lastResult.equals(Constants.RESULT_OK)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTDELETE", 1);
			} else {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTDELETE", -1);
			}
			Constants.waitingFingerprintDelete = false;
		} else if (reCmdTag.equals(Constants.TAG_FINGERPRINT_DELETE_ALT)) {
			String lastResult = cmd.substring(8, 10);
			if (lastResult.equals(Constants.RESULT_OK)) {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTDELETE", 1);
			} else {
				broadcastState(
						"com.altalix.smartlock.BLE_DOALONELOCK_RETFINGERPRINTDELETE", -1);
			}
			Constants.waitingFingerprintDelete = false;
		}
	}
	
	/**
	 * Writes CMD_FINISH followed by an empty string padded with "F" to 32 characters, then
	 * broadcasts BLE_DOALONELOCK with state 1.
	 */
	private void sendAckPacket() {
		String appendStr = "";
		appendStr = StringUtils.padRight(appendStr, 32, "F");
		String wirte = Constants.CMD_FINISH + appendStr;
		BleUtils.sendMessage(StringUtils.hexToBytes(wirte), context,
				BlueService.bleConnection);
		Log.i(Constants.TAG, "----------wirte222" + wirte);
		Log.e("TAG", "888888888888888888888888888888888");
		broadcastState(
				"com.altalix.smartlock.BLE_DOALONELOCK", 1);
	}
	
	/**
	 * Created with the looper of the thread that constructs this object, so every delayed
	 * open-lock callback runs on that thread.
	 */
	Handler handler = new Handler();
	/**
	 * Two-step open. A challenge header is decrypted and answered with an encrypted response, and
	 * a 3 s watchdog is armed. A result header carries a tag at 6-8: fail schedules failure;
	 * open-result stores the outcome code from characters 2-4. Input must be at least six
	 * characters long.
	 */
	public void openLock(final String readCmd, final String COMMAD) {
		Log.e("TAG", "开锁"+readCmd);
		
		final String readHeader = readCmd.substring(0, 6);
		if (readHeader.equalsIgnoreCase(Constants.HEADER_OPEN_CHALLENGE)) {
			Constants.openStarted = true;
			Constants.lockOpened = false;
			openCommand = buildOpenCommand(readCmd, COMMAD);
			if (openCommand == null) {
				scheduleOpenFailure(true, 100);
				return;
			}

			Log.e("TAG", "开锁随机数据:" + openCommand);

			BleUtils.sendMessage(StringUtils.hexToBytes(openCommand), context,
					BlueService.bleConnection);
			Log.i(Constants.TAG, "----------wirte222" + openCommand);

			// The watchdog reports failure only if no open result had been received when it was
			// armed, and lockOpened is still false after 3000 ms.
			scheduleOpenFailure(Constants.openResultReceived?false:true, 3000);

		} else if (readHeader.equalsIgnoreCase(Constants.HEADER_RESULT)) {
			String AA_type = readCmd.substring(6, 8);
			Log.i(Constants.TAG, "cmdTag-------" + AA_type);
			if (AA_type.equalsIgnoreCase(Constants.STATUS_FAIL)) {
				Constants.openStarted = true;
				scheduleOpenFailure(true, 100);
			} else if (AA_type.equalsIgnoreCase(Constants.STATUS_OPEN_RESULT)) {
				// Marks the result as received before the outcome is checked, which also changes
				// the connection-state broadcast condition in onConnectionStateChange.
				Constants.openResultReceived = true;
				String subResultCmdTag = readCmd.substring(2, 4);
				if (!CommonUtils.isEmpty(subResultCmdTag)) {
					if (subResultCmdTag.equals(Constants.RESULT_OK)) {
						Constants.lockOpened = true;
						// After 100 ms, sends a disconnect request (20 in alt mode, 3 otherwise)
						// and then the success broadcast; lockOpened was set first, so any pending
						// failure timer stays silent.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {

								
								if (Constants.altOpenMode) {
									broadcastState(
											"com.altalix.smartlock.todisconnect", 20);
								} else {
									broadcastState(
											"com.altalix.smartlock.todisconnect", 3);
								}
								
								broadcastState(
										"com.altalix.smartlock.open_lock_success", 0);
								Log.i(Constants.TAG, "----open ok&disconnect");
							}
						}, 100);
					} else if (subResultCmdTag.equals(Constants.RESULT_INVALID)) {
						scheduleOpenFailure(true, 100);
					} else if (subResultCmdTag.equals(Constants.RESULT_FAIL)) {
						scheduleOpenFailure(true, 100);
					}
				}
			} else if (readCmd.equals("aa0002520000")) {
				broadcastState(
						"com.altalix.smartlock.getLockHistory_success", 0);
			}
		}
	}

	/**
	 * Posts a check that, after the delay, broadcasts disconnect state 2 and open_lock_fail, but
	 * only if isFailed and lockOpened is still false. For example, a success at 500 ms cancels the
	 * effect of a failure timer armed for 3000 ms.
	 */
	private void scheduleOpenFailure(final Boolean isFailed, int timeMillis) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isFailed && !Constants.lockOpened) {
					broadcastState(
							"com.altalix.smartlock.todisconnect", 2);
					broadcastState(
							"com.altalix.smartlock.open_lock_fail", 0);
					Log.e(Constants.TAG, "------111ffff");
				}
			}
		}, timeMillis);
	}

	/**
	 * Decrypts the challenge starting at character 6 with aesLockKey and keeps its first 8 hex
	 * characters. These are followed by the user id in hex, left-padded to 10 characters, and the
	 * result is right-padded with "0" to 32 and encrypted. For example, user id 1234 becomes "4d2"
	 * and then "00000004d2". Returns null when decryption fails.
	 */
	private String buildOpenCommand(final String readCmd, final String COMMAD) {
		String openCommand;
		String cmdBodyAes = readCmd.substring(6, readCmd.length());
		Log.e("TAG", "cmdBodyAes：" + cmdBodyAes);
		String cmdBodyDec = null;
		try {
			Log.e(Constants.TAG, "Constants.AESLOCKKEY cmd222222------");
			cmdBodyDec = AesUtils.decrypt(Constants.aesLockKey,
					cmdBodyAes);
			Log.i(Constants.TAG, "12 de------" + cmdBodyDec);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cmdBodyDec == null) {
			return null;
		}
		String randomPrefix = cmdBodyDec.substring(0, 8);
		Log.i(Constants.TAG, "12  nstr------" + randomPrefix);
		String accountHex = StringUtils
				.padLeft(
						Integer.toHexString(Integer
								.parseInt(PreferenceUtils.getString2(
										context, Constants.KEY_USER_ID, ""))), 10, "0");
		
		String cmdBody2Src = StringUtils
				.padRight(randomPrefix + accountHex,
						32, "0");
		
		Log.i(Constants.TAG, "13  cmdBody2------"
				+ cmdBody2Src);
		String cmd2 = null;
		try {
			cmd2 = AesUtils
					.encrypt(Constants.aesLockKey,
							cmdBody2Src);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// The caller-supplied prefix selects the normal or alternate open command.
		openCommand = COMMAD + cmd2;
		return openCommand;
	}
	
	/**
	 * Broadcasts the action with an int "state" extra only; receivers tell results apart by action
	 * and state value.
	 */
	private void broadcastState(String broadcastStr, int state) {

		Intent intent = new Intent(broadcastStr);
		intent.putExtra("state", state);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Same as broadcastState, plus a String "RESULT" extra, which may be null, as in the history
	 * result.
	 */
	private void broadcastResult(String broadcastStr, int state,
			String result) {

		Intent intent = new Intent(broadcastStr);
		intent.putExtra("state", state);
		intent.putExtra("RESULT", result);
		context.sendBroadcast(intent);
	}
	
    /**
     * Gets the manager once, then fetches the adapter on every call. Returns false when either is
     * unavailable, so callers must check it before using the adapter.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
        	bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e("blueclass", "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e("blueclass", "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }
    
    /**
     * Always tears down the current connection first. Returns true once a GATT connection has been
     * requested; the real outcome arrives later in onConnectionStateChange. autoConnect is false,
     * so this is a direct connection attempt. Returns false when initialization fails, the address
     * is null or no device is found.
     */
    public boolean connect(final String address) {
    	disconnect();
    	
    	Log.e("TAG", "蓝牙在断开连接后重新连接");
        if (!initialize()) {
        	System.out.println("**********");
        } else if (bluetoothAdapter != null && address != null) {
        	if (deviceAddress != null && address.equals(deviceAddress)
        			&& bluetoothGatt != null) {
                Log.d("blueclass", "尝试使用一个现有的mBluetoothGatt连接。\n");
                if (bluetoothGatt.connect()) {
                    Log.e("connect", "连接成功");
                    return true;
                } else {
                	Log.e("connect", "连接失败");
                    return false;
                }
            }

            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                Log.w("blueclass", "没有找到设备，连接失败");
                return false;
            }

            bluetoothGatt = device.connectGatt(context, false, gattCallback);
            Log.d("blueclass", "尝试创建新的连接");
            deviceAddress = address;
            return true;
        } else {
        	Log.e("blueclass", "BluetoothAdapter没有初始化或未指明的地址");
        }

        return false;
    }
    
    /**
     * Stops scanning in every case. It resets the local and global connection flags here directly,
     * without waiting for the disconnect callback. It does nothing more when the adapter or client
     * is not set.
     */
    public void disconnect() {
    	
    	bleHelper.stopScan();
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w("blueclass", "BluetoothAdapter 没有初始化-------");
            return;
        }
        if(bluetoothGatt != null) {
        	bluetoothGatt.close();
        	bluetoothGatt.disconnect();
        	bluetoothGatt = null;
        	connected = false;
        	notifyEnabled = false;
        	connectionState = BluetoothProfile.STATE_DISCONNECTED;
        	Constants.bleConnected = false;
        }
    }
    

		
	/**
	 * Enabling needs two steps: the local notification switch and a write of the client
	 * configuration descriptor to the device. The write completes asynchronously in
	 * onDescriptorWrite. The characteristic must be non-null and have that descriptor.
	 */
	public void setNotification(
			BluetoothGattCharacteristic characteristic,
			boolean enabled) {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			Log.w("blueclass", "BluetoothAdapter not initialized+1");
			return;
		}
		System.out.println("characteristic="+characteristic);
		bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		BluetoothGattDescriptor clientConfig = characteristic
				.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		System.out.println("characteristic.getUuid()="+characteristic.getUuid());
		System.out.println("clientConfig="+clientConfig);
		if (enabled) {
			clientConfig
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		} else {
			clientConfig
					.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		}
		bluetoothGatt.writeDescriptor(clientConfig);
		
	}

	/**
	 * Looks up the lock characteristic again on every call and writes without response, so the
	 * write is not confirmed to the lock's link. An exception from the lookup, for example with no
	 * client, is caught and only logged; nothing is sent while connected is false.
	 */
	public void writeBytes(final byte[] cmd) {
		BluetoothGattService alertService = null;
		try {
			alertService = bluetoothGatt
					.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
		} catch (Exception e) {
			System.out.println("e------"+e.toString());
			e.printStackTrace();
		}
		if (alertService == null) {
			System.out.println("alertService------"+alertService);
		} else {
			notifyCharacteristic = alertService
					.getCharacteristic(UUID
							.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));

			System.out.println("----------mGattCharacteristic="+notifyCharacteristic);
			
			System.out.println("---------1-------");
			if (connected == false) {
				Log.e("blueclass", "蓝牙没有连接");
				System.out.println("---------2-------");
			} else if (notifyCharacteristic != null
					&& bluetoothGatt != null) {
				System.out.println("---------3-------");
				notifyCharacteristic.setWriteType(
						BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				notifyCharacteristic.setValue(cmd);
				bluetoothGatt.writeCharacteristic(notifyCharacteristic);
				System.out.println("write--------------:true");
			} else if (notifyCharacteristic != null
					&& bluetoothGatt != null) {
				notifyCharacteristic.setValue(cmd);
				notifyCharacteristic.setWriteType(
						BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				bluetoothGatt
						.writeCharacteristic(notifyCharacteristic);
			}
		}
	}
	
	/**
	 * Raw data hook: onCharacteristicUpdate receives both notifications and write completions, and
	 * onCharacteristicRead2 receives read results with their status.
	 */
	public interface CharacteristicListener{
		void onCharacteristicUpdate(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic );
		void onCharacteristicRead2(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic ,int status);
	 }
	
	 /**
	  * Called from onConnectionStateChange on connect, before discovery starts and before the
	  * connected flags are set.
	  */
	 public interface ConnectListener{
		 void onConnected(BluetoothGatt gatt );
	 }
	 /**
	  * Called on disconnect before the flags are cleared and the client is closed, so the gatt
	  * passed in is still open during the call.
	  */
	 public interface DisconnectListener{
		 void onDisconnected(BluetoothGatt gatt );
	 } 
}
