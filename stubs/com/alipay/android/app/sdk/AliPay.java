/*
 * Stand-in for the Alipay SDK's AliPay: a billing service that can't be had here.
 * No payment can be made, so pay always answers unpaid (status 6001, cancelled).
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

    private final Handler mHandler;

    private boolean mSandBox = false;

    public AliPay(Activity activity, Handler handler) {
        mHandler = handler;
    }

    public void setSandBox(boolean sandBox) {
        mSandBox = sandBox;
    }

    public String pay(String orderInfo) {
        String answer = "resultStatus={6001};memo={Not paid: no payment can be made here ("
                + (mSandBox ? "sandbox" : "no sandbox") + ")};result={" + orderInfo + "}";
        mHandler.obtainMessage(1, answer).sendToTarget();
        return answer;
    }
}
