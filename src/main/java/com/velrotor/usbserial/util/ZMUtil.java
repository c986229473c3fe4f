/*
 * Decides whether the plugin is licensed by checking a Base64 licence code as an RSA SHA-256
 * signature over the app's package name, and shows the flag held in enable as a toast.
 */
package com.velrotor.usbserial.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 插件授权
 */
public class ZMUtil {
    /**
     * The state of the latest initAuth call.
     */
    public static boolean enable = false;

    /**
     * The vendor's public key (X.509, Base64); a licence code is its SHA256withRSA signature of the
     * app's package name.
     */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAms+lOkWtu7b6wvfybE6qlipQ3FDrFrUSBNqlSC0PglxTfMw4MQ9ECJSG4Fn6Dy7YcHKn2imvydYbsqxIdwyv5aTcr4POpH1b3lr7ljt5fZ8m1JaMFNwho7kXBOjgIpZA1c0VzYuKYQ1zkBY0LVYdHt1cRfOzfUboVJtHnvh5tb0iLaajy9wCcCiewIeb/y7mz1SsFOIopS3OJFsg6XFm4Rzy1eKozuaB1YgTbarBj4qAtgpAuYCTfOjePdbg0LOFH0wE46phFBA93C1dIZRYuIBZk7/hzcf1tqY+MTJZWlyT/WMDwYkvLCPE7E9p5a47wW5Dcx1NoiF73mIo2UVzxwIDAQAB";

    /**
     * True only when code is the vendor's signature of this app's package name. Null, empty,
     * malformed or wrong codes give false.
     */
    public static boolean checkAuth(Context context, String code) {
        // A null context, or a null or empty code, returns false before any key work is done.
        if (context == null || TextUtils.isEmpty(code)) {
            return false;
        }
        try {
            // The key is parsed again on every call; nothing is cached between checks.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update(context.getPackageName().getBytes(StandardCharsets.UTF_8));
            // Malformed Base64 makes decode throw IllegalArgumentException, which, like any other
            // failure in the block, is caught and gives false.
            return signature.verify(Base64.decode(code, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 提示授权状态
     */
    public static void showAuthState(Context context) {
        // Shows only what enable holds now; no code is checked here.
        Toast.makeText(context, enable ? "串口插件已授权" : "串口插件未授权", Toast.LENGTH_SHORT).show();
    }
}
