package com.talrario.android.di

import android.content.Context
import androidx.room.Room
import com.talrario.android.data.local.AppDatabase
import com.talrario.android.data.local.dao.DomainDao
import com.talrario.android.data.local.dao.LicenseCacheDao
import com.talrario.android.data.local.dao.TrafficLogDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, AppDatabase.NAME).build()

    @Provides
    fun provideDomainDao(db: AppDatabase): DomainDao = db.domainDao()

    @Provides
    fun provideLicenseDao(db: AppDatabase): LicenseCacheDao = db.licenseCacheDao()

    @Provides
    fun provideTrafficLogDao(db: AppDatabase): TrafficLogDao = db.trafficLogDao()
}
