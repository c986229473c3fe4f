/*
 * Keeps one reader per process that holds the latest callback and a 1×1 input field added to the
 * page. The card reader's Enter fires the field's editor action, which sends the typed text as
 * {type: onCardRead, data: text} through invokeAndKeepAlive and then clears the field.
 */
package com.velrotor.usbserial;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * 刷卡器: a keyboard-type card reader types the card number and Enter into a focused EditText of
 * the page; each number goes to the callback as an onCardRead event.
 */
public class EditTextCardReader {
    private static EditTextCardReader instance;

    private UniJSCallback mCallback;

    private EditText mEditText;

    private EditTextCardReader() {
    }

    public static EditTextCardReader getInstance() {
        if (instance == null) {
            synchronized (EditTextCardReader.class) {
                if (instance == null) {
                    instance = new EditTextCardReader();
                }
            }
        }
        return instance;
    }

    /**
     * The latest callback receives the reads; with null they are dropped. The input field is added
     * once per activity.
     */
    public void setCardReadCallback(Activity activity, UniJSCallback callback) {
        mCallback = callback;
        // A second call for the same activity only swaps the callback. A new activity gets a field
        // of its own, and the old field stays in the old activity.
        if (mEditText != null && mEditText.getContext() == activity) {
            return;
        }
        mEditText = new EditText(activity);
        mEditText.setOnEditorActionListener((view, actionId, event) -> {
            String text = view.getText().toString();
            if (!text.isEmpty() && mCallback != null) {
                JSONObject response = new JSONObject();
                response.put("type", "onCardRead");
                response.put("data", text);
                mCallback.invokeAndKeepAlive(response);
            }
            // The field is cleared even when nothing was sent, so text typed while the callback is
            // null is lost; returning true consumes the action.
            view.setText("");
            return true;
        });
        activity.addContentView(mEditText, new ViewGroup.LayoutParams(1, 1));
        mEditText.requestFocus();
    }
}
