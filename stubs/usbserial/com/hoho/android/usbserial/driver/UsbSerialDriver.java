/*
 * Replacement for usb-serial-for-android (not served by any registry reached here): a USB device
 * and its serial ports, one for each CDC data interface with a bulk IN and a bulk OUT endpoint.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * A concrete class here, where usb-serial-for-android declares UsbSerialDriver as an interface
 * with one implementation per chip family; every port found here speaks CDC.
 */
public class UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    public UsbSerialDriver(UsbDevice device) {
        this.device = device;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface dataInterface = device.getInterface(i);
            if (dataInterface.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) {
                continue;
            }
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < dataInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in != null && out != null) {
                ports.add(new UsbSerialPort(dataInterface, in, out, ports.size()));
            }
        }
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
