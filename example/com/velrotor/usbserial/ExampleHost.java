/*
 * Example host: does the uni-app runtime's part for one page, under Robolectric (the Android host
 * here). It loads UsbSerialModule, plugs in the loopback adapter stand-in, lets the permission
 * dialog stand-in answer allow, then reads lines "method arg ..." (args as JSON values) from
 * standard input and calls that @UniJSMethod. "sleep N" waits N ms while events arrive.
 */
package com.velrotor.usbserial;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.velrotor.usbserial.standin.LoopbackPlug;
import com.velrotor.usbserial.standin.PermissionDialog;
import com.velrotor.usbserial.util.ByteUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Each match is one token: a double-quoted string that may hold backslash escapes, a bracketed
     * run ending at its first ']' (so [1, 2] stays whole despite the space), or any other run of
     * non-blank characters.
     */
    private static final Pattern ARG = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"|\\[[^\\]]*]|\\S+");

    @Test
    public void run() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        UsbSerialModule module = new UsbSerialModule();
        module.mUniSDKInstance = new UniModule.UniSDKInstance(page);
        // The adapter is attached without permission, and the first pump delivers the attach
        // broadcast and allows any permission request that follows.
        LoopbackPlug.plugIn(false);
        pump(100);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            List<Object> args = new ArrayList<>();
            Matcher matcher = ARG.matcher(line.trim());
            while (matcher.find()) {
                args.add(matcher.group());
            }
            // Blank lines and lines whose first token starts with # are skipped without being
            // echoed.
            if (args.isEmpty() || args.get(0).toString().startsWith("#")) {
                continue;
            }
            String name = args.remove(0).toString();
            System.out.println("> " + line.trim());
            // sleep calls no module method; its one argument is the number of milliseconds to keep
            // the looper running.
            if (name.equals("sleep")) {
                pump(Long.parseLong(args.get(0).toString()));
                continue;
            }
            call(module, name, args);
            // The looper runs for 100 ms after each call, so callbacks posted back to the main
            // thread print before the next line is read.
            pump(100);
        }
    }

    private static void call(UsbSerialModule module, String name, List<Object> args) throws Exception {
        for (Method method : UsbSerialModule.class.getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(UniJSMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == UniJSCallback.class) {
                    values[i] = callback(name);
                    continue;
                }
                Object value = JSON.parse(args.get(next++).toString());
                if (types[i] == int.class) {
                    values[i] = ((Number) value).intValue();
                } else if (types[i] == byte[].class) {
                    values[i] = ByteUtil.jsonArrayToBytes((JSONArray) value);
                } else {
                    // A String parameter gets the parsed value's text, so "hi" arrives without its
                    // quotes.
                    values[i] = types[i] == String.class ? value.toString() : value;
                }
            }
            Object result = method.invoke(module, values);
            // Only methods with a return value print a result line; void ones answer through their
            // callback.
            if (method.getReturnType() != void.class) {
                System.out.println(name + " returned: " + JSON.toJSONString(result));
            }
            return;
        }
        System.out.println("no method " + name);
    }

    /**
     * Both entry points print the same line, so a kept-alive callback prints once per event,
     * tagged with its method.
     */
    private static UniJSCallback callback(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " callback: " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    /** Runs the page's main looper for ms, answering the permission dialog with allow. */
    private static void pump(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // do-while idles the looper at least once even for 0 ms. The 5 ms sleep gives the USB
        // reader thread time to post between rounds.
        do {
            PermissionDialog.answer(true);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }
}
