package com.dralero.mpos.bluetooth;

import android.content.Context;

/**
 * 管理蓝牙的开、关、连接、搜寻
 *
 */
public interface BluetoothControllerInf {

	/**
	 * 关闭蓝牙
	 */
	void closeBluetooth();

	/**
	 * 蓝牙连接
	 * 
	 * @param ctx 上下文
	 * @param address 目标设备蓝牙地址
	 * @param listener 蓝牙连接状态回调
	 * */
	void connect(Context ctx, String address, BluetoothController.BluetoothStateListener listener);

	/**
	 * 发现蓝牙设备
	 * 
	 * @param ctx 上下文
	 * @param tmo 搜索时长（秒）
	 * @param listener 搜索回调
	 */
	void discovery(final Context ctx, final int tmo,
			final BluetoothController.BluetoothSearchListener listener);

	/**
	 * 获取蓝牙状态
	 * 
	 * @return 蓝牙状态
	 */
	int getState();

	/**
	 * 关闭连接
	 */
	void stop();

	/**
	 * 停止搜索
	 */
	void stopDiscovery();

}
