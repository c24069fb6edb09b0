/*
 * Callback through which pay and login deliver their parsed Result on a worker thread.
 */
package com.alipay.android.msp.client;

/**
 * 
 * 回调监听
 */
public interface OnPayListener {
    void doResponse(Result result);
}
