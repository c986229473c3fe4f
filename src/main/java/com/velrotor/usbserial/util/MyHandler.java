package com.velrotor.usbserial.util;

import android.os.Handler;

/**
 * Receives the chunks that UsbCDC reads, one Message each with the bytes in obj.
 */
public class MyHandler extends Handler {
}
