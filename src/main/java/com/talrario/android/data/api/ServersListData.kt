/*
 * Wraps the list that getServers returns, with updated_at optional and kept as a raw string.
 */
package com.talrario.android.data.api

import com.google.gson.annotations.SerializedName

data class ServersListData(
    @SerializedName("servers") val servers: List<ServerEntryDto>,
    @SerializedName("updated_at") val updatedAt: String? = null
)
