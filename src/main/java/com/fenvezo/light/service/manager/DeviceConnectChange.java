package com.fenvezo.light.service.manager;

import com.fenvezo.light.service.device.AbsDevice;

/**
 * 连接设备变化事件
 */
public interface DeviceConnectChange {
	/**
	 * 设备断开回调
	 * @param mac
	 */
	void onDisConnect(String mac);
	
	/**
	 * 设备连接回调
	 * @param device
	 */
	void onConnect(AbsDevice device);
}
