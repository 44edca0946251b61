/*
 * Account identity with a numeric id, email, username and an optional avatar URL.
 */
package com.talrario.android.domain.model

data class User(
    val id: Long,
    val email: String,
    val username: String,
    val avatarUrl: String? = null
)
