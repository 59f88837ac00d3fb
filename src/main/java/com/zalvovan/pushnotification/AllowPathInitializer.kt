/*
 * Returns the same constant URL path string on every invocation.
 */
package com.zalvovan.pushnotification

internal object AllowPathInitializer : () -> String {
    override fun invoke(): String {
        return "/v1/push/allow"
    }
}
