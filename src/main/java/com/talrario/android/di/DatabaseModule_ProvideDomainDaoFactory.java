/*
 * Supplies the DomainDao held by AppDatabase for injection. get() asks dbProvider for the database
 * and hands it to the static provideDomainDao, which delegates to the DatabaseModule singleton.
 */
package com.talrario.android.di;

import com.talrario.android.data.local.AppDatabase;
import com.talrario.android.data.local.dao.DomainDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideDomainDaoFactory implements Factory<DomainDao> {
  private final Provider<AppDatabase> dbProvider;

  private DatabaseModule_ProvideDomainDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public DomainDao get() {
    // Each call reads the provider again and asks the module anew, because this factory stores no
    // DAO.
    return provideDomainDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideDomainDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideDomainDaoFactory(dbProvider);
  }

  public static DomainDao provideDomainDao(AppDatabase db) {
    // checkNotNullFromProvides throws NullPointerException if the module returns null, so a
    // returned DAO is never null.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideDomainDao(db));
  }
}
