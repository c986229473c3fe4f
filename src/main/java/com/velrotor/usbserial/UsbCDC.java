/*
 * Opens the first serial port of a USB device on a connection the caller already holds. When built
 * with a handler, it also starts a SerialInputOutputManager whose thread calls onNewData for each
 * chunk, which becomes a Message handled on the handler's looper. close stops the reader, then
 * closes the port, and clears both fields so it can run more than once.
 */
package com.velrotor.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Message;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.velrotor.usbserial.util.MyHandler;

import java.io.IOException;
import java.util.List;

/**
 * CDC串口: claims a device's CDC data interface and, when given a handler, sends it each chunk
 * read as a Message.
 */
public class UsbCDC implements SerialInputOutputManager.Listener {
    private final MyHandler handler;

    private UsbSerialPort port;

    private SerialInputOutputManager reader;

    public UsbCDC(MyHandler handler) {
        this.handler = handler;
    }

    public void openCDC(UsbDevice device, UsbDeviceConnection connection) {
        List<UsbSerialPort> ports = new UsbSerialDriver(device).getPorts();
        // With no connection or no ports nothing is opened, and the fields keep whatever they
        // held.
        if (connection == null || ports.isEmpty()) {
            return;
        }
        try {
            ports.get(0).open(connection);
        } catch (IOException e) {
            e.printStackTrace();
            // The port did not open, so the connection is released here and port is not recorded.
            connection.close();
            return;
        }
        port = ports.get(0);
        if (handler != null) {
            reader = new SerialInputOutputManager(port, this);
            reader.start();
        }
    }

    public void close() {
        if (reader != null) {
            reader.stop();
            reader = null;
        }
        if (port != null) {
            try {
                port.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            port = null;
        }
    }

    @Override
    public void onNewData(byte[] data) {
        Message msg = Message.obtain();
        msg.obj = data;
        handler.sendMessage(msg);
    }

    @Override
    public void onRunError(Exception e) {
        e.printStackTrace();
    }
}
