package com.talrario.android.data.repository

import com.talrario.android.data.api.LicenseData
import com.talrario.android.data.local.entities.LicenseCacheEntity
import com.talrario.android.domain.model.LicenseInfo
import com.talrario.android.domain.model.PlanType

private fun normaliseExpiry(raw: Long): Long =
    LicenseInfo.normaliseExpiry(raw)

/**
 * A FREE planType is treated as unset and re-derived from planName, so a paid plan named in
 * planName wins over a FREE type.
 */
private fun LicenseData.toDomain(): LicenseInfo {
    // FREE сознательно перетёрт на null, чтобы срабатывал fallback по plan_name.
    val parsedType = PlanType.fromStorage(planType)
        .takeIf { it != PlanType.FREE }
        ?: PlanType.fromStorage(planName)
    return LicenseInfo(
        activationCode = activationCode,
        planName = planName,
        planType = parsedType,
        expiresAt = normaliseExpiry(expiresAt),
        deviceLimit = deviceLimit,
        activeDevices = activeDevices,
    )
}

/**
 * The plan type is stored by enum name and read back through PlanType.fromStorage.
 */
internal fun LicenseInfo.toEntity() = LicenseCacheEntity(
    activationCode = activationCode,
    planName = planName,
    planType = planType.name,
    expiresAt = expiresAt,
    deviceLimit = deviceLimit,
    activeDevices = activeDevices,
)

/**
 * Expiry is normalised again on read, so entries cached with raw values load the same as fresh
 * server data.
 */
private fun LicenseCacheEntity.toDomain() = LicenseInfo(
    activationCode = activationCode,
    planName = planName,
    planType = PlanType.fromStorage(planType),
    expiresAt = normaliseExpiry(expiresAt),
    deviceLimit = deviceLimit,
    activeDevices = activeDevices,
    activatedAt = cachedAt,
)
