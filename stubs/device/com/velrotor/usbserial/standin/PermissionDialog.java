/*
 * Stand-in for system UI: Android's dialog that asks the user to let the app use a USB device.
 * A Robolectric shadow of UsbManager, registered in robolectric.properties; a request stays open
 * until answer() plays the user's tap.
 */
package com.velrotor.usbserial.standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.List;

@Implements(UsbManager.class)
public class PermissionDialog extends ShadowUsbManager {
    private static final List<Object[]> open = new ArrayList<>();

    /** The number of requests still waiting for an answer. */
    public static int openRequests() {
        return open.size();
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        open.add(new Object[]{this, device, pi});
    }

    /** Answers every open request: allow grants the permission; either way the app is told. */
    public static void answer(boolean allow) throws PendingIntent.CanceledException {
        List<Object[]> requests = new ArrayList<>(open);
        open.clear();
        for (Object[] request : requests) {
            UsbDevice device = (UsbDevice) request[1];
            if (allow) {
                ((PermissionDialog) request[0]).grantPermission(device);
            }
            Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow);
            ((PendingIntent) request[2]).send(RuntimeEnvironment.getApplication(), 0, answer);
        }
    }

    /** Closes the dialog and forgets devices and grants; Robolectric does not call it between tests. */
    public static void reset() {
        open.clear();
        ShadowUsbManager.reset();
    }
}
