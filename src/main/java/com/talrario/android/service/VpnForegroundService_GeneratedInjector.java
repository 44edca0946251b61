/*
 * Declares the single method a component calls to inject dependencies into a VpnForegroundService.
 */
package com.talrario.android.service;

public interface VpnForegroundService_GeneratedInjector {
  void injectVpnForegroundService(VpnForegroundService vpnForegroundService);
}
