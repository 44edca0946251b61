/*
 * A component uses this hook to inject dependencies into a BootReceiver instance.
 */
package com.talrario.android.service;

public interface BootReceiver_GeneratedInjector {
  void injectBootReceiver(BootReceiver bootReceiver);
}
