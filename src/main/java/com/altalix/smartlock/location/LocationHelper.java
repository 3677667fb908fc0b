/*
 * Creates a Baidu LocationClient for each helper and configures it with a lazily built
 * LocationClientOption. The option asks for high-accuracy mode and bd09ll coordinates, and
 * includes address, location description and POI list. It leaves out device direction and
 * altitude. The constructor calls getOption before the client is used, so the option is built
 * there, and later getOption calls return that same object.
 */
package com.altalix.smartlock.location;

import android.content.Context;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationHelper {

	private LocationClient client = null;
	private LocationClientOption option;
	
	private Object lock = new Object();

	public LocationHelper(Context context) {

		synchronized (lock) {
			if (client == null) {
				client = new LocationClient(context);
				client.setLocOption(getOption());

			}
		}
	}

	/**
	 * 懒加载定位参数
	 */
	public LocationClientOption getOption() {
		// The option is built only on the first call; this method never re-applies it to the
		// client, so changes made to it later reach the client only if someone calls setLocOption
		// again.
		if(option == null){
		option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
		option.setCoorType("bd09ll");//返回的定位结果是百度经纬度
		option.setScanSpan(0);
		option.setIsNeedAddress(true);//返回的定位结果包含地址信息
		option.setIsNeedLocationDescribe(true);//返回的定位结果包含位置描述
		option.setNeedDeviceDirect(false);//返回的定位结果不包含手机机头的方向
		
		option.setLocationNotify(false);//设置是否当GPS有效时按照1S/1次频率输出GPS结果
		option.setIgnoreKillProcess(true);//设置是否处理在杀死后进程GPS
		
		option.setIsNeedLocationDescribe(true);
		option.setIsNeedLocationPoiList(true);
		
		option.SetIgnoreCacheException(false);//设置是否搜集CACHE信息

		option.setIsNeedAltitude(false);//不需要高度信息
		}
		return option;
	}

}
