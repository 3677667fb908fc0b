// Stand-in for the Baidu location SDK (com.baidu.location.BDLocationListener, v6/7 form).
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);

    void onConnectHotSpotMessage(String connectWifiMac, int hotSpotState);
}
