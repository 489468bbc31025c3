/*
 * An empty final class with no fields or methods, declared in this package.
 */
package com.galnolor.irkit.markuptool;

public final class Global$$ExternalSyntheticApiModelOutline0 {}
