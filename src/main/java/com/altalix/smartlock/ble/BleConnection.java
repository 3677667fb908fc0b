package com.altalix.smartlock.ble;

import android.content.Context;

/**
 * The lock link that BlueService opened: the lock's Bluetooth address and the GATT connector that
 * writes to it. BleUtils.sendMessage writes through getConnector.
 */
public class BleConnection {

    private String address;
    private BleLockConnector connector;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setConnector(BleLockConnector connector) {
        this.connector = connector;
    }

    /**
     * The connector of this link. Without one yet, a connector to the address is made first.
     */
    public BleLockConnector getConnector(Context context) {
        if (connector == null) {
            connector = new BleLockConnector(context);
            connector.connect(address);
        }
        return connector;
    }

    public boolean isConnected() {
        return connector != null && connector.connected;
    }
}
