/*
 * Fills the seventeen dependency fields of an existing VpnForegroundService through Dagger's
 * MembersInjector contract. create takes one Provider per dependency and keeps each one in a final
 * field. injectMembers asks every provider for a value and passes it to the matching static inject
 * method, which writes it straight into the service's field. Those direct writes need the
 * service's fields to be reachable from this package, so making any of them private breaks this
 * class at compile time. The static setters can also be called on their own to set a single field.
 */
package com.talrario.android.service;

import com.talrario.android.util.RegionDetector;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class VpnForegroundService_MembersInjector implements MembersInjector<VpnForegroundService> {
  /**
   * Each provider field is set once in the constructor and read on every injectMembers call; the
   * fields, the constructor parameters and the create parameters all follow the same order.
   */
  private final Provider<XrayEngine> xrayEngineProvider;

  private final Provider<DoubleVpnManager> doubleVpnManagerProvider;

  private final Provider<CloakEngine> cloakEngineProvider;

  private final Provider<Tun2socksEngine> tun2socksEngineProvider;

  private final Provider<SshTunnelEngine> sshTunnelEngineProvider;

  private final Provider<TrustTunnelEngine> trustTunnelEngineProvider;

  private final Provider<SmartProtocolSelector> smartSelectorProvider;

  private final Provider<NotificationController> notificationControllerProvider;

  private final Provider<TrafficMonitor> trafficMonitorProvider;

  private final Provider<VpnHotspotManager> vpnHotspotManagerProvider;

  private final Provider<ServerProber> serverProberProvider;

  private final Provider<ServerCache> serverCacheProvider;

  private final Provider<DynamicServerResolver> dynamicServerResolverProvider;

  private final Provider<ServerHealthClient> serverHealthClientProvider;

  private final Provider<ConnectionReporter> connectionReporterProvider;

  private final Provider<IranConnectivityProbe> iranConnectivityProbeProvider;

  /**
   * RegionDetector is the only dependency type imported from another package,
   * com.talrario.android.util; every other type here resolves in this service package.
   */
  private final Provider<RegionDetector> regionDetectorProvider;

  /**
   * Private, so injectors come only from create; each parameter has its own Provider type
   * argument, so a swapped argument is rejected at compile time rather than wiring the wrong
   * dependency.
   */
  private VpnForegroundService_MembersInjector(Provider<XrayEngine> xrayEngineProvider,
      Provider<DoubleVpnManager> doubleVpnManagerProvider,
      Provider<CloakEngine> cloakEngineProvider, Provider<Tun2socksEngine> tun2socksEngineProvider,
      Provider<SshTunnelEngine> sshTunnelEngineProvider,
      Provider<TrustTunnelEngine> trustTunnelEngineProvider,
      Provider<SmartProtocolSelector> smartSelectorProvider,
      Provider<NotificationController> notificationControllerProvider,
      Provider<TrafficMonitor> trafficMonitorProvider,
      Provider<VpnHotspotManager> vpnHotspotManagerProvider,
      Provider<ServerProber> serverProberProvider, Provider<ServerCache> serverCacheProvider,
      Provider<DynamicServerResolver> dynamicServerResolverProvider,
      Provider<ServerHealthClient> serverHealthClientProvider,
      Provider<ConnectionReporter> connectionReporterProvider,
      Provider<IranConnectivityProbe> iranConnectivityProbeProvider,
      Provider<RegionDetector> regionDetectorProvider) {
    // No null check is made; a null provider is stored as it is and only fails with
    // NullPointerException when injectMembers later calls get on it.
    this.xrayEngineProvider = xrayEngineProvider;
    this.doubleVpnManagerProvider = doubleVpnManagerProvider;
    this.cloakEngineProvider = cloakEngineProvider;
    this.tun2socksEngineProvider = tun2socksEngineProvider;
    this.sshTunnelEngineProvider = sshTunnelEngineProvider;
    this.trustTunnelEngineProvider = trustTunnelEngineProvider;
    this.smartSelectorProvider = smartSelectorProvider;
    this.notificationControllerProvider = notificationControllerProvider;
    this.trafficMonitorProvider = trafficMonitorProvider;
    this.vpnHotspotManagerProvider = vpnHotspotManagerProvider;
    this.serverProberProvider = serverProberProvider;
    this.serverCacheProvider = serverCacheProvider;
    this.dynamicServerResolverProvider = dynamicServerResolverProvider;
    this.serverHealthClientProvider = serverHealthClientProvider;
    this.connectionReporterProvider = connectionReporterProvider;
    this.iranConnectivityProbeProvider = iranConnectivityProbeProvider;
    this.regionDetectorProvider = regionDetectorProvider;
  }

  @Override
  public void injectMembers(VpnForegroundService instance) {
    // Providers are read in field order; if one get() throws, the fields before it are already
    // replaced and the ones after it keep their old values. A null instance throws
    // NullPointerException here, after xrayEngineProvider.get() has already run.
    injectXrayEngine(instance, xrayEngineProvider.get());
    injectDoubleVpnManager(instance, doubleVpnManagerProvider.get());
    injectCloakEngine(instance, cloakEngineProvider.get());
    injectTun2socksEngine(instance, tun2socksEngineProvider.get());
    injectSshTunnelEngine(instance, sshTunnelEngineProvider.get());
    injectTrustTunnelEngine(instance, trustTunnelEngineProvider.get());
    injectSmartSelector(instance, smartSelectorProvider.get());
    injectNotificationController(instance, notificationControllerProvider.get());
    injectTrafficMonitor(instance, trafficMonitorProvider.get());
    injectVpnHotspotManager(instance, vpnHotspotManagerProvider.get());
    injectServerProber(instance, serverProberProvider.get());
    injectServerCache(instance, serverCacheProvider.get());
    injectDynamicServerResolver(instance, dynamicServerResolverProvider.get());
    injectServerHealthClient(instance, serverHealthClientProvider.get());
    injectConnectionReporter(instance, connectionReporterProvider.get());
    injectIranConnectivityProbe(instance, iranConnectivityProbeProvider.get());
    // regionDetector is written last, so all seventeen fields are set only once this line returns.
    injectRegionDetector(instance, regionDetectorProvider.get());
  }

  /**
   * Public entry point for building the injector; it only forwards the seventeen providers to the
   * private constructor, with no validation or caching, so each call returns a new injector.
   */
  public static MembersInjector<VpnForegroundService> create(
      Provider<XrayEngine> xrayEngineProvider, Provider<DoubleVpnManager> doubleVpnManagerProvider,
      Provider<CloakEngine> cloakEngineProvider, Provider<Tun2socksEngine> tun2socksEngineProvider,
      Provider<SshTunnelEngine> sshTunnelEngineProvider,
      Provider<TrustTunnelEngine> trustTunnelEngineProvider,
      Provider<SmartProtocolSelector> smartSelectorProvider,
      Provider<NotificationController> notificationControllerProvider,
      Provider<TrafficMonitor> trafficMonitorProvider,
      Provider<VpnHotspotManager> vpnHotspotManagerProvider,
      Provider<ServerProber> serverProberProvider, Provider<ServerCache> serverCacheProvider,
      Provider<DynamicServerResolver> dynamicServerResolverProvider,
      Provider<ServerHealthClient> serverHealthClientProvider,
      Provider<ConnectionReporter> connectionReporterProvider,
      Provider<IranConnectivityProbe> iranConnectivityProbeProvider,
      Provider<RegionDetector> regionDetectorProvider) {
    return new VpnForegroundService_MembersInjector(xrayEngineProvider, doubleVpnManagerProvider, cloakEngineProvider, tun2socksEngineProvider, sshTunnelEngineProvider, trustTunnelEngineProvider, smartSelectorProvider, notificationControllerProvider, trafficMonitorProvider, vpnHotspotManagerProvider, serverProberProvider, serverCacheProvider, dynamicServerResolverProvider, serverHealthClientProvider, connectionReporterProvider, iranConnectivityProbeProvider, regionDetectorProvider);
  }

  /**
   * Each static inject method assigns one field directly with no check, so it can set a single
   * dependency without touching the other sixteen; passing null just stores null.
   */
  public static void injectXrayEngine(VpnForegroundService instance, XrayEngine xrayEngine) {
    instance.xrayEngine = xrayEngine;
  }

  public static void injectDoubleVpnManager(VpnForegroundService instance,
      DoubleVpnManager doubleVpnManager) {
    instance.doubleVpnManager = doubleVpnManager;
  }

  public static void injectCloakEngine(VpnForegroundService instance, CloakEngine cloakEngine) {
    instance.cloakEngine = cloakEngine;
  }

  public static void injectTun2socksEngine(VpnForegroundService instance,
      Tun2socksEngine tun2socksEngine) {
    instance.tun2socksEngine = tun2socksEngine;
  }

  public static void injectSshTunnelEngine(VpnForegroundService instance,
      SshTunnelEngine sshTunnelEngine) {
    instance.sshTunnelEngine = sshTunnelEngine;
  }

  public static void injectTrustTunnelEngine(VpnForegroundService instance,
      TrustTunnelEngine trustTunnelEngine) {
    instance.trustTunnelEngine = trustTunnelEngine;
  }

  public static void injectSmartSelector(VpnForegroundService instance,
      SmartProtocolSelector smartSelector) {
    instance.smartSelector = smartSelector;
  }

  public static void injectNotificationController(VpnForegroundService instance,
      NotificationController notificationController) {
    instance.notificationController = notificationController;
  }

  public static void injectTrafficMonitor(VpnForegroundService instance,
      TrafficMonitor trafficMonitor) {
    instance.trafficMonitor = trafficMonitor;
  }

  public static void injectVpnHotspotManager(VpnForegroundService instance,
      VpnHotspotManager vpnHotspotManager) {
    instance.vpnHotspotManager = vpnHotspotManager;
  }

  /**
   * Same direct assignment as every other setter; renaming the serverProber field in
   * VpnForegroundService, or making it private, stops this line from compiling.
   */
  public static void injectServerProber(VpnForegroundService instance, ServerProber serverProber) {
    instance.serverProber = serverProber;
  }

  public static void injectServerCache(VpnForegroundService instance, ServerCache serverCache) {
    instance.serverCache = serverCache;
  }

  public static void injectDynamicServerResolver(VpnForegroundService instance,
      DynamicServerResolver dynamicServerResolver) {
    instance.dynamicServerResolver = dynamicServerResolver;
  }

  public static void injectServerHealthClient(VpnForegroundService instance,
      ServerHealthClient serverHealthClient) {
    instance.serverHealthClient = serverHealthClient;
  }

  public static void injectConnectionReporter(VpnForegroundService instance,
      ConnectionReporter connectionReporter) {
    instance.connectionReporter = connectionReporter;
  }

  public static void injectIranConnectivityProbe(VpnForegroundService instance,
      IranConnectivityProbe iranConnectivityProbe) {
    instance.iranConnectivityProbe = iranConnectivityProbe;
  }

  /**
   * Takes the util-package type; the import above is what lets this setter and the
   * regionDetectorProvider field compile.
   */
  public static void injectRegionDetector(VpnForegroundService instance,
      RegionDetector regionDetector) {
    instance.regionDetector = regionDetector;
  }
}
