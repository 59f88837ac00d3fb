/*
 * Builds a new AllowTypes on every call, with notice, game and night-notice pushes all set to OFF.
 */
package com.zalvovan.pushnotification

internal object DefaultAllowTypesInitializer : () -> PushNotification.AllowTypes {
    override fun invoke(): PushNotification.AllowTypes {
        return PushNotification.AllowTypes(
            notice = PushNotification.AllowType.OFF,
            game = PushNotification.AllowType.OFF,
            nightNotice = PushNotification.AllowType.OFF
        )
    }
}
