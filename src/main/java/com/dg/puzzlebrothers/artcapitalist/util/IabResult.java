/*
 * Carries one operation's code and message from IabHelper to its listeners.
 */
package com.dg.puzzlebrothers.artcapitalist.util;

/**
 * The outcome of an in-app billing operation: a response code (0 is success, Play's codes above
 * it, the helper's own below it) and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    /**
     * Only 0 is success; every other code, positive or negative, is a failure.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
