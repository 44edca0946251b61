package com.talrario.android.domain.model

/**
 * Географический тип пользователя.
 */
enum class UserRegion { RUSSIA, CHINA, IRAN, CENTRAL_ASIA, OTHER }
