/*
 * Replacement for usb-serial-for-android (not served by any registry reached here): one serial
 * port of a CDC adapter, driven through UsbDeviceConnection's bulk and control transfers.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * A concrete class here; in usb-serial-for-android UsbSerialPort is an interface implemented once
 * per chip family.
 */
public class UsbSerialPort {
    /** CDC class requests, sent to the interface. */
    public static final int SET_LINE_CODING = 0x20;
    public static final int SET_CONTROL_LINE_STATE = 0x22;
    public static final int SEND_BREAK = 0x23;
    /** Vendor IN request answered with one byte of modem status bits. */
    public static final int GET_MODEM_STATUS = 0x01;
    public static final int MODEM_STATUS_CTS = 0x01;
    public static final int MODEM_STATUS_DSR = 0x02;

    private static final int CLASS_OUT = 0x21;
    private static final int VENDOR_IN = 0xC1;
    private static final int CONTROL_TIMEOUT = 5000;

    private final UsbInterface dataInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private final int portNumber;
    private UsbDeviceConnection connection;
    private boolean dtr;
    private boolean rts;

    UsbSerialPort(UsbInterface dataInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint, int portNumber) {
        this.dataInterface = dataInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
        this.portNumber = portNumber;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) {
            throw new IOException("Port " + portNumber + " is already open");
        }
        if (!connection.claimInterface(dataInterface, true)) {
            throw new IOException("Could not claim interface " + dataInterface.getId());
        }
        this.connection = connection;
    }

    public void close() throws IOException {
        UsbDeviceConnection open = connection();
        connection = null;
        open.releaseInterface(dataInterface);
        open.close();
    }

    /**
     * Waits up to timeout ms (0: until data comes) and returns the number of bytes read.
     */
    public int read(byte[] dest, int timeout) throws IOException {
        int length = connection().bulkTransfer(readEndpoint, dest, dest.length, timeout);
        if (length < 0) {
            throw new IOException("Read failed");
        }
        return length;
    }

    public void write(byte[] src, int timeout) throws IOException {
        int length = connection().bulkTransfer(writeEndpoint, src, src.length, timeout);
        if (length < src.length) {
            throw new IOException("Wrote " + length + " of " + src.length + " bytes");
        }
    }

    /**
     * stopBits: 1, 2, or 3 for 1.5; parity: 0 none, 1 odd, 2 even, 3 mark, 4 space.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte charFormat = (byte) (stopBits == 1 ? 0 : stopBits == 2 ? 2 : 1);
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                charFormat, (byte) parity, (byte) dataBits};
        control(CLASS_OUT, SET_LINE_CODING, 0, lineCoding);
    }

    public void setDTR(boolean value) throws IOException {
        dtr = value;
        setControlLines();
    }

    public boolean getDTR() throws IOException {
        return dtr;
    }

    public void setRTS(boolean value) throws IOException {
        rts = value;
        setControlLines();
    }

    public boolean getRTS() throws IOException {
        return rts;
    }

    public boolean getCTS() throws IOException {
        return (getModemStatus() & MODEM_STATUS_CTS) != 0;
    }

    public boolean getDSR() throws IOException {
        return (getModemStatus() & MODEM_STATUS_DSR) != 0;
    }

    public void setBreak(boolean value) throws IOException {
        control(CLASS_OUT, SEND_BREAK, value ? 0xFFFF : 0, null);
    }

    private void setControlLines() throws IOException {
        control(CLASS_OUT, SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    private int getModemStatus() throws IOException {
        byte[] status = new byte[1];
        control(VENDOR_IN, GET_MODEM_STATUS, 0, status);
        return status[0];
    }

    /**
     * Addresses every request to the data interface's number, while the library's CDC driver sends
     * its class requests to the communication interface and also claims that interface in open.
     */
    private void control(int requestType, int request, int value, byte[] data) throws IOException {
        int length = data == null ? 0 : data.length;
        if (connection().controlTransfer(requestType, request, value, dataInterface.getId(), data, length, CONTROL_TIMEOUT) < length) {
            throw new IOException("Control request 0x" + Integer.toHexString(request) + " failed");
        }
    }

    private UsbDeviceConnection connection() throws IOException {
        if (connection == null) {
            throw new IOException("Port " + portNumber + " is not open");
        }
        return connection;
    }
}
