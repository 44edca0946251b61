package com.talrario.android.domain.model

/** Причина отказа в активации лицензии. */
enum class LicenseError {
    NOT_FOUND,
    EXPIRED,
    DEVICE_LIMIT,
    SUSPENDED,
    NETWORK_ERROR
}
