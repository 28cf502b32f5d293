/*
 * A checked exception wrapping an IabResult; its message is the result's message, which already
 * contains the response code.
 */
package com.minelor.store.billing;

/**
 * A billing operation that failed, carrying its result.
 */
public class IabException extends Exception {

    private final IabResult mResult;

    public IabException(IabResult result) {
        super(result.getMessage());
        mResult = result;
    }

    public IabResult getResult() {
        return mResult;
    }
}
