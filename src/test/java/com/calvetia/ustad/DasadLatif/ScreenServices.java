/*
 * Creates one AudioService and one AudioCacheService and registers their binders with the
 * Robolectric application, so that a bindService call with a matching intent connects to these
 * instances. register clears two static fields first, so it must run before any screen under test
 * is built.
 */
package com.calvetia.ustad.DasadLatif;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

// Lets the screens bind to real instances of their services, as the host would; statics of earlier tests go
final class ScreenServices
{
  AudioService audioService;
  AudioCacheService cacheService;

  static ScreenServices register()
  {
    // Clearing the broadcast manager singleton drops receivers that earlier tests' activities
    // registered.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
    Application app = RuntimeEnvironment.getApplication();
    ScreenServices services = new ScreenServices();
    services.audioService = Robolectric.buildService(AudioService.class).create().get();
    services.cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    // Binding is matched by intent, so this action and component must equal what the screens use
    // when they bind; the cache intent has no action.
    Intent audioIntent = new Intent("com.calvetia.ustad.DasadLatif.audio.action.START", null, app, AudioService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioIntent, new ComponentName(app, AudioService.class), services.audioService.onBind(audioIntent));
    Intent cacheIntent = new Intent(app, AudioCacheService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, new ComponentName(app, AudioCacheService.class), services.cacheService.onBind(cacheIntent));
    return services;
  }
}
