package com.calvetia.ustad.DasadLatif;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Binder handed to clients in this process; holds the service weakly
public class LocalBinder<T>
  extends Binder
{
  public final WeakReference<T> serviceRef;

  public LocalBinder(T service)
  {
    this.serviceRef = new WeakReference<T>(service);
  }
}
