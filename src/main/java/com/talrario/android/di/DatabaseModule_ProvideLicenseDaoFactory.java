/*
 * Supplies a LicenseCacheDao from AppDatabase. create() wraps the database provider, and each
 * get() reads it and passes the database through provideLicenseDao to the DatabaseModule
 * singleton.
 */
package com.talrario.android.di;

import com.talrario.android.data.local.AppDatabase;
import com.talrario.android.data.local.dao.LicenseCacheDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideLicenseDaoFactory implements Factory<LicenseCacheDao> {
  private final Provider<AppDatabase> dbProvider;

  private DatabaseModule_ProvideLicenseDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public LicenseCacheDao get() {
    // The database is fetched on every call, and the factory holds nothing beyond the provider.
    return provideLicenseDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideLicenseDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideLicenseDaoFactory(dbProvider);
  }

  public static LicenseCacheDao provideLicenseDao(AppDatabase db) {
    // If the module returns null, checkNotNullFromProvides throws NullPointerException instead of
    // returning.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideLicenseDao(db));
  }
}
