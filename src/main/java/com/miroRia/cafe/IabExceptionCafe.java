/*
 * A checked exception that carries a BillingResult, returned by getResult. Every constructor ends
 * in the (result, cause) form, which takes the exception message from the result.
 */
package com.miroRia.cafe;

import unnamed.BillingResult;

public class IabExceptionCafe  extends Exception {
    BillingResult mResult;

    public IabExceptionCafe(BillingResult r) {
        this(r, null);
    }
    /**
     * Wraps the response code and message in a new BillingResult, so getMessage returns that
     * message.
     */
    public IabExceptionCafe(int response, String message) {
        this(new BillingResult(response, message));
    }
    public IabExceptionCafe(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabExceptionCafe(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    /** Returns the billingResult associated with this exception. */
    public BillingResult getResult() { return mResult; }
}
