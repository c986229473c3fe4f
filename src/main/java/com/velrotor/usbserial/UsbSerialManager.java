/*
 * A singleton that connects Android's USB host APIs and a usb-serial driver library to a JS
 * callback layer. init registers receivers for attach/detach and permission broadcasts and creates
 * the monitor. getDevices lists and caches devices, grantUsbPermission asks for access, and open
 * chooses a driver by vendor ID and a port by number, then starts a SerialInputOutputManager that
 * calls back into onNewData. Incoming chunks are either sent at once or batched by a Timer,
 * depending on mType and outTime. Most events pass through onKeepAliveCallback to a main-looper
 * Handler, which hands them to mDataCallback as a type/data pair.
 */
package com.velrotor.usbserial;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.InputDevice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.velrotor.usbserial.util.ByteUtil;
import com.velrotor.usbserial.util.MyHandler;
import com.velrotor.usbserial.util.UsbController;
import com.velrotor.usbserial.util.UsbMonitor;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * UsbSerialManager USB串口服务
 *
 */

public class UsbSerialManager implements UsbController, SerialInputOutputManager.Listener {
    /**
     * Assigned only in getInstance; the private constructor means no other code creates a second
     * instance.
     */
    private static UsbSerialManager instance;

    private UsbSerialManager() {
    }

    /**
     * The outer null check skips the lock once the instance exists. The inner check stops two
     * threads that both saw null from each creating an instance.
     */
    public static UsbSerialManager getInstance() {
        if (instance == null) {
            synchronized (UsbSerialManager.class) {
                if (instance == null) {
                    instance = new UsbSerialManager();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the attach/detach receiver and the permission-result receiver with the given
     * context, then creates the monitor. Call it before grantUsbPermission, because grant results
     * reach mGrantCallback only through mUsbPermissionActionReceiver. Only the monitor is guarded
     * against a repeated call; both receivers are registered again on each call.
     */
    public void init(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);    //  连接
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);    // 断开
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("android.hardware.usb.action.USB_STATE");// 查询USB连接状态信息
        // For ordered broadcasts, the highest priority places this receiver ahead of others with
        // the same filter.
        filter.setPriority(Integer.MAX_VALUE);
        context.registerReceiver(mUsbBroadcastReceiver, filter);
        // 注册USB设备临时授权广播
        IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
        // This receiver turns each permission result into a call on mGrantCallback.
        context.registerReceiver(mUsbPermissionActionReceiver, intentFilter);
        if (usbMonitor == null) {
            usbMonitor = new UsbMonitor(context, this);
        }
    }

    /**
     * Non-null only between a successful open and the next close. Every port method below checks
     * it first.
     */
    private UsbSerialPort mUsbSerialPort = null;

    /**
     * Reads the port on its own thread and reports to onNewData and onRunError with this manager
     * as listener.
     */
    private SerialInputOutputManager mUsbIoManager = null;

    /**
     * Read at delivery time by mHandler and by the input-device callbacks, so replacing it also
     * redirects events already queued.
     */
    private UniJSCallback mDataCallback = null;

    /**
     * Holds the callback of a pending permission request until the result broadcast arrives. A
     * second grant request made before that result overwrites it, so only the newer caller is
     * answered.
     */
    private UniJSCallback mGrantCallback = null;


    // 串口类型
    private int mType;

    // 超时时间
    private int outTime = 0;

    /**
     * Used in type 2 batching. It counts 1 ms timer ticks since a new chunk was last seen.
     */
    private int idleTicks = 0;

    /**
     * True while a batch is open. onNewData checks it so that a batch gets exactly one timer and
     * one startUpdateValue event.
     */
    private boolean timerIsStart;

    /**
     * Decoded text of all chunks received since the last flush.
     */
    private String intervalString = "";

    /**
     * Hex form of the same chunks, appended in step with intervalString.
     */
    private String intervalHex = "";

    /**
     * The latest chunk not yet seen by a timer tick. Ticks clear it to detect whether data arrived
     * in between. It starts as null, but onNewData assigns it before any timer is scheduled, so
     * the tasks never read null.
     */
    private String currentString;


    /**
     * 设置数据回调<br>
     * set callback for received NewData
     *
     * @param jsCallback
     */
    public void setDataCallback(UniJSCallback jsCallback) {
        // Events already queued on mHandler go to whichever callback is set when they are
        // delivered.
        mDataCallback = jsCallback;
    }

    /**
     * 获取连接设备列表<br>
     * fetch usb device list
     *
     * @param context
     * @param jsCallback
     */
    public void getDevices(Context context, final UniJSCallback jsCallback) {

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Each driver the prober recognises becomes a {device, ports} entry, where ports holds the
        // driver's port numbers.
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        JSONArray deviceArray = new JSONArray();
        if (availableDrivers != null && availableDrivers.size() > 0) {
            for (int i = 0; i < availableDrivers.size(); i++) {
                UsbSerialDriver usbSerialDriver = availableDrivers.get(i);
                JSONObject item = new JSONObject();
                item.put("device", convertUsbDevice(usbSerialDriver.getDevice()));
                item.put("ports", convertUsbSerialPorts(usbSerialDriver.getPorts()));
                deviceArray.add(item);
            }
        }

        if (jsCallback != null) {
            // The callback runs here, before the loop below appends raw devices to the same array.
            // Its contents at this point are the serial drivers only.
            jsCallback.invokeAndKeepAlive(deviceArray);
        }

        // Covers every attached USB device, including ones no serial driver matched.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        Iterator<UsbDevice> iterator = deviceList.values().iterator();


        // The cache is rebuilt on every call and is what getListUsbDevice searches.
        if (!usbDevices.isEmpty()) {
            usbDevices.clear();
        }

        while (iterator.hasNext()) {
            // After the loop, mUsbDevice holds the last device iterated. With no devices attached,
            // it keeps the value from an earlier call.
            mUsbDevice = iterator.next();
            usbDevices.add(mUsbDevice);
            JSONObject item = new JSONObject();
            item.put("device", convertUsbDevice(mUsbDevice));
            deviceArray.add(item);
            Log.e("getDeviceList", "getDeviceList: " + mUsbDevice.getProductName());
        }

        // 查找设备接口
        if (mUsbDevice != null && mUsbDevice.getInterfaceCount() > 0) {
            // The interface chosen here is reused by grantUsbPermission when it opens and claims
            // the device.
            mInterface = mUsbDevice.getInterface(0);// 视项目而定选择哪个接口
        }

        // The broadcast carries ACTION_USB_PERMISSION, so the result reaches usbReceiver and,
        // after init, mUsbPermissionActionReceiver as well.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        // 注册USB设备临时授权广播
        IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);

        // 注册广播接收器; the registration of an earlier call is dropped first
        try {
            context.unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException e) {
            // not registered yet
        }
        context.registerReceiver(usbReceiver, intentFilter);
        // 判断有没有对设备的访问权限
        if (mUsbDevice != null && !usbManager.hasPermission(mUsbDevice)) {
            // 临时授权
            usbManager.requestPermission(mUsbDevice, mPermissionIntent);
        }
    }

    /**
     * 是否已获得设备访问权限<br>
     * whether has usb access
     *
     * @param context
     * @param vendorId
     * @return
     */
    public boolean hasUsbPermission(Context context, int vendorId) {
        // Returns false when no probed driver matches the vendor ID. Otherwise it checks the
        // device of the first matching driver.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbSerialDriver driver = getUsbSerialDriver(usbManager, vendorId);
        if (driver == null || driver.getDevice() == null) {
            return false;
        }

        return usbManager.hasPermission(driver.getDevice());
    }

    /**
     * 申请读取设备的权限<br>
     * grant usb access
     *
     * @param context
     * @param vendorId
     */
    public void grantUsbPermission(Context context, int vendorId, UniJSCallback jsCallback) {
        // Works in three steps: claim interface 0 of the device cached by getDevices, then find
        // the device for vendorId, then answer jsCallback at once or after the permission dialog.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);


        // Without an earlier getDevices call, mUsbDevice and mInterface stay null, and the claim
        // block below only logs.
        if (mUsbDevice != null && mUsbDevice.getInterfaceCount() > 0) {
            mInterface = mUsbDevice.getInterface(0);// 视项目而定选择哪个接口
        }


        // 临时授权接受广播
        if (accessory != null) {
            // 创建Intent对象
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            // accessory is whatever EXTRA_ACCESSORY the receivers saw last. When it is non-null,
            // permission is requested for it as well.
            usbManager.requestPermission(accessory, mPermissionIntent);
        }

        if (mInterface != null && mInterface.getEndpoint(0) != null) {
            // Endpoint 0 of the chosen interface is stored as the receive endpoint.
            usbEpIn = mInterface.getEndpoint(0);// 获取设备接收端点

        }

        if (mInterface != null) {
            // openDevice needs permission, so the claim is attempted only when mUsbDevice is
            // already granted. Otherwise a later call after the grant does the work.
            if (usbManager.hasPermission(mUsbDevice)) {
                // Opening needs prior permission for mUsbDevice, so this branch only runs after a
                // grant. The connection of an earlier call is closed first.
                if (mDeviceConnection != null) {
                    mDeviceConnection.close();
                }
                // openDevice returns null when the device cannot be opened. That case is only
                // logged.
                mDeviceConnection = usbManager.openDevice(mUsbDevice);// 打开设备，获取UsbDeviceConnection对象，连接设备，用于后面通讯
                if (mDeviceConnection == null) {
                    Log.d("ContentValues", "为空");
                } else if (mDeviceConnection.claimInterface(mInterface, true)) {//true会断开内核占用，后面才能对设备进行操作
                    Log.d("ContentValues", "找到设备接口");
                } else {
                    // A claim that fails closes the connection just opened.
                    mDeviceConnection.close();
                }
            } else {
                Log.d("ContentValues", "没有权限");
            }
        } else {
            Log.d("ContentValues", "没有找到设备接口！ ");
        }

        // 获取对应的设备
        UsbDevice device = getListUsbDevice(vendorId);
        // 获取对应的串口
        UsbSerialDriver serialDriver = getUsbSerialDriver(usbManager, vendorId);

        // 创建Intent对象
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

        // The device is looked up in two ways, the cached list and the prober; the prober is used
        // only when the cached list has no match, so jsCallback is invoked once.
        if (device != null) {
            if (!usbManager.hasPermission(device)) {
                // The callback waits in mGrantCallback; mUsbPermissionActionReceiver invokes it
                // with the granted flag and then clears it.
                mGrantCallback = jsCallback;
                usbManager.requestPermission(device, mPermissionIntent);
            } else {
                if (jsCallback != null) {
                    // An existing permission answers true at once, with no broadcast.
                    jsCallback.invoke(true);
                }
            }
        } else if (serialDriver != null && serialDriver.getDevice() != null) {
            // When neither lookup finds the vendor, jsCallback is never invoked.
            if (!usbManager.hasPermission(serialDriver.getDevice())) {
                mGrantCallback = jsCallback;
                usbManager.requestPermission(serialDriver.getDevice(), mPermissionIntent);
            } else {
                if (jsCallback != null) {
                    jsCallback.invoke(true);
                }
            }
        }
    }

    /**
     * 打开&查询串口<br>
     * open& find usb serial
     *
     * @param context
     * @param vendorId
     * @param portNumber
     * @return
     */
    public boolean open(Context context, int vendorId, int portNumber) {
        // Three preconditions must hold, in order: a probed driver with this vendor ID, permission
        // to open its device, and a port with this number. If any one fails, the method returns
        // false before the current port is touched.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbSerialDriver driver = getUsbSerialDriver(usbManager, vendorId);
        if (driver == null) {
            return false;
        }

        // Returns null without permission, so grantUsbPermission must have succeeded first.
        UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
        if (connection == null) {
            return false;
        }

        // Matches on the port number reported by the driver. For example, 1 selects the second
        // port of a driver whose ports are 0 and 1.
        UsbSerialPort port = getUsbSerialPort(driver.getPorts(), portNumber);

        // The connection opened above is released, since no port will own it.
        if (port == null) {
            connection.close();
            return false;
        }

        // A port opened earlier is closed first. The port is opened before the I/O manager starts
        // reading from it. mUsbSerialPort is set only after both succeed, so the other methods
        // see null after any failure.
        close();
        try {
            port.open(connection);
            mUsbIoManager = new SerialInputOutputManager(port, this);
            mUsbIoManager.start();
            mUsbSerialPort = port;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // The connection is closed here because the failed port did not take ownership of it.
            connection.close();
        }

        return false;
    }

    /**
     * The I/O manager is stopped before the port is closed, so its reader thread is no longer
     * using the port. With nothing open, only the batching fields are reset.
     */
    public void close() {
        if (mUsbIoManager != null) {
            mUsbIoManager.stop();
            mUsbIoManager = null;
        }

        if (mUsbSerialPort != null) {
            try {
                mUsbSerialPort.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            mUsbSerialPort = null;
        }
        // The batching timer is stopped and its unsent data dropped, so the next data after a
        // reopen starts a new batch with a new timer.
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
            }
            timerIsStart = false;
            idleTicks = 0;
            intervalHex = "";
            intervalString = "";
            currentString = "";
        }
    }

    /**
     * 设置串口参数<br>
     * set usb serial attributes
     * baudRate: 波特率
     * dataBits: 数据位
     * stopBits: 停止位
     * parity: 校验位
     *
     * @param baudRate
     * @param dataBits
     * @param stopBits
     * @param parity
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        // Every port-control method below follows one pattern: it does nothing, or returns false,
        // when no port is open. An IOException is printed and swallowed, so the caller cannot tell
        // a failure from success.
        if (mUsbSerialPort == null) {
            return;
        }

        try {
            mUsbSerialPort.setParameters(baudRate, dataBits, stopBits, parity);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置线路断裂状态（RS-232属性）<br>
     * set serial line breaks (used for RS-232)<br>
     * 调用此函数前可能需要设置参数<br>
     * parameters are not required for this function
     *
     * @param breakState
     */
    public void setBreak(boolean breakState) {
        if (mUsbSerialPort == null) {
            return;
        }

        try {
            mUsbSerialPort.setBreak(breakState);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置设备准备状态<br>
     * Sets the state of DTR (Data Terminal Ready)<br>
     * 调用此函数前可能需要设置参数
     * parameters are not required for this function
     *
     * @param value
     */
    public void setDTR(boolean value) {
        if (mUsbSerialPort == null) {
            return;
        }

        try {
            mUsbSerialPort.setDTR(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取设备准备状态<br>
     * Gets the state of DTR (Data Terminal Ready)<br>
     * 调用此函数前可能需要设置参数
     * parameters are not required for this function
     *
     * @return
     */
    public boolean getDTR() {
        if (mUsbSerialPort == null) {
            return false;
        }

        // Stays false when the read throws, so false means either DTR is off or the query failed.
        // getRTS, getCTS and getDSR behave the same way.
        boolean result = false;

        try {
            result = mUsbSerialPort.getDTR();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 设置请求发送状态<br>
     * Sets the state of RTS (Request To Send)<br>
     * 调用此函数前可能需要设置参数
     * parameters are not required for this function
     *
     * @param value
     */
    public void setRTS(boolean value) {
        if (mUsbSerialPort == null) {
            return;
        }

        try {
            mUsbSerialPort.setRTS(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询请求发送状态<br>
     * Gets the state of RTS (Request To Send)<br>
     * 调用此函数前可能需要设置参数
     * parameters are not required for this function
     *
     * @return
     */
    public boolean getRTS() {
        if (mUsbSerialPort == null) {
            return false;
        }

        boolean result = false;
        try {
            result = mUsbSerialPort.getRTS();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 查询清除发送状态<br>
     * Gets the state of CTS (Clear To Send)<br>
     * 调用此函数前可能需要设置参数
     * parameters are not required for this function
     *
     * @return
     */
    public boolean getCTS() {
        if (mUsbSerialPort == null) {
            return false;
        }

        boolean result = false;
        try {
            result = mUsbSerialPort.getCTS();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 查询数据设备准备状态<br>
     * Gets the state of DSR (Data Set Ready)<br>
     * 调用此函数前可能需要设置参数
     * parameters are not required for this function
     *
     * @return
     */
    public boolean getDSR() {
        if (mUsbSerialPort == null) {
            return false;
        }

        boolean result = false;
        try {
            result = mUsbSerialPort.getDSR();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 写入数据<br>
     * write payload data
     *
     * @param data
     * @param timeoutMillis
     */
    public void writeData(byte[] data, int timeoutMillis) {
        if (mUsbSerialPort == null) {
            return;
        }

        try {
            // timeoutMillis is passed straight to the library write; how a timeout is handled is
            // left to the library.
            mUsbSerialPort.write(data, timeoutMillis);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null device gives an empty object, for example when an attach broadcast carries no
     * EXTRA_DEVICE.
     */
    private JSONObject convertUsbDevice(UsbDevice usbDevice) {
        JSONObject device = new JSONObject();
        if (usbDevice != null) {
            device.put("deviceId", usbDevice.getDeviceId());
            device.put("deviceName", usbDevice.getDeviceName());
            device.put("vendorId", usbDevice.getVendorId());
            device.put("deviceClass", usbDevice.getDeviceClass());
            device.put("deviceProtocol", usbDevice.getDeviceProtocol());
            device.put("deviceSubclass", usbDevice.getDeviceSubclass());
            device.put("productId", usbDevice.getProductId());
            device.put("productName", usbDevice.getProductName());
            device.put("manufacturerName", usbDevice.getManufacturerName());
            device.put("interfaceCount", usbDevice.getInterfaceCount());
            device.put("configurationCount", usbDevice.getConfigurationCount());

        }
        return device;
    }

    /**
     * Converts only the id, name, vendor and product of an input device. A null device gives an
     * empty object.
     */
    private JSONObject convertInputDevice(InputDevice inputDevice) {
        JSONObject device = new JSONObject();
        if (inputDevice != null) {
            device.put("deviceId", inputDevice.getId());
            device.put("deviceName", inputDevice.getName());
            device.put("vendorId", inputDevice.getVendorId());
            device.put("productId", inputDevice.getProductId());
        }

        return device;
    }

    /**
     * Keeps the drivers' own port order. A null or empty list gives an empty list.
     */
    private List<Integer> convertUsbSerialPorts(List<UsbSerialPort> usbSerialPorts) {
        List<Integer> list = new ArrayList<>();
        if (usbSerialPorts != null && usbSerialPorts.size() > 0) {
            for (UsbSerialPort usbSerialPort : usbSerialPorts) {
                list.add(usbSerialPort.getPortNumber());
            }
        }
        return list;
    }

    private UsbSerialDriver getUsbSerialDriver(UsbManager usbManager, int vendorId) {
        // Probes again on each call instead of using the cache, so a device attached after
        // getDevices is still found.
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        if (availableDrivers.isEmpty()) {
            return null;
        }

        for (int i = 0; i < availableDrivers.size(); i++) {
            UsbSerialDriver usbSerialDriver = availableDrivers.get(i);
            UsbDevice usbDevice = usbSerialDriver.getDevice();
            // The first driver whose device has that vendor ID is returned.
            if (usbDevice != null && vendorId == usbDevice.getVendorId()) {
                return usbSerialDriver;
            }
        }

        return null;
    }


    /**
     * Returns the first cached device with this vendor ID, or null.
     */
    private UsbDevice getListUsbDevice(int vendorId) {

        if (!usbDevices.isEmpty()) {

            for (UsbDevice usb : usbDevices) {
                if (usb.getVendorId() == vendorId) return usb;
            }

        }

        return null;
    }

    /**
     * Returns the first port whose number matches, or null when the list is null, empty or has no
     * match.
     */
    private UsbSerialPort getUsbSerialPort(List<UsbSerialPort> usbSerialPorts, int portNumber) {
        if (usbSerialPorts != null && usbSerialPorts.size() > 0) {
            for (UsbSerialPort usbSerialPort : usbSerialPorts) {
                if (usbSerialPort.getPortNumber() == portNumber) {
                    return usbSerialPort;
                }
            }
        }
        return null;
    }

    /**
     * Callers run on the I/O thread, timer threads or receivers. Posting to the main-looper
     * Handler moves every delivery to the main thread, in posting order.
     */
    private void onKeepAliveCallback(String type, Object data) {
        JSONObject response = new JSONObject();
        response.put("type", type);
        response.put("data", data);
        Message msg = Message.obtain();
        msg.obj = response;
        mHandler.sendMessage(msg);
    }

    /**
     * The timer of the current batch. A new one is created whenever a batch starts, and it is
     * cancelled by its own task, close or closeAll.
     */
    Timer timer;

    /**
     * Synchronized on the manager, the same lock the timer tasks and close take, so the buffers
     * and flags change under one lock. new String uses the platform default charset.
     */
    @Override
    public synchronized void onNewData(byte[] data) {

        String chunkString = new String(data);
        String chunkHex = ByteUtil.byteArrayToString(data);

        // A non-positive outTime or mType sends each chunk immediately with its bytes, text and
        // hex, bypassing the buffers.
        if (outTime <= 0 || mType <= 0) {
            JSONObject response = new JSONObject();
            response.put("data", data);
            response.put("string", new String(data));
            response.put("hex", ByteUtil.byteArrayToString(data));
            onKeepAliveCallback("onNewData", response);
        } else {
            intervalHex += chunkHex;
            intervalString += chunkString;
            // Marks that data arrived since the last tick; the tasks below read and clear this
            // mark.
            currentString = chunkString;

            if (!timerIsStart) {
                // Sent once per batch, at its first chunk, before any flush of that batch.
                onKeepAliveCallback("startUpdateValue", null);
                timerIsStart = true;
                // 按块读取
                if (mType == 1) {
                    // Type 1 flushes at a fixed period of outTime ms and stops after a period
                    // with no new data. With outTime = 100 and chunks at 0, 30 and 150 ms, the
                    // tick at 100 sends the first two, the tick at 200 sends the third, and the
                    // tick at 300 finds currentString empty and cancels.
                    timer = new Timer();

                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (UsbSerialManager.this) {
                                if (currentString.length() == 0) {
                                    // Cancelling from inside its own task stops later runs.
                                    // Resetting timerIsStart lets the next chunk open a new batch
                                    // with a new timer.
                                    timer.cancel();
                                    timerIsStart = false;
                                    intervalHex = "";
                                    intervalString = "";
                                    currentString = "";
                                } else {
                                    JSONObject hexResponse = new JSONObject();
                                    hexResponse.put("hex", intervalHex);
                                    hexResponse.put("string", intervalString);
                                    onKeepAliveCallback("onNewData", hexResponse);
                                    intervalHex = "";
                                    intervalString = "";
                                    currentString = "";
                                }
                            }
                        }
                    };

                    // The first run comes outTime ms after the batch starts, then runs repeat
                    // every outTime ms. The period is fixed when the timer is scheduled, so
                    // setOutTime affects only later batches.
                    timer.schedule(timerTask, outTime, outTime);
                } else if (mType == 2) {
                    // Type 2 flushes once the line has been quiet for outTime ticks of 1 ms. With
                    // outTime = 50, a chunk every 10 ms keeps resetting idleTicks, and the
                    // buffers go out 50 ticks after the last chunk.
                    timer = new Timer();

                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (UsbSerialManager.this) {
                                // With outTime = 3, the immediate first tick sees the opening
                                // chunk and resets idleTicks to 0. Silent ticks at 1, 2 and 3 ms
                                // then count 1, 2 and 3, and the flush happens at 3 ms.
                                idleTicks += 1;
                                // idleTicks counts ticks since the last chunk and is reset to 0 here,
                                // on a flush, or when a new chunk is seen.
                                if (outTime == idleTicks) {
                                    // A batch made only of zero-length chunks leaves
                                    // intervalString empty, so no event is sent for it.
                                    if (intervalString.length() > 0) {
                                        JSONObject hexResponse = new JSONObject();
                                        hexResponse.put("hex", intervalHex);
                                        hexResponse.put("string", intervalString);
                                        onKeepAliveCallback("onNewData", hexResponse);
                                    }

                                    timer.cancel();
                                    idleTicks = 0;
                                    timerIsStart = false;
                                    intervalHex = "";
                                    intervalString = "";

                                } else {
                                    // A non-empty currentString means a chunk arrived since the
                                    // previous tick, so the silence count starts over.
                                    if (currentString.length() > 0) {
                                        idleTicks = 0;
                                        currentString = "";
                                    }
                                }
                            }
                        }
                    };
                    // Runs every 1 ms with no initial delay, which makes outTime a count of
                    // milliseconds of silence.
                    timer.schedule(timerTask, 0, 1);
                }
            }


        }


    }


    @Override
    public void onRunError(Exception e) {
        // The I/O manager reports a failure of its reader thread. Only the exception message,
        // possibly null, is forwarded as the event data.
        onKeepAliveCallback("onRunError", e.getMessage());
    }


    /**
     * Bound to the main looper. Each message is dropped when mDataCallback is null at delivery
     * time.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (mDataCallback != null) {
                mDataCallback.invokeAndKeepAlive(msg.obj);
            }
            return false;
        }
    });

    /**
     * In type 1 this is the flush period in ms. In type 2 it is the number of 1 ms silent ticks,
     * read live on every tick.
     */
    public void setOutTime(int outTime) {
        this.outTime = outTime;
    }

    /**
     * 1 selects fixed-period batching, 2 selects silence-based batching, and 0 or a negative value
     * sends each chunk as it arrives.
     */
    public void setType(int type) {
        this.mType = type;
    }

    // 判断是否有USB设备被点击授权

    private UsbAccessory accessory;

    /**
     * The same action string is used by the PendingIntents and by both permission receivers, which
     * is how the results find their way back here.
     */
    private static final String ACTION_USB_PERMISSION = "com.velrotor.usbserial.USB_PERMISSION";

    /**
     * Registered by getDevices. It stores the accessory from the permission result and logs a
     * denial.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // This lock is the receiver object, not the manager, so it does not exclude
                // onNewData or the timer tasks.
                synchronized (this) {
                    accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (accessory != null) {
                            // 确定授权

                        }
                    } else {
                        Log.d("ContentValues", "permission denied for accessory " + accessory);
                    }
                }
            }
        }
    };

    // usb设备的连接和拔出


    private BroadcastReceiver mUsbBroadcastReceiver = new BroadcastReceiver() {
        // Only attach and detach are forwarded, each with the device converted to JSON. The
        // USB_STATE action registered in init matches neither branch and is only logged.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("ContentValues", "onReceive: " + action);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {//插入设备
                // accessory is overwritten from EXTRA_ACCESSORY on each attach and detach, and
                // grantUsbPermission reads that value.
                accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                onKeepAliveCallback("onUsbDeviceAttached", convertUsbDevice(usbDevice));
            }

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {//拔掉设备
                accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                onKeepAliveCallback("onUsbDeviceDetached", convertUsbDevice(usbDevice));
            }
        }
    };

    // usb权限拦截

    private BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                //用户是否同意授予权限
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                // The callback is consumed once and then cleared, so a later result broadcast with
                // no pending request is ignored.
                if (mGrantCallback != null) {
                    mGrantCallback.invoke(granted);
                    mGrantCallback = null;
                }
            }
        }
    };


    /**
     * Closes the CDC connection opened through onDeviceOpen and cancels the batching timer. The
     * port and I/O manager opened by open are left for close.
     */
    public void closeAll() {
        if (usbCDC != null) {
            usbCDC.close();
            usbCDC = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    // monitor 插入设备
    @Override
    public void onDeviceInsert(UsbMonitor usbMonitor, final UsbManager usbManager, final UsbDevice device) {
        // Passes the inserted device back to the monitor's requestOpenDevice.
        usbMonitor.requestOpenDevice(device);
    }

    // monitor 拔掉设备
    @Override
    public void onDevicePullOut(UsbMonitor usbMonitor, final UsbManager usbManager, final UsbDevice device) {
        // Removal reported by the monitor is only logged. Detach events reach JS through
        // mUsbBroadcastReceiver instead.
        Log.d("ContentValues", "onDevicePullOut: 断开～～～～～～～～～～");

    }

    // monitor 打开设备

    private UsbCDC usbCDC;

    private MyHandler myHandler;

    private FileInputStream inputStream;

    private FileOutputStream outputStream;

    @Override
    public void onDeviceOpen(UsbMonitor usbMonitor, UsbManager usbManager, UsbDevice device) {
        // Each open replaces usbCDC, and closeAll closes whichever one is current at that time.
        usbCDC = new UsbCDC(myHandler);
        UsbDeviceConnection connection = usbManager.openDevice(device);
        usbCDC.openCDC(device, connection);
    }

    private UsbManager manager;

    private ParcelFileDescriptor fileDescriptor;

    private byte[] sendBytes;

    private byte[] receiveBytes;

    private byte[] bytes;

    private UsbEndpoint usbEpOut;

    /**
     * Endpoint 0 of mInterface, set by grantUsbPermission.
     */
    private UsbEndpoint usbEpIn;

    /**
     * The last device iterated by getDevices; grantUsbPermission claims its first interface.
     */
    private UsbDevice mUsbDevice;

    private UsbInterface mInterface;

    /**
     * Opened and claimed in grantUsbPermission, which closes the previous connection before
     * opening a new one.
     */
    private UsbDeviceConnection mDeviceConnection;

    /**
     * Created once, in the first init call.
     */
    private UsbMonitor usbMonitor;

    private TimerTask timerTask;

    @Override
    public void onInputDeviceAdded(int deviceId) {
        JSONObject response = new JSONObject();
        response.put("type", "onInputDeviceAdded");
        response.put("data", deviceId);
        // Unlike the events that go through mHandler, these input-device events call mDataCallback
        // directly on the calling thread. They require setDataCallback to have been called, or
        // this line throws a NullPointerException.
        mDataCallback.invokeAndKeepAlive(response);
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        JSONObject response = new JSONObject();
        response.put("type", "onInputDeviceRemoved");
        response.put("data", deviceId);
        mDataCallback.invokeAndKeepAlive(response);
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        JSONObject response = new JSONObject();
        response.put("type", "onInputDeviceChanged");
        response.put("data", deviceId);
        mDataCallback.invokeAndKeepAlive(response);
    }


    /**
     * Filled by getDevices and searched by getListUsbDevice.
     */
    private List<UsbDevice> usbDevices = new ArrayList<>();

    private Timer timerr;

}
