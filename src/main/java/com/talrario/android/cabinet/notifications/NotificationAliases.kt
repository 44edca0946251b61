package com.talrario.android.cabinet.notifications

/**
 * Lets code refer to AppNotification by the shorter name Notification.
 */
typealias Notification = AppNotification
