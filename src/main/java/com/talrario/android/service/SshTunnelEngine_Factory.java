/*
 * Makes SshTunnelEngine objects with no dependencies. One factory instance is shared, but each
 * get() still constructs a new engine.
 */
package com.talrario.android.service;

import dagger.internal.Factory;

public final class SshTunnelEngine_Factory implements Factory<SshTunnelEngine> {
  @Override
  public SshTunnelEngine get() {
    return newInstance();
  }

  public static SshTunnelEngine_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SshTunnelEngine newInstance() {
    return new SshTunnelEngine();
  }

  /**
   * Created lazily through JVM class initialization on the first create() call.
   */
  private static final class InstanceHolder {
    static final SshTunnelEngine_Factory INSTANCE = new SshTunnelEngine_Factory();
  }
}
