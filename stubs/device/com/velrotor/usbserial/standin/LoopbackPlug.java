/*
 * Stand-in for a device: a USB serial adapter with a loopback plug on its port (TX wired to RX,
 * RTS to CTS, DTR to DSR). A Robolectric shadow of UsbDeviceConnection, registered in
 * robolectric.properties; what is written to the OUT endpoint comes back on IN.
 */
package com.velrotor.usbserial.standin;

import static com.hoho.android.usbserial.driver.UsbSerialPort.GET_MODEM_STATUS;
import static com.hoho.android.usbserial.driver.UsbSerialPort.MODEM_STATUS_CTS;
import static com.hoho.android.usbserial.driver.UsbSerialPort.MODEM_STATUS_DSR;
import static com.hoho.android.usbserial.driver.UsbSerialPort.SEND_BREAK;
import static com.hoho.android.usbserial.driver.UsbSerialPort.SET_CONTROL_LINE_STATE;
import static com.hoho.android.usbserial.driver.UsbSerialPort.SET_LINE_CODING;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

@Implements(UsbDeviceConnection.class)
public class LoopbackPlug extends ShadowUsbDeviceConnection {
    public static final int VENDOR_ID = 0x1234;
    public static final int PRODUCT_ID = 0x5678;
    private static final byte[] HANG_UP = new byte[0];

    /** The adapter's state, as last set by the host. */
    public static byte[] lineCoding;
    public static boolean dtr;
    public static boolean rts;
    public static boolean breakOn;
    /** Every connection that claimed the interface since reset(). */
    public static final List<LoopbackPlug> connections = new ArrayList<>();

    private static UsbDevice device;

    private final LinkedBlockingDeque<byte[]> wire = new LinkedBlockingDeque<>();
    public boolean claimed;
    public boolean closed;

    public static void reset() {
        lineCoding = null;
        dtr = rts = breakOn = false;
        connections.clear();
        device = null;
    }

    public static UsbDevice device() {
        if (device == null) {
            UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
            UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
            UsbInterface data = new UsbInterface(0, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
            data.setEndpoints(new UsbEndpoint[]{in, out});
            UsbConfiguration configuration = new UsbConfiguration(1, "Serial", 0x80, 50);
            configuration.setInterfaces(new UsbInterface[]{data});
            device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0, "Loopback",
                    "USB Serial", "1.0", new UsbConfiguration[]{configuration}, null, false, false, false, false,
                    false).build(new IUsbSerialReader.Default());
        }
        return device;
    }

    /** Plugs the adapter in, with the app's permission to use it or without. */
    public static void plugIn(boolean permitted) {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device(), permitted);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    /** Pulls the adapter out: transfers on its open connections fail. */
    public static void unplug() {
        shadowOf(usbManager()).removeUsbDevice(device());
        for (LoopbackPlug connection : connections) {
            connection.wire.add(HANG_UP);
        }
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device()));
    }

    /**
     * Claims always succeed here, whatever the interface or force flag, whereas Android's call
     * returns false when the claim fails; each claim also records this connection so that unplug()
     * can hang it up.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        claimed = true;
        connections.add(this);
        return true;
    }

    /** The stock release closes pipes that only the stock claim makes. */
    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected void close() {
        closed = true;
        wire.add(HANG_UP);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /**
     * The timeout is ignored: an IN transfer waits on the queue until bytes or a hang-up arrive,
     * while Android gives up after timeout milliseconds and returns -1.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (closed) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            wire.add(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        byte[] chunk;
        try {
            chunk = wire.take();
        } catch (InterruptedException e) {
            return -1;
        }
        if (chunk == HANG_UP) {
            wire.addFirst(HANG_UP);
            return -1;
        }
        int count = Math.min(length, chunk.length);
        System.arraycopy(chunk, 0, buffer, offset, count);
        if (count < chunk.length) {
            wire.addFirst(Arrays.copyOfRange(chunk, count, chunk.length));
        }
        return count;
    }

    /**
     * Replies come from the static fields, not from a device; index and timeout are ignored, and
     * on an open connection every request but the modem-status read reports length bytes
     * transferred.
     */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (closed) {
            return -1;
        }
        if ((requestType & UsbConstants.USB_DIR_IN) != 0 && request == GET_MODEM_STATUS) {
            buffer[0] = (byte) ((rts ? MODEM_STATUS_CTS : 0) | (dtr ? MODEM_STATUS_DSR : 0));
            return 1;
        }
        if (request == SET_LINE_CODING) {
            lineCoding = Arrays.copyOf(buffer, length);
        } else if (request == SET_CONTROL_LINE_STATE) {
            dtr = (value & 1) != 0;
            rts = (value & 2) != 0;
        } else if (request == SEND_BREAK) {
            breakOn = value != 0;
        }
        return length;
    }
}
