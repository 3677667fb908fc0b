package com.altalix.smartlock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.altalix.smartlock.ble.BlueService;
import com.altalix.smartlock.ble.BluetoothScanner;
import com.altalix.smartlock.stub.BleLockStub;
import com.altalix.smartlock.util2.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Puts a BLE lock stand-in (stubs/.../BleLockStub, the lock's frames and state, plain Java) on
 * Robolectric's Bluetooth shadows, which only the test class path has: Bluetooth on, the lock's
 * advertisement handed to every LE scan the app runs, and on the app's connectGatt to its address
 * a GATT link offering service ffe0 / characteristic ffe1 (with descriptor 2902) whose writes the
 * lock answers by notifications. It also plays Android for the app's services (startService /
 * stopService create and destroy them), and moves the main looper's clock on, since the BLE steps
 * are timed (a command 1.5 s after connecting, 3 s failure timers).
 * <p>
 * Use: {@code BleLockStub lock = BleLockTestSupport.install(new BleLockStub(qr)); lock.addUser(uid);}
 * before the app scans, then {@link #runUntil} (it advertises the lock while the app scans).
 */
public final class BleLockTestSupport {

    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final List<BleLockStub> locks = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private BleLockTestSupport() {
    }

    /** The BLE state the app keeps in statics, cleared for a test as a new app process has it. */
    private static final String[] BLE_FLAGS = ("waitingBindResult waitingReceiveBindResult waitingRename waitingUnbind "
            + "waitingDeleteEmpower waitingKeyEdit waitingKeyDelete waitingFingerprintCreate waitingFingerprintDelete "
            + "waitingLockDetail waitingVersion waitingKeyList waitingLockTime waitingFingerprintList upgrading "
            + "waitingHistory aloneLockSetting aloneLockUnlock aloneScanning openRequested bleServiceChecked bleConnected "
            + "lockOpened openStarted openResultReceived manualOpenLock isLockFound deviceFound lockFound "
            + "awaitingDisconnect lockSettingPending altOpenMode forceDisconnect").split(" ");

    /** Switches Bluetooth on and grants its permissions (no lock in reach yet). */
    public static void bluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
    }

    /** Switches Bluetooth on and puts the lock in reach: from now on it advertises to the app's scans. */
    public static BleLockStub install(BleLockStub lock) {
        bluetoothOn();
        BluetoothAdapter adapter = adapter();
        BluetoothDevice device = adapter.getRemoteDevice(lock.address);
        shadowOf(device).setName(lock.name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> link(lock, gatt));
        locks.add(lock);
        return lock;
    }

    /**
     * Forgets the locks and the services of an earlier test, and clears the app's BLE statics
     * (its BluetoothScanner, which holds that test's adapter, the connection, the routing flags)
     * as a new app process has them. Call it first.
     */
    public static void reset() throws ReflectiveOperationException {
        locks.clear();
        services.clear();
        java.lang.reflect.Field scanner = BluetoothScanner.class.getDeclaredField("instance");
        scanner.setAccessible(true);
        scanner.set(null, null);
        BlueService.bleConnection = null;
        for (String flag : BLE_FLAGS) {
            Constants.class.getField(flag).setBoolean(null, false);
        }
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter();
    }

    /** Every lock in range advertises once to each LE scan running (rssi as the lock says). */
    public static void advertise() {
        BluetoothAdapter adapter = adapter();
        for (BleLockStub lock : locks) {
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                scan.onLeScan(adapter.getRemoteDevice(lock.address), lock.rssi, lock.scanRecord());
            }
        }
    }

    /**
     * Runs the app until the condition holds: services started and stopped, locks advertising,
     * the main looper's clock moved on in 100 ms steps (at most 150 s of app time), with real
     * time for the server's replies.
     */
    public static void runUntil(BooleanSupplier condition) {
        for (int step = 0; step < 1500; step++) {
            runServices();
            advertise();
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** Runs the app for this long (app time). */
    public static void runFor(long millis) {
        long end = android.os.SystemClock.uptimeMillis() + millis;
        runUntil(() -> android.os.SystemClock.uptimeMillis() >= end);
    }

    /** Waits (running the app) for the next activity to be started, then creates and shows it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        final Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!expected.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("started " + next[0].getComponent().getClassName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, next[0]);
        return controller.setup().get();
    }

    /** As Android does: a started service is created (once) and given the start; a stopped one is destroyed. */
    @SuppressWarnings("unchecked")
    static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> running = services.remove(intent.getComponent().getClassName());
            if (running != null) {
                running.destroy();
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> running = services.get(name);
            if (running == null) {
                try {
                    running = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, running);
            }
            running.startCommand(0, 1);
        }
    }

    /** The lock's side of a GATT connection the app opened: the service, the connection, the replies. */
    private static void link(BleLockStub lock, BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic channel = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        channel.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(channel);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(channel);
        shadow.setRssi(lock.rssi);
        LockSide side = new LockSide(lock, shadow, shadow.getGattCallback());
        shadow.setGattCallback(side);
        side.main.postDelayed(() -> {
            if (!shadow.isClosed()) { // as on Android, a client closed meanwhile hears nothing
                shadow.notifyConnection(lock.address);
                side.used();
            }
        }, 100);
    }

    /**
     * Hands the app's callback everything, answers each write with the lock's notifications, and
     * drops the link once it has been idle for the lock's idleMillis.
     */
    private static final class LockSide extends BluetoothGattCallback {
        private final BleLockStub lock;
        private final ShadowBluetoothGatt shadow;
        private final BluetoothGattCallback app;
        final Handler main = new Handler(Looper.getMainLooper());
        private long lastUse;

        LockSide(BleLockStub lock, ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
            this.lock = lock;
            this.shadow = shadow;
            this.app = app;
        }

        void used() {
            lastUse = android.os.SystemClock.uptimeMillis();
            if (lock.idleMillis > 0) {
                main.postDelayed(() -> {
                    if (android.os.SystemClock.uptimeMillis() - lastUse >= lock.idleMillis && shadow.isConnected()) {
                        shadow.notifyDisconnection(lock.address);
                    }
                }, lock.idleMillis);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            app.onCharacteristicRead(gatt, ch, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            app.onCharacteristicChanged(gatt, ch);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            List<byte[]> replies = lock.answer(ch.getValue());
            used();
            app.onCharacteristicWrite(gatt, ch, status);
            long delay = 0;
            for (byte[] reply : replies) {
                delay += 200;
                main.postDelayed(() -> {
                    if (!shadow.isClosed()) {
                        ch.setValue(reply);
                        app.onCharacteristicChanged(gatt, ch);
                    }
                }, delay);
            }
        }
    }
}
