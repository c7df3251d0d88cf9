/*
 * Has one static init method whose body is empty, so calling it does nothing.
 */
package com.zenbevio.androidnotifications;

public final class NotificationHelper  {
    public static void init() {
    }
}
