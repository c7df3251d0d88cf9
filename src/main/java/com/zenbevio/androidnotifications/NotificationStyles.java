/*
 * Declares an empty final class with no members beyond the default constructor.
 */
package com.zenbevio.androidnotifications;

public final class NotificationStyles  { }
