/*
 * Declares an empty final class with no fields or methods.
 */
package com.dravorio.cakecrush.push;

public final class PushStubE {}
