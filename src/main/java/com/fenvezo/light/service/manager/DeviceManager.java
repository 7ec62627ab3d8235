package com.fenvezo.light.service.manager;

/**
 * 连接设备管理者
 */
public interface DeviceManager {
	
	/**
	 * 当前管理类不适用后，可以选择关闭
	 */
	void close();

}
