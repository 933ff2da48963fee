/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package com.evvilor.client;

public final class PushManager$$ExternalSyntheticBackport0 {}
