package com.velrotor.usbserial.util;

import android.hardware.input.InputManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * USB设备与输入设备的监听回调
 */
public interface UsbController extends InputManager.InputDeviceListener {
    /**
     * 插入设备
     */
    void onDeviceInsert(UsbMonitor usbMonitor, UsbManager usbManager, UsbDevice device);

    /**
     * 拔掉设备
     */
    void onDevicePullOut(UsbMonitor usbMonitor, UsbManager usbManager, UsbDevice device);

    /**
     * 设备已授权，可以打开
     */
    void onDeviceOpen(UsbMonitor usbMonitor, UsbManager usbManager, UsbDevice device);
}
