/*
 * Hands a service object to clients in the same process.
 */
package com.zallerel.yirumadanrichardpiano;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for a service bound in the same process: the client takes the service from it.
 */
public class LocalBinder<T> extends Binder {

  /**
   * Weak, so the binder does not keep the service alive; get() returns null once it is collected.
   */
  public final WeakReference<T> service;

  public LocalBinder(T service) {
    this.service = new WeakReference<>(service);
  }
}
