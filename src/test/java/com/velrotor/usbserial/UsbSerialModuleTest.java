/*
 * Drives UsbSerialModule the way page script would, inside Robolectric, with LoopbackPlug
 * shadowing the USB connection and PermissionDialog answering the system's permission request.
 * Each Callback collects what the module sends into a list that is safe across threads. event()
 * and next() poll that list while idling the main looper, since serial data comes from a reader
 * thread and is posted back. setUp clears the two singletons and the plug's and dialog's static
 * state, so every test starts with no device or connection, and tearDown closes the module.
 */
package com.velrotor.usbserial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.util.Base64;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.usbserial.standin.LoopbackPlug;
import com.velrotor.usbserial.standin.PermissionDialog;
import com.velrotor.usbserial.util.ZMUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UsbSerialModuleTest {
    private static final int VENDOR = LoopbackPlug.VENDOR_ID;

    private final Callback events = new Callback();
    private Activity page;
    private UsbSerialModule module;

    @Before
    public void setUp() {
        // Without this the singletons would carry fields set by the previous test, such as the
        // card reader's callback and input field.
        ReflectionHelpers.setStaticField(UsbSerialManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EditTextCardReader.class, "instance", null);
        LoopbackPlug.reset();
        PermissionDialog.reset();
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = new UsbSerialModule();
        module.mUniSDKInstance = new UniModule.UniSDKInstance(page);
    }

    @After
    public void tearDown() {
        module.close();
    }

    @Test
    public void initAuthRefusesCodesThatDoNotVerify() {
        Callback result = new Callback();
        module.initAuth("made-up", result);
        assertEquals(false, result.values.get(0));
        assertFalse(ZMUtil.enable);
        String notSigned = Base64.encodeToString(new byte[256], Base64.NO_WRAP);
        for (String code : new String[]{null, "", "%%%", notSigned}) {
            assertFalse(code, ZMUtil.checkAuth(page, code));
        }
    }

    @Test
    public void setDataCallbackShowsLicenceStateAndReportsPlugging() throws Exception {
        module.setDataCallback(events);
        // enable is static and not reset in setUp, so this relies on no test licensing the plugin.
        assertEquals("串口插件未授权", ShadowToast.getTextOfLatestToast());
        LoopbackPlug.plugIn(true);
        // Plugging in broadcasts the attach action, which the module forwards as an event whose
        // data carries the device's vendorId.
        assertEquals(VENDOR, event("onUsbDeviceAttached").getJSONObject("data").getIntValue("vendorId"));
        LoopbackPlug.unplug();
        assertEquals(VENDOR, event("onUsbDeviceDetached").getJSONObject("data").getIntValue("vendorId"));
    }

    @Test
    public void getUsbDevicesListsTheAdapterAndAsksPermission() throws Exception {
        LoopbackPlug.plugIn(false);
        Callback devices = new Callback();
        module.getUsbDevices(devices);
        JSONObject item = ((JSONArray) devices.values.get(0)).getJSONObject(0);
        assertEquals(VENDOR, item.getJSONObject("device").getIntValue("vendorId"));
        // The adapter has a single port, listed by its index.
        assertEquals("[0]", item.getJSONArray("ports").toString());
        // Listing a device the app may not use also opens one permission request.
        assertEquals(1, PermissionDialog.openRequests());
    }

    @Test
    public void grantUsbPermissionAsksTheUserWhenNotHeld() throws Exception {
        LoopbackPlug.plugIn(false);
        module.setDataCallback(events);
        assertFalse(module.hasUsbPermission(VENDOR));
        Callback denied = new Callback();
        module.grantUsbPermission(VENDOR, denied);
        // The callback stays silent while the dialog is open and gets false once the user refuses.
        assertTrue(denied.values.isEmpty());
        PermissionDialog.answer(false);
        assertEquals(false, next(denied));

        Callback allowed = new Callback();
        module.grantUsbPermission(VENDOR, allowed);
        PermissionDialog.answer(true);
        // Allowing gives true, and the permission is held from then on.
        assertEquals(true, next(allowed));
        assertTrue(module.hasUsbPermission(VENDOR));

        Callback held = new Callback();
        module.grantUsbPermission(VENDOR, held);
        // With permission already held the callback gets true at once and no dialog opens.
        assertEquals(0, PermissionDialog.openRequests());
        assertEquals(true, held.values.get(0));
    }

    @Test
    public void openFindsThePortAndCloseReleasesIt() throws Exception {
        LoopbackPlug.plugIn(true);
        // A vendor id with no device, and a port index past the single port, both give false.
        assertEquals(false, open(VENDOR + 1, 0));
        assertEquals(false, open(VENDOR, 1));
        assertEquals(true, open(VENDOR, 0));
        module.setDataCallback(events);
        module.close();
        assertTrue(LoopbackPlug.connections.get(0).closed);
        module.writeString("after close");
        // The sleep gives any reader still running time to post an echo before the looper is idled
        // and the list checked.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.values.isEmpty());
    }

    @Test
    public void lineSettingsReachTheAdapter() throws Exception {
        LoopbackPlug.plugIn(true);
        assertFalse(module.getCTS());
        open(VENDOR, 0);
        // 9600 is 0x2580, sent little-endian as 80 25 00 00. It is followed by the stop-bit code,
        // the parity code and the 8 data bits, as the CDC line-coding block lays them out.
        module.setParameters(9600, 8, 2, 2);
        assertArrayEquals(new byte[]{(byte) 0x80, 0x25, 0, 0, 2, 2, 8}, LoopbackPlug.lineCoding);
        module.setBreak(true);
        assertTrue(LoopbackPlug.breakOn);
        module.setDTR(true);
        // The plug wires DTR to DSR and RTS to CTS, so raising DTR alone makes DSR read true while
        // CTS stays false.
        assertTrue(module.getDTR() && LoopbackPlug.dtr && module.getDSR());
        assertFalse(module.getRTS() || module.getCTS());
        module.setRTS(true);
        assertTrue(module.getRTS() && LoopbackPlug.rts && module.getCTS());
    }

    @Test
    public void writesComeBackAsNewData() throws Exception {
        LoopbackPlug.plugIn(true);
        module.setDataCallback(events);
        open(VENDOR, 0);
        module.writeString("hi");
        JSONObject data = event("onNewData").getJSONObject("data");
        assertEquals("hi", data.getString("string"));
        // Each onNewData carries the bytes as text and as upper-case hex: h is 0x68 and i is 0x69.
        assertEquals("6869", data.getString("hex"));
        module.writeHex("0AFF");
        assertEquals("0AFF", event("onNewData").getJSONObject("data").getString("hex"));
        module.writeData(new byte[]{1, 2});
        assertEquals("0102", event("onNewData").getJSONObject("data").getString("hex"));
    }

    @Test
    public void receiveTimeBatchesChunks() throws Exception {
        LoopbackPlug.plugIn(true);
        module.setDataCallback(events);
        open(VENDOR, 0);
        module.writeString("x");
        // The first echo is drained, so the batched rounds start from an empty event list.
        event("onNewData");
        for (int type = 1; type <= 2; type++) {
            // With receive types 1 and 2 at 100 ms, two writes come back as one onNewData holding
            // abcd, after a startUpdateValue event. The 400 ms sleep lets each round's window
            // close before the next.
            module.setReceiveTime(type, 100);
            module.writeString("ab");
            module.writeString("cd");
            event("startUpdateValue");
            assertEquals("abcd", event("onNewData").getJSONObject("data").getString("string"));
            Thread.sleep(400);
        }
        LoopbackPlug.unplug();
        // Unplugging makes the reader's transfer fail, which the module reports as onRunError.
        event("onRunError");
    }

    @Test
    public void cardReaderSendsTypedNumber() throws Exception {
        module.setDataCallback(events);
        // After setDataCallback and getUsbDevices a focused input field is on the page, so the
        // digits and Enter dispatched below are typed into it.
        module.getUsbDevices(new Callback());
        shadowOf(Looper.getMainLooper()).idle();
        for (int code : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4,
                KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_ENTER}) {
            page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        assertEquals("12345", event("onCardRead").getString("data"));
        // The card number was the only event, so nothing else reached the callback.
        assertTrue(events.values.isEmpty());
    }

    @Test
    public void inputDeviceChangesAreReported() throws Exception {
        module.setDataCallback(events);
        InputManager inputManager = page.getSystemService(InputManager.class);
        // A keyboard that stays, since the framework never reports the lowest id as removed.
        shadowOf(inputManager).addInputDevice(inputDevice(1));
        // Each change lists every current device as an id and generation pair. 7 appearing gives
        // added, its generation moving from 1 to 2 gives changed, and its absence gives removed.
        inputDevicesChanged(1, 1, 7, 1);
        assertEquals(7, event("onInputDeviceAdded").getIntValue("data"));
        shadowOf(inputManager).addInputDevice(inputDevice(7));
        inputDevicesChanged(1, 1, 7, 2);
        assertEquals(7, event("onInputDeviceChanged").getIntValue("data"));
        inputDevicesChanged(1, 1);
        assertEquals(7, event("onInputDeviceRemoved").getIntValue("data"));
    }

    @Test
    public void monitorOpensTheInsertedAdapter() throws Exception {
        module.setDataCallback(events);
        LoopbackPlug.plugIn(true);
        event("onUsbDeviceAttached");
        // An insert that is already permitted makes the monitor open the adapter at once, claiming
        // its data interface.
        assertTrue(LoopbackPlug.connections.get(0).claimed);
        UsbSerialManager.getInstance().closeAll();
        assertTrue(LoopbackPlug.connections.get(0).closed);

        LoopbackPlug.unplug();
        PermissionDialog.reset();
        LoopbackPlug.plugIn(false);
        event("onUsbDeviceAttached");
        // Without permission the insert only asks, and no connection is made until the dialog is
        // allowed.
        assertEquals(1, LoopbackPlug.connections.size());
        PermissionDialog.answer(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LoopbackPlug.connections.get(1).claimed);
    }

    private Object open(int vendorId, int port) throws InterruptedException {
        Callback opened = new Callback();
        module.open(vendorId, port, opened);
        return next(opened);
    }

    /**
     * Polls up to 400 rounds of idle plus 5 ms, about 2 s. It removes only the first event of the
     * type, so a later call finds the next one while other events stay queued.
     */
    private JSONObject event(String type) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object value : events.values) {
                if (type.equals(((JSONObject) value).getString("type"))) {
                    events.values.remove(value);
                    return (JSONObject) value;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no " + type + " in " + events.values);
    }

    /**
     * Waits the same 2 s; if no value came, remove(0) throws and the test fails.
     */
    private static Object next(Callback callback) throws InterruptedException {
        for (int i = 0; i < 400 && callback.values.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return callback.values.remove(0);
    }

    private static InputDevice inputDevice(int id) {
        return new InputDevice.Builder().setId(id).setGeneration(1).setName("keyboard " + id)
                .setSources(InputDevice.SOURCE_KEYBOARD).build();
    }

    /** What the system tells each app when its input devices change: pairs of id and generation. */
    private static void inputDevicesChanged(int... idAndGeneration) {
        // The hidden framework entry is called by reflection, then the looper is idled so the
        // listener messages it posts are delivered.
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "onInputDevicesChanged",
                ClassParameter.from(int[].class, idAndGeneration));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static class Callback implements UniJSCallback {
        /**
         * Uses a copy-on-write list because reader threads add to it while the test thread
         * iterates and removes.
         */
        final List<Object> values = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            values.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            values.add(data);
        }
    }
}
