/*
 * Pairs a billing response code with a message that has the code appended: IabResult(3, "X.")
 * prints "IabResult: X. (response: 3)". Only code 0 counts as success.
 */
package com.hello.hellochat.util;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
