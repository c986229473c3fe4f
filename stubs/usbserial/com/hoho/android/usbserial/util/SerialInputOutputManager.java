/*
 * Replacement for usb-serial-for-android (not served by any registry reached here): reads a port on
 * a thread of its own and hands what comes in to a listener.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * Only reads; the library's manager also queues writes through writeAsync and sends them from the
 * same thread.
 */
public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void start() {
        running = true;
        new Thread(this, "SerialInputOutputManager").start();
    }

    /**
     * Ends the reader; a read that is waiting returns once the port is closed.
     */
    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int length = port.read(buffer, 0);
                if (length > 0 && running) {
                    listener.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (IOException e) {
            if (running) {
                running = false;
                listener.onRunError(e);
            }
        }
    }
}
