/*
 * Wraps DomainDao for per-region domain lists and user exclusions. Each method delegates to a
 * single DAO call. An exclusion is a DomainEntity row with isUserExclusion set to true.
 */
package com.talrario.android.data.repository

import com.talrario.android.data.local.dao.DomainDao
import com.talrario.android.data.local.entities.DomainEntity
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

@Singleton
class DomainListRepository @Inject constructor(
    private val dao: DomainDao,
) {
    fun observeDomains(region: String): Flow<List<DomainEntity>> = dao.observeByRegion(region)

    suspend fun getDomains(region: String): List<DomainEntity> = dao.getByRegion(region)

    suspend fun getExclusions(): List<DomainEntity> = dao.getExclusions()

    suspend fun saveDomains(domains: List<DomainEntity>) = dao.insertAll(domains)

    suspend fun addExclusion(domain: String, region: String) {
        dao.insertAll(listOf(DomainEntity(domain = domain, region = region, isUserExclusion = true)))
    }

    suspend fun removeExclusion(domain: String, region: String) {
        // Builds the same entity shape as addExclusion, so a row added there with this domain and
        // region is the one handed to dao.delete.
        dao.delete(DomainEntity(domain = domain, region = region, isUserExclusion = true))
    }

    suspend fun clearRegion(region: String) = dao.clearByRegion(region)
}
