/*
 * Drives each P2PBiometric method the way the page does, posting bridge messages to the
 * androidBridge JavaScript interface and reading each reply from the last script the WebView
 * evaluated. Each test starts with an empty in-memory Keystore and a fresh loopback backend whose
 * address reaches the plug-in through the p2p.server property; both must be in place before
 * App.launch. Methods that open the prompt are finished by touching or cancelling the fingerprint
 * sensor once it is waiting. The device is set up with a strong biometric and a secure lock
 * screen, and single tests change that.
 */
package tech.alnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import tech.alnevia.stubs.AndroidKeyStore;
import tech.alnevia.stubs.Backend;
import tech.alnevia.stubs.FingerprintSensor;

/** P2PBiometric's jobs, called as the web calls them through the bridge, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class P2PBiometricPluginTest {
  /**
   * The username carries spaces, yet the enroll test expects getStored to give "ana", so the
   * spaces don't reach storage; the password and session match the account the backend is given in
   * launch.
   */
  private static final String ENROLL =
      "{\"password\":\"h4sh\",\"authToken\":\"sesion-ana\",\"username\":\" ana \",\"label\":\"Pixel\"}";

  private Backend backend;
  private MainActivity activity;
  private ShadowBiometricManager biometrics;
  /**
   * Counts posted calls so that each call gets its own callback id, and answer can tell its reply
   * apart.
   */
  private int calls;

  @Before
  public void launch() throws Exception {
    AndroidKeyStore.install();
    // Port 0 lets the system pick a free port; url() then reads back the port actually bound.
    backend = new Backend(0).account("ana", "h4sh", "sesion-ana");
    System.setProperty("p2p.server", backend.url());
    activity = App.launch().get();
    // A strong biometric plus a secure lock screen is the state in which the prompt can open;
    // isAvailable takes both away in turn.
    biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
    biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
  }

  @After
  public void stop() {
    backend.stop();
    // Cleared so that a later test never reaches this test's stopped server.
    System.clearProperty("p2p.server");
  }

  /** Posts a call as the web page does; returns its callback id. */
  private String start(String method, String options) {
    // The pre-increment makes the first id "cb1".
    String id = "cb" + ++calls;
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{\"callbackId\":\"" + id + "\",\"pluginId\":\"P2PBiometric\",\"methodName\":\"" + method
            + "\",\"options\":" + options + ",\"type\":\"message\"}");
    return id;
  }

  /** The answer the bridge hands the page: the argument of window.Capacitor.fromNative(...). */
  private JSONObject answer(String id) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    // Only the most recent evaluated script is checked, so the wait ends once that script mentions
    // this call's id.
    App.await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript())
        .contains("\"callbackId\":\"" + id + "\""));
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    // For a script such as window.Capacitor.fromNative({"callbackId":"cb1",...}), the text between
    // the first '(' and the last ')' is the JSON object.
    return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
  }

  private JSONObject call(String method, String options) throws Exception {
    return answer(start(method, options));
  }

  /** Calls a method that opens the prompt, and puts a finger on the sensor. */
  private JSONObject touch(String method, String options) throws Exception {
    String id = start(method, options);
    // The touch is made only once the prompt is waiting on the sensor, so it can't arrive before
    // the prompt opens.
    App.await(FingerprintSensor::waiting);
    FingerprintSensor.touch();
    return answer(id);
  }

  @Test
  public void isAvailableReportsTheSensorOrWhyNot() throws Exception {
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
    JSONObject data = call("isAvailable", "{}").getJSONObject("data");
    assertTrue(data.getBoolean("available"));
    // The plug-in's "exchange" value is read as it stands.
    assertEquals(2, data.getInt("exchange"));
    assertEquals("fingerprint", data.getString("biometryType"));

    // With the sensor still present, an insecure lock screen alone gives "no_passcode".
    shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
    assertEquals("no_passcode", call("isAvailable", "{}").getJSONObject("data").getString("reason"));

    // The lock screen stays insecure from above, yet the reason becomes "no_hardware", so missing
    // hardware is reported ahead of a missing passcode.
    biometrics.setAuthenticatorType(BiometricManager.Authenticators.EMPTY_SET);
    biometrics.setCanAuthenticate(false);
    data = call("isAvailable", "{}").getJSONObject("data");
    assertFalse(data.getBoolean("available"));
    assertEquals("no_hardware", data.getString("reason"));
    assertEquals("none", data.getString("biometryType"));
  }

  @Test
  public void enrollStoresTheTokenThatUnlockExchangesAndClearForgets() throws Exception {
    JSONObject enrolled = touch("enroll", ENROLL).getJSONObject("data");
    assertTrue(enrolled.getBoolean("ok"));
    // The first device a fresh backend issues has id 1, because its counter starts at 0 and is
    // incremented before use.
    assertEquals(1, enrolled.getLong("id"));
    // expires_at is an ISO-8601 instant 90 days ahead, so it starts with the year; "20" holds for
    // any year from 2000 to 2099.
    assertTrue(enrolled.getString("expires_at").startsWith("20"));

    JSONObject stored = call("getStored", "{}").getJSONObject("data");
    assertTrue(stored.getBoolean("has"));
    assertEquals("ana", stored.getString("username"));

    // Unlock sends the stored device token to the backend's login, which opens a new session; that
    // session's token is the one returned under "login".
    JSONObject unlocked = touch("unlock", "{}").getJSONObject("data");
    assertEquals("ana", unlocked.getString("username"));
    assertEquals("ana", unlocked.getJSONObject("login").getString("username"));
    assertFalse(unlocked.getJSONObject("login").getString("token").isEmpty());

    assertTrue(call("clear", "{}").getJSONObject("data").getBoolean("ok"));
    assertFalse(call("getStored", "{}").getJSONObject("data").getBoolean("has"));
  }

  @Test
  public void enrollRefusesMissingDataAndAWrongPassword() throws Exception {
    // With no authToken the code is "error", not "http", so the plug-in refuses before asking the
    // server, which would have answered 401 for a missing session.
    assertEquals("error", call("enroll", "{\"password\":\"h4sh\",\"username\":\"ana\"}")
        .getJSONObject("error").getString("code"));

    // The backend answers 403 with a detail, and the plug-in passes the status on under data and
    // the detail on as the message.
    JSONObject refused = call("enroll", ENROLL.replace("h4sh", "otra")).getJSONObject("error");
    assertEquals("http", refused.getString("code"));
    assertEquals(403, refused.getJSONObject("data").getInt("status"));
    assertEquals("Contraseña incorrecta", refused.getString("message"));
  }

  @Test
  public void enrollCancelledAtThePromptRevokesTheIssuedToken() throws Exception {
    String id = start("enroll", ENROLL);
    App.await(FingerprintSensor::waiting);
    // The backend has already issued a token when the prompt is cancelled.
    FingerprintSensor.cancel();
    assertEquals("cancelled", answer(id).getJSONObject("error").getString("code"));
    // The revocation happens after the reply, so the test waits until the backend holds no live
    // token.
    App.await(() -> backend.live() == 0);
    assertFalse(call("getStored", "{}").getJSONObject("data").getBoolean("has"));
  }

  @Test
  public void unlockWithARevokedTokenWipesTheEntry() throws Exception {
    // Revoked on the server only; the device still holds the token, and the backend's login then
    // refuses it with 401, which the plug-in reports as "gone".
    backend.revoke(touch("enroll", ENROLL).getJSONObject("data").getLong("id"));
    assertEquals("gone", touch("unlock", "{}").getJSONObject("error").getString("code"));
    assertFalse(call("getStored", "{}").getJSONObject("data").getBoolean("has"));
  }
}
