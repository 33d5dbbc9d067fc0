/*
 * Application subclass that adds nothing to App and inherits all its behaviour.
 */
package com.hs.gaycamchat;

import com.hello.hellochat.App;

public class gaycamchatApplication extends App {
}
