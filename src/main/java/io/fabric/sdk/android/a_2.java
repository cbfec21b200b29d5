/*
 * Forwards an Application's activity lifecycle events to subclasses of the nested hook class b,
 * and can later remove every forwarder it added. The constructor resolves the application context.
 * On API 14 or later it also creates an a_3 holder that keeps the application and a set of
 * registered wrappers. a(b) wraps the hooks in an ActivityLifecycleCallbacks, registers it and
 * records it in that set. a() unregisters each recorded wrapper and empties the set.
 */
package io.fabric.sdk.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public final class a_2 {
  private final Application a;
  private a_3 b;

  /**
   * Every hook defaults to a no-op. a(b) maps them to activity created, started, resumed, paused
   * and stopped, in that order.
   */
  public static abstract class b {
    public void a(Activity activity) {}

    public void b(Activity activity) {}

    public void c(Activity activity) {}

    public void d(Activity activity) {}

    public void e(Activity activity) {}
  }

  static final class a_3 {
    private final Application b;
    private final Set<Application.ActivityLifecycleCallbacks> a = new HashSet();

    a_3(Application application1) {
      this.b = application1;
    }
  }

  public a_2(Context context) {
    this.a = (Application) context.getApplicationContext();
    // registerActivityLifecycleCallbacks exists only from API 14, so older devices get no holder
    // and a(b) returns false.
    if (Build.VERSION.SDK_INT >= 14) {
      this.b = new a_3(this.a);
    }
  }

  public final boolean a(final b callbacks) {
    // Returns false without registering when there is no holder or no application.
    if (this.b == null || this.b.b == null) {
      return false;
    }
    // Forwards the application's activity lifecycle events to the given callbacks.
    Application.ActivityLifecycleCallbacks wrapper = new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        callbacks.a(activity);
      }

      @Override
      public void onActivityStarted(Activity activity) {
        callbacks.b(activity);
      }

      @Override
      public void onActivityResumed(Activity activity) {
        callbacks.c(activity);
      }

      @Override
      public void onActivityPaused(Activity activity) {
        callbacks.d(activity);
      }

      @Override
      public void onActivityStopped(Activity activity) {
        callbacks.e(activity);
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

      @Override
      public void onActivityDestroyed(Activity activity) {}
    };
    this.b.b.registerActivityLifecycleCallbacks(wrapper);
    this.b.a.add(wrapper);
    return true;
  }

  public final void a() {
    if (this.b != null) {
      for (Application.ActivityLifecycleCallbacks lifecycleCallbacks : this.b.a) {
        this.b.b.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
      }
      // Emptying the set after unregistering means a second a() call unregisters nothing, and
      // later a(b) calls start from a clean set.
      this.b.a.clear();
    }
  }
}
