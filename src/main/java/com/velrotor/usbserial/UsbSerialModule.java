/*
 * Exposes USB serial control to uni-app JavaScript by forwarding each call to the UsbSerialManager
 * singleton, using the host SDK instance's context. The intended order is: initAuth sets the
 * shared ZMUtil.enable flag, setDataCallback stores the JS data callback and initialises the
 * manager, getUsbDevices lists devices and hands that stored callback to the card reader, then
 * permission, open, configuration and write calls follow. Methods marked uiThread = false return
 * their value to JavaScript directly, while the rest report through callbacks or return nothing.
 */
package com.velrotor.usbserial;

import android.app.Activity;
import android.text.TextUtils;

import com.velrotor.usbserial.util.ByteUtil;
import com.velrotor.usbserial.util.ZMUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 串口模块
 */
public class UsbSerialModule extends UniModule {
    /**
     * Callback for incoming data, set only by setDataCallback; getUsbDevices passes it on to the
     * card reader, so it stays null there unless setDataCallback ran first.
     */
    private UniJSCallback mjsCallback;

    @UniJSMethod
    public void initAuth(String code, UniJSCallback callback) {
        // The result of checkAuth is kept in the static ZMUtil.enable, so it is shared with all
        // other users of ZMUtil and not only this module.
        ZMUtil.enable = ZMUtil.checkAuth(mUniSDKInstance.getContext(), code);
        if (callback != null) {
            callback.invoke(ZMUtil.enable);
        }
    }

    @UniJSMethod
    public void setDataCallback(UniJSCallback jsCallback) {
        mjsCallback = jsCallback;
        ZMUtil.showAuthState(mUniSDKInstance.getContext());
        // The manager is initialised here rather than in open, so this must run before any open or
        // write call.
        UsbSerialManager.getInstance().init(mUniSDKInstance.getContext());
        UsbSerialManager.getInstance().setDataCallback(jsCallback);
    }

    /**
     * 获取USB真实硬件设备列表
     */
    @UniJSMethod
    public void getUsbDevices(UniJSCallback callback) {
        UsbSerialManager.getInstance().getDevices(mUniSDKInstance.getContext(), callback);
        // The cast assumes the uni-app context is an Activity.
        Activity context = (Activity) mUniSDKInstance.getContext();
        EditTextCardReader.getInstance().setCardReadCallback(context, mjsCallback);
    }

    /**
     * 查询是否有USB设备权限
     */
    @UniJSMethod(uiThread = false)
    public boolean hasUsbPermission(int vendorId) {
        return UsbSerialManager.getInstance().hasUsbPermission(mUniSDKInstance.getContext(), vendorId);
    }

    /**
     * 申请USB设备权限
     */
    @UniJSMethod
    public void grantUsbPermission(int vendorId, UniJSCallback callback) {
        UsbSerialManager.getInstance().grantUsbPermission(mUniSDKInstance.getContext(), vendorId, callback);
    }

    /**
     * 打开串口
     */
    @UniJSMethod
    public void open(int vendorId, int portNumber, UniJSCallback jsCallback) {
        // 在调用open方法前必须先申请权限
        if (mUniSDKInstance.getContext() instanceof Activity) {

            Activity activity = (Activity) mUniSDKInstance.getContext();

            // Opening runs on a worker thread so the UI thread is not blocked, and the result is
            // posted back with runOnUiThread before the JS callback is invoked.
            new Thread(() -> {
                boolean ret = UsbSerialManager.getInstance().open(mUniSDKInstance.getContext(), vendorId, portNumber);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When the context is not an Activity, no thread starts and the callback
                        // is never invoked, so JavaScript gets no result at all.
                        if (jsCallback != null) {
                            jsCallback.invoke(ret);
                        }
                    }
                });
            }).start();
        }
    }

    /**
     * 关闭串口
     */
    @UniJSMethod
    public void close() {
        UsbSerialManager.getInstance().close();
    }

    /**
     * 设置串口参数
     *
     * @param baudRate 波特率
     * @param dataBits 数据位
     * @param stopBits 停止位
     * @param parity   校验位
     */
    @UniJSMethod
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        UsbSerialManager.getInstance().setParameters(baudRate, dataBits, stopBits, parity);
    }

    /**
     * 设置中断开关
     *
     * @param state 开关状态[true打开中断,false关闭中断]
     */
    @UniJSMethod
    public void setBreak(boolean state) {
        UsbSerialManager.getInstance().setBreak(state);
    }

    /**
     * 获取数据终端准备状态
     */
    @UniJSMethod(uiThread = false)
    public boolean getDTR() {
        return UsbSerialManager.getInstance().getDTR();
    }

    /**
     * 设置数据终端准备状态
     *
     * @param state state[true打开终端准备,false关闭终端准备]
     */
    @UniJSMethod
    public void setDTR(boolean state) {
        UsbSerialManager.getInstance().setDTR(state);
    }

    /**
     * 获取请求发送准备状态
     */
    @UniJSMethod(uiThread = false)
    public boolean getRTS() {
        return UsbSerialManager.getInstance().getRTS();

    }

    /**
     * 设置请求发送准备状态
     *
     * @param state state[true打开发送准备,false关闭发送准备]
     */
    @UniJSMethod
    public void setRTS(boolean state) {
        UsbSerialManager.getInstance().setRTS(state);

    }

    /**
     * 获取清除发送准备状态
     */
    @UniJSMethod(uiThread = false)
    public boolean getCTS() {
        return UsbSerialManager.getInstance().getCTS();
    }

    /**
     * 获取数据放置设备状态
     */
    @UniJSMethod(uiThread = false)
    public boolean getDSR() {
        return UsbSerialManager.getInstance().getDSR();
    }

    @UniJSMethod
    public void writeData(byte[] bytes) {
        UsbSerialManager.getInstance().writeData(bytes, 0);
    }

    @UniJSMethod
    public void writeString(String str) {
        if (!TextUtils.isEmpty(str)) {
            // String.getBytes() uses the platform default charset, which is UTF-8 on Android, so a
            // character such as "é" is sent as two bytes.
            byte[] bytes = str.getBytes();
            UsbSerialManager.getInstance().writeData(bytes, 0);
        }
    }

    @UniJSMethod
    public void writeHex(String data) {
        if (!TextUtils.isEmpty(data)) {
            // Pairs of hex characters become one byte each, for example "0A1B" sends {0x0A, 0x1B}.
            UsbSerialManager.getInstance().writeData(ByteUtil.hexToByte(data), 0);
        }
    }

    @UniJSMethod
    public void setReceiveTime(int type, int time) {
        // The timeout is set before the type; both values go straight to the manager without range
        // checks here.
        UsbSerialManager.getInstance().setOutTime(time);
        UsbSerialManager.getInstance().setType(type);
    }
}
