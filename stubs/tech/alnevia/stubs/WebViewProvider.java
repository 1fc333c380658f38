package tech.alnevia.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView provider, which Robolectric has none of: the bridge asks it for the
 * ServiceWorkerController (whose getInstance() throws without it) and for the installed WebView package.
 */
@Implements(ServiceWorkerController.class)
public class WebViewProvider {
  /** Names an installed WebView package, as a device with a current WebView does; call before each launch. */
  public static void install() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
