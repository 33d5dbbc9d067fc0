/*
 * Callback pair for accepting or rejecting the current incoming session.
 */
package com.hello.hellochat.fragments;

public interface IncomeCallFragmentCallbackListener {
    void onAcceptCurrentSession();

    void onRejectCurrentSession();
}
