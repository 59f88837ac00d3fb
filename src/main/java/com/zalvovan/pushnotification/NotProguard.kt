package com.zalvovan.pushnotification

/**
 * Marks what code shrinking must keep as it is (the app's keep rules name this annotation).
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class NotProguard
