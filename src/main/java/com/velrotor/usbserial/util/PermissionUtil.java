/*
 * Requests storage access for a host Activity through a lazily created singleton and reports the
 * outcome through one stored OnPermissionListener. When everything is already granted, the
 * listener is called at once. Otherwise a system request is started with request code 32, and the
 * outcome arrives only if the host forwards its onRequestPermissionsResult or onActivityResult
 * calls to this object. On Android R and later, requestFilePermission uses the all-files-access
 * settings screen instead of runtime permissions.
 */
package com.velrotor.usbserial.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    private static PermissionUtil instance;
    /**
     * Shared code for both the runtime permission request and the settings screen, so the two
     * result handlers tell them apart by API level and not by code.
     */
    private static final int PERMISSION_REQ_ID = 32;
    /**
     * Holds the listener across the asynchronous gap. Each request that goes to the system
     * overwrites it, so only the latest caller gets a result, and it is not cleared after use.
     */
    private OnPermissionListener mPermissionListener;

    private PermissionUtil() {

    }

    public static PermissionUtil getInstance() {
        if (instance == null) {
            synchronized (PermissionUtil.class) {
                if (instance == null) {
                    instance = new PermissionUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 请求权限
     */
    public void requestPermissions(Activity activity, OnPermissionListener listener) {
        if (activity != null) {
            List<String> permissionList = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                permissionList.add("android.permission.READ_EXTERNAL_STORAGE");
            }
            if (ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                permissionList.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }
            // Only permissions not yet granted are requested. If both are granted, or the activity
            // is null, the listener is told true at once.
            if (permissionList.size() > 0) {
                mPermissionListener = listener;
                ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[0]), PERMISSION_REQ_ID);
                return;
            }
        }
        if (listener != null) {
            listener.onCompleted(true, "");
        }
    }

    /**
     * 请求文件存储权限
     */
    public void requestFilePermission(Activity activity, OnPermissionListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The settings screen only returns through onActivityResult, so the listener must be
            // stored before starting it.
            if (!Environment.isExternalStorageManager()) {
                mPermissionListener = listener;
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, PERMISSION_REQ_ID);
            } else {
                if (listener != null) {
                    listener.onCompleted(true, "");
                }
            }
        } else {
            if (activity != null) {
                List<String> permissionList = new ArrayList<>();
                if (ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add("android.permission.WRITE_EXTERNAL_STORAGE");
                }
                if (ActivityCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add("android.permission.READ_EXTERNAL_STORAGE");
                }
                if (permissionList.size() > 0) {
                    mPermissionListener = listener;
                    ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[0]), PERMISSION_REQ_ID);
                    return;
                }
            }
            if (listener != null) {
                listener.onCompleted(true, "");
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The resultCode is ignored, and access is checked again with isExternalStorageManager,
        // because the settings screen does not report the user's choice.
        if (requestCode == PERMISSION_REQ_ID && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                if (mPermissionListener != null) {
                    mPermissionListener.onCompleted(true, "");
                }
            } else {
                if (mPermissionListener != null) {
                    mPermissionListener.onCompleted(false, "存储权限获取失败");
                }
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQ_ID) {
            // An empty result array, as when the request is interrupted, calls no listener at all.
            if (grantResults != null && grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    // The first denied permission ends the loop, and its message is reported with
                    // false. For example, if write is denied and read is granted, the caller gets
                    // the write message.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (mPermissionListener != null) {
                            mPermissionListener.onCompleted(false, getPermissionMsg(permissions[i]));
                        }
                        return;
                    }
                }
                if (mPermissionListener != null) {
                    mPermissionListener.onCompleted(true, "");
                }
            }
        }
    }

    /**
     * 获取权限消息
     */
    private String getPermissionMsg(String permission) {
        // Unlisted names give an empty message.
        if (permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
            return "存储卡写权限被禁止啦！";
        } else if (permission.equals("android.permission.CAMERA")) {
            return "相机权限被禁止啦！";
        } else if (permission.equals("android.permission.RECORD_AUDIO")) {
            return "麦克风权限被禁止啦！";
        } else if (permission.equals("android.permission.READ_EXTERNAL_STORAGE")) {
            return "存储卡读权限被禁止啦！";
        }
        return "";
    }


    /**
     * state is true only when every requested permission was granted. msg is empty on success and
     * holds a denial text on failure.
     */
    public interface OnPermissionListener {
        void onCompleted(boolean state, String msg);
    }

}
