/*
 * Builds an Alipay payment order or a trust-login request as a quoted key="value" string joined by
 * &, signs it with Rsa.sign using the merchant private key, and passes it to AliPay.pay. The
 * public pay and login methods each start a new thread that builds a wrapper holding the
 * credentials, runs the matching private method, stores the parsed Result and hands it to the
 * optional listener on that worker thread. The static mContext is shared by every wrapper and by
 * the main-looper Handler, which toasts any result AliPay posts to it.
 */
package com.alipay.android.msp.client;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.android.app.lib.ResourceMap;
import com.alipay.android.app.sdk.AliPay;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AlipayWrapper {

    /**
     * Static and overwritten by every constructor call, so overlapping pay or login calls all see
     * the Activity that was set last, including in the Handler's toasts.
     */
    public static Activity mContext   = null;

    private static final int   RQF_PAY = 1;

    private static final int   RQF_LOGIN = 2;

    private String             mPrivateKey    = null;

    private String             mPartner       = null;

    private String             mSeller        = null;

    private String             mNotifyUrl     = null;

    private boolean             mSandbox      = false;

    protected Result           result         = null;

    /**
     * Bound to the main looper, so its toasts run on the UI thread even though AliPay is created
     * on a worker thread. It wraps msg.obj, cast to String, in an unparsed Result. Both message
     * codes are handled the same way, and any other code is ignored.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            Result result = new Result((String) msg.obj);
            switch (msg.what) {
                case RQF_PAY:
                case RQF_LOGIN: {
                    Toast.makeText(mContext, result.getResult(), Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
                default:
                    break;
            }

        }
    };

    /**
     * 
     * 保存需要的参数
     * 
     * @param privateKey
     *            密钥
     * @param partner
     *            账号
     * @param seller
     *            签约id
     * @param notify
     *            通知地址
     * @param sandbox
     *            沙盒?
     */
    private AlipayWrapper(Activity context,
            String privateKey, String partner,
            String seller, String notify, boolean sandbox) {
        mContext = context;
        mPrivateKey = privateKey;
        mPartner = partner;
        mSeller = seller;
        mNotifyUrl = notify;
        mSandbox = sandbox;
        // Runs each time a wrapper is constructed, before any AliPay object is created.
        ResourceMap.setApplication(context.getApplication());
    }
    
    /**
     * 
     * 
     * @param privateKey
     * 
     *            密钥
     * @param partner
     *            账号
     * @param seller
     *            签约id
     * @param notify
     *            通知地址
     * @param sandbox
     *            沙盒?
     * @param tradeId
     *            订单号
     * @param tradeName
     *            订单名
     * @param body
     *            商品描述
     * @param price
     *            价格
     * @param context
     *            context
     */
    public static void pay(final OnPayListener listener, final Activity context,
            final String privateKey, final String partner, final String seller,
            final String notify, final boolean sandbox, final String tradeId,
            final String tradeName, final String body, final String price) {

        Log.e("alipay call listener", listener != null ? "ok" : "ng");
        // Each call gets its own thread and wrapper. With a null listener the result is still
        // computed and stored, but it is not delivered to anyone.
        new Thread()
        {
            public void run() {
                AlipayWrapper wrapper = new AlipayWrapper(context, privateKey,
                        partner, seller, notify, sandbox);
                wrapper.result = wrapper.Pay(tradeId, tradeName, body, price);
                if (listener != null) listener.doResponse(wrapper.result);
            }
        }.start();
    }
    
    public static void login(final OnPayListener listener, final Activity context,
            final String privateKey, final String partner, final String seller,
            final String notify, final boolean sandbox, final String userId) {
        new Thread()
        {
            public void run() {
                AlipayWrapper wrapper = new AlipayWrapper(context, privateKey,
                        partner, seller, notify, sandbox);
                wrapper.result = wrapper.Login(userId);
                if (listener != null) listener.doResponse(wrapper.result);
            }
        }.start();
    }
    
    /**
     * Unlike Pay, the request comes from trustLogin, which signs and appends the signature itself,
     * so nothing more is added here before the AliPay call.
     */
    private Result Login(String userId) {
        String info = getUserInfo(userId);
        AliPay aliPay = new AliPay(mContext, mHandler);
        if( mSandbox ) aliPay.setSandBox(true);
        Result result = new Result(aliPay.pay(info));
        result.parseResult();
        return result;
    }

    private Result Pay(String tradeId, String tradeName, String body,
            String price) {
        String orderInfo = getNewOrderInfo(tradeId, tradeName, body, price);

        // The signature covers orderInfo exactly as built. The one-argument URLEncoder.encode uses
        // the platform default charset, while trustLogin passes UTF-8 explicitly.
        String sign = URLEncoder.encode(Rsa.sign(orderInfo, mPrivateKey));

        // The result takes the form orderInfo&sign="<encoded>"&sign_type="RSA", with the signature
        // block coming after the signed part.
        final String info = orderInfo + "&sign=\"" + sign + "\"&"
                + getSignType();

        AliPay aliPay = new AliPay(mContext, mHandler);

        // 设置为沙箱模式，不设置默认为线上环境
        if( mSandbox )
        {
            aliPay.setSandBox(true);
        }

        Result result = new Result(aliPay.pay(info));

        result.parseResult();
        return result;
    }


    /**
     * 
     * 计算订单参数
     * 
     * @param tradeId
     *            订单号
     * @param tradeName
     *            订单名
     * @param body
     *            商品描述
     * @param price
     *            价格
     */
    private String getNewOrderInfo(String tradeId, String tradeName,
            String body, String price) {
        // Values are inserted as given, except the notify and return URLs, which are URL-encoded.
        // Example: partner P, id T1 and price 0.01 give
        // partner="P"&out_trade_no="T1"&…&total_fee="0.01"…, ending with it_b_pay="1m".
        StringBuilder sb = new StringBuilder();
        sb.append("partner=\"");
        sb.append(mPartner);
        sb.append("\"&out_trade_no=\"");
        sb.append(tradeId);
        sb.append("\"&subject=\"");
        sb.append(tradeName);
        sb.append("\"&body=\"");
        sb.append(body);
        sb.append("\"&total_fee=\"");
        sb.append(price);
        // Each appended key starts with the closing quote of the previous value, so this order of
        // appends keeps the quotes balanced.
        sb.append("\"&notify_url=\"");

        // 网址需要做URL编码
        sb.append(URLEncoder.encode(mNotifyUrl));
        sb.append("\"&service=\"mobile.securitypay.pay");
        sb.append("\"&_input_charset=\"UTF-8");
        sb.append("\"&return_url=\"");
        sb.append(URLEncoder.encode("http://m.alipay.com"));
        sb.append("\"&payment_type=\"1");
        sb.append("\"&seller_id=\"");
        sb.append(mSeller);

        sb.append("\"&it_b_pay=\"1m");

        // Closes the last value, which was opened by the it_b_pay segment.
        sb.append("\"");

        return new String(sb);
    }


    /**
     * get the sign type we use. 获取签名方式
     * 
     */
    private String getSignType() {
        return "sign_type=\"RSA\"";
    }

    private String getUserInfo(String userId)
    {
        return trustLogin( userId );
    }

    /**
     * 实名认证
     * 
     * @return 认证请求
     */
    private String trustLogin(String uid) {
        StringBuilder autoLoginInfo=new StringBuilder();
        autoLoginInfo.append("app_name=\"mc\"&biz_type=\"trust_login\"&partner=\"");
        autoLoginInfo.append(mPartner);

        // app_id is added only when uid is non-empty. Quotes are stripped so uid cannot end its
        // quoted value early, for example a"b becomes app_id="ab".
        if( !TextUtils.isEmpty(uid) ) {
            autoLoginInfo.append("\"&app_id=\"");
            autoLoginInfo.append(uid.replace("\"", ""));
        }
        autoLoginInfo.append("\"");
        String order = autoLoginInfo.toString();

        String sign = Rsa.sign(order, mPrivateKey);
        try {
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return order + "&sign=\"" + sign + "\"&" + getSignType();
    }
}
