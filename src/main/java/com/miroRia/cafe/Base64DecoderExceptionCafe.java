/*
 * A checked exception with no state of its own, created with or without a detail message.
 */
package com.miroRia.cafe;

public class Base64DecoderExceptionCafe extends Exception {
    public Base64DecoderExceptionCafe() { }

    public Base64DecoderExceptionCafe(String s) {
        super(s);
    }
    private static final long serialVersionUID = 1L;
}
