/*
 * Keeps a raw answer of the form key={value};... and pulls out the resultStatus, memo and result
 * values by text search; the public fields stay null until parseResult is called.
 */
package com.alipay.android.msp.client;

/**
 * 
 * 支付结果: resultStatus={...};memo={...};result={...}
 */
public class Result {

    private String mAnswer;

    public String resultStatus = null;

    public String memo = null;

    public String result = null;

    public Result(String answer) {
        mAnswer = answer;
    }

    /**
     * 给用户看的提示
     */
    public String getResult() {
        return getValue("memo");
    }

    public void parseResult() {
        resultStatus = getValue("resultStatus");
        memo = getValue("memo");
        result = getValue("result");
    }

    private String getValue(String key) {
        int start = mAnswer.indexOf(key + "={");
        if (start < 0) {
            return null;
        }
        // Skips past "key={"; for memo the value starts six characters after the match.
        start += key.length() + 2;
        int end = mAnswer.indexOf("};", start);
        if (end < 0) {
            end = mAnswer.lastIndexOf("}");
        }
        return mAnswer.substring(start, end);
    }
}
