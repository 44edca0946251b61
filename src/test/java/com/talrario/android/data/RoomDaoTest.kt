package com.talrario.android.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.talrario.android.data.local.AppDatabase
import com.talrario.android.data.local.entities.DomainEntity
import com.talrario.android.data.local.entities.LicenseCacheEntity
import com.talrario.android.data.local.entities.TrafficLogEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The DAO queries as their callers use them, on an in-memory database. */
@RunWith(RobolectricTestRunner::class)
class RoomDaoTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    @Test
    fun trafficRowsPerDayAndPlanSyncAndPurge() = runBlocking {
        val dao = db.trafficLogDao()
        dao.upsert(TrafficLogEntity(date = "2026-12-01", bytesDownloaded = 1, bytesUploaded = 1, protocol = "TROJAN", synced = false, isFreePlan = true))
        dao.upsert(TrafficLogEntity(date = "2026-12-13", bytesDownloaded = 5, bytesUploaded = 1, protocol = "TROJAN", synced = false, isFreePlan = false))
        val free = dao.getByDate("2026-12-01", isFreePlan = true)!!
        dao.upsert(free.copy(bytesDownloaded = 9))
        assertEquals(9L, dao.getByDate("2026-12-01", isFreePlan = true)!!.bytesDownloaded)
        assertNull(dao.getByDate("2026-12-01", isFreePlan = false))

        dao.markSynced(free.id)
        assertEquals(listOf("2026-12-13"), dao.getUnsynced().map { it.date })
        dao.deleteOlderThan("2026-12-06")
        assertNull(dao.getByDate("2026-12-01", isFreePlan = true))
        dao.deleteByDate("2026-12-13", isFreePlan = false)
        assertEquals(emptyList<TrafficLogEntity>(), dao.getUnsynced())
    }

    @Test
    fun exclusionsAndLicenseCache() = runBlocking {
        val domains = db.domainDao()
        domains.insertAll(listOf(DomainEntity("a.test", "ru"), DomainEntity("b.test", "ru", isUserExclusion = true)))
        assertEquals(listOf("b.test"), domains.getExclusions().map { it.domain })
        domains.delete(DomainEntity("b.test", "ru", isUserExclusion = true))
        assertEquals(listOf("a.test"), domains.getByRegion("ru").map { it.domain })

        val licenses = db.licenseCacheDao()
        licenses.save(LicenseCacheEntity("OLD", "Basic", "BASIC", 1, 1, 1, cachedAt = 1))
        licenses.save(LicenseCacheEntity("NEW", "Pro", "PROFESSIONAL", 2, 5, 1, cachedAt = 2))
        assertEquals("NEW", licenses.getCached()?.activationCode)
        licenses.clear()
        assertNull(licenses.getCached())
    }
}
