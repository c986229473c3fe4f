/*
 * Registers one receiver for USB attach, detach and its own permission action, and registers the
 * controller for input-device changes, both at construction. Attach and detach go straight to
 * onDeviceInsert and onDevicePullOut. requestOpenDevice calls onDeviceOpen at once when permission
 * is held; otherwise it asks the system, and the permission broadcast that comes back reaches
 * onDeviceOpen only when access was granted.
 */
package com.velrotor.usbserial.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * USB设备监听: reports attached and detached devices and input devices to its controller, and
 * opens a device once the app may use it.
 */
public class UsbMonitor {
    private static final String ACTION_USB_PERMISSION = "com.velrotor.usbserial.USB_MONITOR_PERMISSION";

    private final Context context;

    private final UsbController controller;

    private final UsbManager usbManager;

    public UsbMonitor(Context context, UsbController controller) {
        this.context = context;
        this.controller = controller;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        context.registerReceiver(mUsbReceiver, filter);
        InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        // A null handler makes the controller's input-device callbacks run on the calling thread's
        // looper.
        inputManager.registerInputDeviceListener(controller, null);
    }

    /**
     * 打开设备: onDeviceOpen at once when permission is held, else after the user allows it.
     */
    public void requestOpenDevice(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            controller.onDeviceOpen(this, usbManager, device);
        } else {
            // Uses request code 0 and flags 0. The system adds EXTRA_DEVICE and
            // EXTRA_PERMISSION_GRANTED to this intent before broadcasting it to mUsbReceiver.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            usbManager.requestPermission(device, permissionIntent);
        }
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Read for every action, so attach and detach pass on whatever device the intent
            // holds, even null.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                controller.onDeviceInsert(UsbMonitor.this, usbManager, device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                controller.onDevicePullOut(UsbMonitor.this, usbManager, device);
            } else if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                controller.onDeviceOpen(UsbMonitor.this, usbManager, device);
            }
        }
    };
}
