/*
 * Lets notification code refer to AppNotification by the shorter name Notification.
 */
package com.talrario.android.cabinet.notifications

import com.talrario.android.data.api.AppNotification

typealias Notification = AppNotification
