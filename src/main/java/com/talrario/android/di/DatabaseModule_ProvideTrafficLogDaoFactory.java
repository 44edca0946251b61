/*
 * Exposes the TrafficLogDao held by AppDatabase for injection. get() resolves the database and
 * routes it through the static provideTrafficLogDao, which can also be called directly with a
 * database the caller already holds.
 */
package com.talrario.android.di;

import com.talrario.android.data.local.AppDatabase;
import com.talrario.android.data.local.dao.TrafficLogDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideTrafficLogDaoFactory implements Factory<TrafficLogDao> {
  private final Provider<AppDatabase> dbProvider;

  private DatabaseModule_ProvideTrafficLogDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public TrafficLogDao get() {
    return provideTrafficLogDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideTrafficLogDaoFactory create(
      Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideTrafficLogDaoFactory(dbProvider);
  }

  public static TrafficLogDao provideTrafficLogDao(AppDatabase db) {
    // Rejects a null DAO from DatabaseModule with NullPointerException, so any value returned here
    // is non-null.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideTrafficLogDao(db));
  }
}
