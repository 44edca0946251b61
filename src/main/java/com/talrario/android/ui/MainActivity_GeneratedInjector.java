/*
 * Declares the single method a component calls to inject MainActivity's dependencies.
 */
package com.talrario.android.ui;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
