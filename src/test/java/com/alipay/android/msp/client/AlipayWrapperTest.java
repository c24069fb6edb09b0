/*
 * Runs the pay and login wrappers under Robolectric with a fresh RSA key for each test, waits on a
 * latch for the listener's Result, and checks the signed request it carries against the public
 * key; the AliPay class here answers every pay with status 6001 and echoes the request it was
 * given as result.
 */
package com.alipay.android.msp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlipayWrapperTest {

    private Activity activity;
    private KeyPair keys;
    private String privateKey;
    private final Result[] received = new Result[1];
    private CountDownLatch done;
    private final OnPayListener listener = new OnPayListener() {
        public void doResponse(Result result) {
            received[0] = result;
            // Releases await; done is read when the listener runs, so the latch that await
            // replaced is the one counted down.
            done.countDown();
        }
    };

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        privateKey = Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.DEFAULT);
        done = new CountDownLatch(1);
    }

    private Result await() throws Exception {
        // Fails the test if the listener isn't called within ten seconds; a new latch is then
        // armed so a second call in the same test can be awaited.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        done = new CountDownLatch(1);
        return received[0];
    }

    /** Splits "order&sign="..."&sign_type="RSA"" and checks the sign against the order. */
    private String verifiedOrder(String request) throws Exception {
        int at = request.indexOf("&sign=\"");
        String order = request.substring(0, at);
        // Skips the seven characters of &sign=" and stops at the closing quote before sign_type;
        // the sign is URL-decoded before Base64 decoding, so the wrapper has to URL-encode it.
        String sign = request.substring(at + 7, request.indexOf("\"&sign_type=\"RSA\""));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(keys.getPublic());
        verifier.update(order.getBytes("UTF-8"));
        assertTrue(verifier.verify(Base64.decode(URLDecoder.decode(sign, "UTF-8"), Base64.DEFAULT)));
        return order;
    }

    @Test
    public void payHandsTheSignedOrderAndTheUnpaidAnswerToTheListener() throws Exception {
        AlipayWrapper.pay(listener, activity, privateKey, "2088", "seller@x", "http://x.org/n?a=1",
                true, "T1", "Book", "A book", "0.01");
        Result result = await();

        assertEquals("6001", result.resultStatus);
        assertTrue(result.memo.endsWith("(sandbox)"));
        // Only the part before &service= is compared, and the notify URL has to arrive
        // percent-encoded.
        assertEquals("partner=\"2088\"&out_trade_no=\"T1\"&subject=\"Book\"&body=\"A book\""
                + "&total_fee=\"0.01\"&notify_url=\"http%3A%2F%2Fx.org%2Fn%3Fa%3D1\"",
                verifiedOrder(result.result).split("&service=")[0]);
        // Runs pending main-looper messages so the toast with the memo has been shown before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(result.memo, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginSendsASignedTrustLoginWithTheUserIdWhenThereIsOne() throws Exception {
        AlipayWrapper.login(listener, activity, privateKey, "2088", "seller@x", "http://x.org",
                false, "u\"1");
        // The quote inside the user id "u\"1" is dropped, which gives app_id="u1".
        assertEquals("app_name=\"mc\"&biz_type=\"trust_login\"&partner=\"2088\"&app_id=\"u1\"",
                verifiedOrder(await().result));

        AlipayWrapper.login(listener, activity, privateKey, "2088", "seller@x", "http://x.org",
                false, "");
        // With an empty user id, app_id is left out entirely.
        assertEquals("app_name=\"mc\"&biz_type=\"trust_login\"&partner=\"2088\"",
                verifiedOrder(await().result));
    }

    @Test
    public void parseResultSplitsASuccessAnswer() {
        // The result value contains quotes and a plus sign, and it ends at the final brace because
        // no "};" follows it.
        Result result = new Result("resultStatus={9000};memo={paid};result={partner=\"2088\"&sign=\"a+b\"}");
        result.parseResult();

        assertEquals("9000", result.resultStatus);
        assertEquals("paid", result.memo);
        assertEquals("partner=\"2088\"&sign=\"a+b\"", result.result);
    }
}
