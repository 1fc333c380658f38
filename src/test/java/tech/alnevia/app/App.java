package tech.alnevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import tech.alnevia.stubs.WebViewProvider;

/** Starts the app as the device does, on the WebView provider stand-in, and waits for its threads. */
final class App {
  private App() {}

  static ActivityController<MainActivity> launch() {
    WebViewProvider.install();
    // FileProvider keeps each authority's folders for the life of the JVM; every test has folders of its own.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Runs the main looper until done holds; the plug-ins also work on threads of their own. */
  static void await(BooleanSupplier done) {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    if (!done.getAsBoolean()) throw new AssertionError("timed out");
  }
}
