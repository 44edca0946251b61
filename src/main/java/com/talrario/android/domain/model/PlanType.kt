package com.talrario.android.domain.model

/**
 * Тариф подписки.
 *
 * Строковое значение (имя enum или название тарифа на русском/украинском,
 * например "Бизнес", "Профи", "Базовый") разбирается через [fromStorage].
 */
enum class PlanType {
    FREE,
    BASIC,
    STANDARD,
    OPTIMAL,
    PRO,
    PROFESSIONAL,
    BUSINESS,
    CORPORATE;

    /**
     * The enum name is stored, and fromStorage matches it exactly, so a stored value always reads
     * back as the same constant.
     */
    val storageKey: String get() = name

    val isPremium: Boolean get() = this != FREE

    val isProfessional: Boolean get() =
        this == PROFESSIONAL || this == PRO

    /**
     * Двойной VPN сервис (multihop) доступен на тарифах
     * PRO, PROFESSIONAL, BUSINESS, CORPORATE. FREE, BASIC, STANDARD, OPTIMAL — нет.
     */
    val isDoubleVpnEntitled: Boolean get() =
        this == PROFESSIONAL || this == PRO || this == BUSINESS || this == CORPORATE

    /** Hotspot доступен только на тарифах Профи (PRO, PROFESSIONAL). */
    val isHotspotEntitled: Boolean get() =
        isProfessional

    companion object {
        @JvmStatic
        fun fromStorage(raw: String?): PlanType {
            val v = raw?.trim().orEmpty()
            // Null, empty or whitespace-only input is treated as FREE.
            if (v.isEmpty()) return FREE
            // Английские имена enum
            entries.firstOrNull { it.name.equals(v, ignoreCase = true) }?.let { return it }
            return when (v.uppercase()) {
                "BUSINESS", "БИЗНЕС", "БІЗНЕС" -> BUSINESS
                "PROFESSIONAL", "PRO", "YEARLY", "ПРОФИ", "ПРОФІ" -> PROFESSIONAL
                "CORPORATE", "КОРПОРАТИВНЫЙ", "КОРПОРАТИВНИЙ" -> CORPORATE
                "STANDARD", "СТАНДАРТНЫЙ" -> STANDARD
                "BASIC", "БАЗОВЫЙ" -> BASIC
                "OPTIMAL", "ОПТИМАЛЬНЫЙ" -> OPTIMAL
                "FREE", "NONE" -> FREE
                else -> fromDescriptiveName(v)
            }
        }

        /**
         * Substring checks run in order: "Бизнес Профи" gives BUSINESS, because business is tested
         * before "проф". Anything unmatched falls back to FREE.
         */
        private fun fromDescriptiveName(v: String): PlanType {
            val lower = v.lowercase()
            return when {
                lower.contains("корпор") -> CORPORATE
                lower.contains("бизнес") || lower.contains("бізнес") || lower.contains("business") -> BUSINESS
                // "pro" is a bare substring, so any name containing it resolves to PROFESSIONAL
                // unless an earlier check matched.
                lower.contains("проф") || lower.contains("pro") -> PROFESSIONAL
                lower.contains("оптим") || lower.contains("optimal") -> OPTIMAL
                lower.contains("стандарт") || lower.contains("standard") -> STANDARD
                lower.contains("базов") || lower.contains("basic") -> BASIC
                else -> FREE
            }
        }
    }
}
