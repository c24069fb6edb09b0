/*
 * Declares a single callback that receives an Intent together with an Activity.
 */
package com.valritor.weiqi_shaoer_mobile.wxapi;

import android.app.Activity;
import android.content.Intent;

public interface OnWeixinListener {
    void onHandleIntent(Intent intent, Activity activity);
}
