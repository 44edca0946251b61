/*
 * Makes ServerProber objects, which take no dependencies, so one shared factory serves every
 * caller.
 */
package com.talrario.android.service;

import dagger.internal.Factory;

public final class ServerProber_Factory implements Factory<ServerProber> {
  @Override
  public ServerProber get() {
    return newInstance();
  }

  public static ServerProber_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ServerProber newInstance() {
    return new ServerProber();
  }

  /**
   * The JVM initializes this holder once, on first use by create(), so every create() returns the
   * same factory.
   */
  private static final class InstanceHolder {
    static final ServerProber_Factory INSTANCE = new ServerProber_Factory();
  }
}
