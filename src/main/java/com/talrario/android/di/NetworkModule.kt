package com.talrario.android.di

import com.talrario.android.data.api.AuthInterceptor
import com.talrario.android.data.api.BackendOverride
import com.talrario.android.data.api.EndpointRegistry
import com.talrario.android.data.api.RetryInterceptor
import com.talrario.android.data.api.TalrarioApi
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    @Provides
    @Singleton
    fun provideOkHttpClient(authInterceptor: AuthInterceptor, retryInterceptor: RetryInterceptor): OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(retryInterceptor)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

    /** Base URL: the best api origin of the endpoint registry, under /api/v1/. */
    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(BackendOverride.url(EndpointRegistry.get().orderedOrigins("api").first() + "/api/v1/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    @Provides
    @Singleton
    fun provideTalrarioApi(retrofit: Retrofit): TalrarioApi = retrofit.create(TalrarioApi::class.java)
}
