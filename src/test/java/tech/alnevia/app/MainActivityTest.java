/*
 * Launches the app under Robolectric and checks the start: the origin the bridge's WebView loaded,
 * both plug-ins found by the ids the web uses, and the download listener that P2PWeb puts on the
 * WebView.
 */
package tech.alnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** The start: the bridge loads the app's origin and both plug-ins, and P2PWeb's load() hooks the WebView. */
  @Test
  public void startsTheBridgeWithBothPlugins() {
    Bridge bridge = App.launch().get().getBridge();
    String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
    // The printed ids come from getPlugin, so this line also looks up both plug-ins by the names
    // the page calls them by.
    System.out.println("WebView loaded " + url + "; plug-ins loaded: "
        + bridge.getPlugin("P2PWeb").getId() + ", " + bridge.getPlugin("P2PBiometric").getId());
    assertEquals("https://localhost", url);
    assertNotNull(shadowOf(bridge.getWebView()).getDownloadListener());
  }
}
