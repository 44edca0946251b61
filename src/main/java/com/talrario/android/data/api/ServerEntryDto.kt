/*
 * Holds one server entry as the server sends it, with each JSON key fixed by SerializedName. The
 * isActive key keeps camelCase while the other files use snake_case keys. When the entry is built
 * in Kotlin, name is optional and isActive defaults to true.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class ServerEntryDto(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String? = null,
    @SerializedName("host") val host: String,
    @SerializedName("port") val port: Int,
    @SerializedName("protocol") val protocol: String,
    @SerializedName("country") val country: String,
    @SerializedName("city") val city: String,
    @SerializedName("isActive") val isActive: Boolean = true
)
