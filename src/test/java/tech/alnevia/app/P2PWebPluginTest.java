/*
 * Checks P2PWeb by invoking its private onWebMessage directly, with the origin and frame the
 * WebView message channel would give, and by using the download listener and page script it
 * installs. Theme messages repaint the window, WebView and bar icons; file messages go through
 * FileExports, whose writing thread and dialog the tests wait on. Messages from another origin,
 * from a sub-frame or that aren't JSON must change nothing.
 */
package tech.alnevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.WindowCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** P2PWeb's jobs, fed the messages the page script posts, as the WebView's message channel hands them on. */
@RunWith(RobolectricTestRunner.class)
public class P2PWebPluginTest {
  /**
   * The origin the bridge loads; messages count only from here.
   */
  private static final Uri APP = Uri.parse("https://localhost/");

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private P2PWebPlugin plugin;
  private WebView webView;

  @Before
  public void launch() {
    controller = App.launch();
    activity = controller.get();
    plugin = (P2PWebPlugin) activity.getBridge().getPlugin("P2PWeb").getInstance();
    webView = activity.getBridge().getWebView();
  }

  /**
   * The reply proxy is null, since none of the messages tested here are answered.
   */
  private void post(String text, Uri source, boolean mainFrame) throws Exception {
    Method onWebMessage = P2PWebPlugin.class.getDeclaredMethod("onWebMessage", WebView.class,
        WebMessageCompat.class, Uri.class, boolean.class, JavaScriptReplyProxy.class);
    onWebMessage.setAccessible(true);
    onWebMessage.invoke(plugin, webView, new WebMessageCompat(text), source, mainFrame, null);
  }

  private void postFile(String mode, String name, String type, byte[] body) throws Exception {
    // A file message is a JSON header line, a newline, then the base64 body; NO_WRAP keeps the
    // body free of line breaks.
    post("{\"t\":\"file\",\"mode\":\"" + mode + "\",\"name\":\"" + name + "\",\"type\":\"" + type + "\"}\n"
        + Base64.encodeToString(body, Base64.NO_WRAP), APP, true);
  }

  private int decorColor() {
    return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
  }

  private boolean lightBars() {
    View decor = activity.getWindow().getDecorView();
    return WindowCompat.getInsetsController(activity.getWindow(), decor).isAppearanceLightStatusBars();
  }

  private AlertDialog awaitDialog() {
    // FileExports writes on its own thread and only then posts the dialog to the main thread, so
    // the looper must run until the dialog shows.
    App.await(() -> ShadowDialog.getLatestDialog() != null);
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static void click(AlertDialog dialog, int which) {
    dialog.getButton(which).performClick();
    // Idling runs whatever the button's click posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String text(AlertDialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test
  public void themeColourPaintsTheWindowAndPicksTheBarIcons() throws Exception {
    // #F5F5F5 is light, so the bar icons are switched to their dark form (light status bars).
    post("{\"t\":\"theme\",\"color\":\"#F5F5F5\"}", APP, true);
    assertEquals(Color.rgb(0xF5, 0xF5, 0xF5), decorColor());
    assertEquals(Color.rgb(0xF5, 0xF5, 0xF5), shadowOf(webView).getBackgroundColor());
    assertTrue(lightBars());

    post("{\"t\":\"theme\",\"color\":\"#102030\"}", APP, true);
    // A text that isn't a colour is ignored and leaves #102030, a dark colour, in place.
    post("{\"t\":\"theme\",\"color\":\"no es un color\"}", APP, true);
    assertEquals(Color.rgb(0x10, 0x20, 0x30), decorColor());
    assertFalse(lightBars());

    // A configuration change paints the last colour again.
    activity.getWindow().getDecorView().setBackgroundColor(Color.RED);
    Configuration rotated = new Configuration(activity.getResources().getConfiguration());
    rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
    controller.configurationChange(rotated);
    // Awaited, because the repaint may be posted rather than done inside configurationChange.
    App.await(() -> decorColor() == Color.rgb(0x10, 0x20, 0x30));
  }

  @Test
  public void downloadSavesTheFileAndOffersToShareIt() throws Exception {
    byte[] csv = "fecha,monto\n2026-12-01,150.00\n".getBytes(StandardCharsets.UTF_8);
    postFile("download", "informe.csv", "text/csv", csv);
    AlertDialog dialog = awaitDialog();

    // "download" mode writes to the app's external Downloads folder under the name the page gave.
    File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "informe.csv");
    assertArrayEquals(csv, Files.readAllBytes(saved.toPath()));
    assertEquals(activity.getString(R.string.file_saved_title), text(dialog, androidx.appcompat.R.id.alertTitle));
    assertEquals(activity.getString(R.string.file_saved_message, "informe.csv"), text(dialog, android.R.id.message));
    assertEquals(activity.getString(R.string.file_close),
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

    click(dialog, DialogInterface.BUTTON_NEUTRAL);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // The authority is the package name plus ".fileprovider", as FileExports.offer builds it.
    assertEquals("content://tech.alnevia.app.fileprovider/downloads/informe.csv",
        send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
  }

  @Test
  public void openHandsTheFileToAnotherAppOrSaysThereIsNone() throws Exception {
    // With an empty name, FileExports makes one from its default name and the type; "open" mode
    // writes to the cache folder.
    postFile("open", "", "application/pdf", new byte[] {'%', 'P', 'D', 'F'});
    AlertDialog dialog = awaitDialog();
    assertEquals(activity.getString(R.string.file_ready_title), text(dialog, androidx.appcompat.R.id.alertTitle));

    click(dialog, DialogInterface.BUTTON_POSITIVE);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/pdf", view.getType());
    assertTrue(view.getData().toString().startsWith("content://tech.alnevia.app.fileprovider/cache/"));
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    // With this set, Robolectric throws ActivityNotFoundException for an intent that nothing
    // resolves, which open turns into the file_no_app toast.
    shadowOf(activity.getApplication()).checkActivities(true);
    click(dialog, DialogInterface.BUTTON_POSITIVE);
    assertEquals(activity.getString(R.string.file_no_app), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aFileTooBigOrNotBase64IsNotWritten() throws Exception {
    // A header marked tooBig carries no body, and the toast appears at once, with no wait, so no
    // writing thread is involved.
    post("{\"t\":\"file\",\"mode\":\"download\",\"name\":\"grande.zip\",\"type\":\"\",\"tooBig\":true}\n", APP, true);
    assertEquals(activity.getString(R.string.file_too_big), ShadowToast.getTextOfLatestToast());

    // A lone "Q" is not valid base64; FileExports decodes before creating the file, so the failure
    // leaves no file and shows no dialog.
    post("{\"t\":\"file\",\"mode\":\"download\",\"name\":\"roto.txt\",\"type\":\"text/plain\"}\nQ", APP, true);
    App.await(() -> activity.getString(R.string.file_error).equals(ShadowToast.getTextOfLatestToast()));
    // The folder starts empty, because App.launch clears FileProvider's cache and each test has
    // folders of its own.
    assertEquals(0, activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).list().length);
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void downloadsTheWebViewCannotHandleOpenOutsideOnlyOverHttp() {
    // An https link the WebView can't download is handed to another app as ACTION_VIEW.
    shadowOf(webView).getDownloadListener().onDownloadStart("https://example.com/a.pdf", "", "", "", 0);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.com/a.pdf", view.getDataString());

    // A blob: URL is not http(s), so nothing is started and the user is told instead.
    shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://localhost/1", "", "", "", 0);
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals(activity.getString(R.string.download_unsupported), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void messagesFromElsewhereOrNotJsonAreIgnored() throws Exception {
    int before = decorColor();
    // The same theme message is dropped from another origin, from a sub-frame and as plain text.
    post("{\"t\":\"theme\",\"color\":\"#FFFFFF\"}", Uri.parse("https://otro.example/"), true);
    post("{\"t\":\"theme\",\"color\":\"#FFFFFF\"}", APP, false);
    post("t=theme", APP, true);
    assertEquals(before, decorColor());
  }

  @Test
  public void pageScriptTalksThroughTheChannelObject() throws Exception {
    Method pageScript = P2PWebPlugin.class.getDeclaredMethod("pageScript", boolean.class);
    pageScript.setAccessible(true);
    // pageScript is static, hence the null receiver; with true, the script's options include "fcm:
    // true".
    String script = (String) pageScript.invoke(null, true);
    assertTrue(script.contains("var bridge = window.p2pAndroidBridge;"));
    assertTrue(script.contains("fcm: true"));
  }
}
