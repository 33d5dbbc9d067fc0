/*
 * Single callback telling a listener whether a headset is used.
 */
package com.hello.hellochat.fragments;

public interface OnCallEventsController {
    void onUseHeadSet(boolean use);
}
