// Stand-in for the Baidu location SDK (com.baidu.location.BDLocation): one fix as LocationClient
// hands it on from Android's LocationManager (WGS84 degrees, not converted to bd09ll) and Geocoder.
package com.baidu.location;

public class BDLocation {
    double latitude;
    double longitude;
    String province;
    String city;
    String street;
    String addrStr;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public String getAddrStr() {
        return addrStr;
    }
}
