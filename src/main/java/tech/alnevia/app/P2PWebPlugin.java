package tech.alnevia.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puente con la web de P2P Manager.
 *
 * Registra un canal de mensajes en la WebView e inyecta, en las páginas del origen de la app, un script que define
 * `window.__p2pAndroid` y pasa a la app el color de tema y los archivos exportados.
 */
@CapacitorPlugin(name = "P2PWeb")
public class P2PWebPlugin extends Plugin {
  private static final String TAG = "P2PWeb";

  /** Nombre bajo el que la web encuentra el objeto. */
  private static final String JS_OBJECT = "p2pAndroidBridge";

  // Origen de la app (ej. "https://localhost"): el único desde el que se acepta algo.
  private String appOrigin;
  private FileExports files;
  /** Último color de tema pedido por la web; se vuelve a aplicar tras un cambio de configuración. */
  private Integer themeColor;

  @Override
  public void load() {
    WebView webView = bridge.getWebView();
    appOrigin = originOf(bridge.getServerUrl());
    // Sin WebView o sin origen no se registra nada.
    if (webView == null || appOrigin == null) return;

    files = new FileExports(getActivity());

    // Descargas que la WebView no resuelve sola: se abren fuera de la app.
    webView.setDownloadListener((url, agent, disposition, mime, size) -> openDownloadExternally(url));

    // The listener and the script share this single-origin rule, so pages from any other origin
    // get neither the object nor the script.
    Set<String> originRules = Collections.singleton(appOrigin);

    // Canal principal. Si la versión del WebView no lo sostiene, la app sigue andando (no hay archivos ni color de tema dinámico).
    boolean channelOk = false;
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      try {
        WebViewCompat.addWebMessageListener(webView, JS_OBJECT, originRules, this::onWebMessage);
        channelOk = true;
      } catch (RuntimeException e) {
        Log.w(TAG, "No se pudo abrir el canal de mensajes de la web", e);
      }
    }
    // El script se instala siempre que el WebView sepa añadir script al inicio: aun sin canal de mensajes deja
    // definido __p2pAndroid.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      try {
        // Without the channel the script still defines __p2pAndroid, with files set to false.
        WebViewCompat.addDocumentStartJavaScript(webView, pageScript(hasFirebase()), originRules);
      } catch (RuntimeException e) {
        Log.w(TAG, "No se pudo inyectar el script de la app", e);
      }
    } else {
      // channelOk is only reported here and does not change behaviour.
      Log.w(TAG, "El WebView no soporta DOCUMENT_START_SCRIPT (canal de mensajes: " + channelOk + ")");
    }
  }

  @Override
  protected void handleOnConfigurationChanged(Configuration newConfig) {
    super.handleOnConfigurationChanged(newConfig);
    // Reaplica el color de tema sobre las franjas tras el cambio de configuración.
    bridge.executeOnMainThread(this::applyThemeColor);
  }

  @Override
  protected void handleOnDestroy() {
    super.handleOnDestroy();
    // files is null when load returned early because there was no WebView or origin.
    if (files != null) files.shutdown();
  }

  /** Mensajes de la web; se filtra por marco principal, origen y formato antes de hacerles caso. */
  private void onWebMessage(WebView view, WebMessageCompat message, Uri source, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
    if (!isMainFrame || source == null || !appOrigin.equals(originOf(source.toString()))) return;
    // The script always posts a string, so other message types come from nothing it sends.
    if (message.getType() != WebMessageCompat.TYPE_STRING) return;
    String text = message.getData();
    if (text == null) return;

    // Cabecera JSON y cuerpo (base64 para "file", sin el prefijo data:) separados por la primera línea nueva.
    int split = text.indexOf('\n');
    String header = split >= 0 ? text.substring(0, split) : text;
    JSONObject meta;
    try {
      meta = new JSONObject(header);
    } catch (JSONException e) {
      Log.w(TAG, "Mensaje de la web inválido", e);
      return;
    }

    // optString returns "" for a missing key, so messages without "t" or with an unknown type are
    // ignored.
    switch (meta.optString("t")) {
      case "theme":
        setThemeColor(meta.optString("color"));
        break;
      case "file":
        // The page sends tooBig, with an empty body, for blobs over MAX_BYTES in the script (30 *
        // 1024 * 1024 = 31,457,280 bytes). Only a toast is shown then.
        if (meta.optBoolean("tooBig")) {
          Toast.makeText(getContext(), R.string.file_too_big, Toast.LENGTH_LONG).show();
        } else {
          // JSON.stringify never emits a raw newline, so the first '\n' always ends the header.
          // With no newline the body is empty.
          String base64 = split >= 0 ? text.substring(split + 1) : "";
          files.handle(meta.optString("mode"), meta.optString("name"), meta.optString("type"), base64);
        }
        break;
    }
  }

  /** Recibe un color (#RRGGBB, #AARRGGBB o nombre) -> lo vuelca a las franjas del sistema. Forma inválida -> se ignora. */
  private void setThemeColor(String value) {
    int color;
    try {
      color = Color.parseColor(value.trim());
    } catch (IllegalArgumentException e) {
      return; // Forma inválida: se ignora.
    }
    // Forzar alfa opaco.
    color = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
    themeColor = color;
    applyThemeColor();
  }

  /**
   * Vuelca el color sobre el fondo de la ventana, las barras del sistema (hasta API 34) y la WebView, y elige el
   * color de los iconos de las barras según la luminancia.
   */
  private void applyThemeColor() {
    if (themeColor == null || getActivity() == null) return;
    int color = themeColor;
    Window window = getActivity().getWindow();

    window.getDecorView().setBackgroundColor(color);
    // From API 35 the bars are drawn edge to edge and these setters no longer paint them. The
    // decor background set above shows through instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      window.setStatusBarColor(color);
      window.setNavigationBarColor(color);
    }
    WebView webView = bridge.getWebView();
    if (webView != null) webView.setBackgroundColor(color);

    // Color claro -> iconos oscuros.
    boolean light = ColorUtils.calculateLuminance(color) > 0.4;
    WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(light);
    WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightNavigationBars(light);
  }

  /**
   * Descargas que el WebView entrega al listener: sólo se abre fuera de la app una URL con esquema http(s); para
   * lo demás se avisa que no se admite.
   */
  private void openDownloadExternally(String url) {
    Uri uri = url == null ? null : Uri.parse(url);
    // A null URL or one without a scheme becomes "", which falls into the unsupported branch.
    String scheme = uri == null || uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    if (!"https".equals(scheme) && !"http".equals(scheme)) {
      Toast.makeText(getContext(), R.string.download_unsupported, Toast.LENGTH_LONG).show();
      return;
    }
    try {
      getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
    } catch (ActivityNotFoundException e) {
      Toast.makeText(getContext(), R.string.download_unsupported, Toast.LENGTH_LONG).show();
    }
  }

  /** Origen (esquema://host[:puerto]) de una URL, en minúsculas. */
  private static String originOf(String url) {
    if (url == null) return null;
    Uri uri = Uri.parse(url);
    // Opaque or relative URLs such as "about:blank" have no authority and yield null.
    if (uri.getScheme() == null || uri.getAuthority() == null || uri.getAuthority().isEmpty()) return null;
    return uri.getScheme().toLowerCase(Locale.ROOT) + "://" + uri.getAuthority().toLowerCase(Locale.ROOT);
  }

  private boolean hasFirebase() {
    // La string sólo existe si la app se compiló con la configuración de Firebase.
    return getContext().getResources().getIdentifier("google_app_id", "string", getContext().getPackageName()) != 0;
  }

  /**
   * Script que se inyecta al inicio de cada documento del origen de la app, con el nombre del objeto del canal y
   * la disponibilidad de FCM ya sustituidos.
   */
  private static String pageScript(boolean fcm) {
    // The script returns early if __p2pAndroid already exists, so it runs at most once per
    // document. When the channel object is missing, files is false and no hooks are installed. The
    // blob map keeps at most 32 entries and evicts the oldest first.
    String template = "(function () {\n  'use strict';\n  if (window.__p2pAndroid) return;\n  var bridge "
        + "= window.__OBJ__;\n  var ok = !!(bridge && typeof bridge.postMessage === 'function');\n  try "
        + "{\n    Object.defineProperty(window, '__p2pAndroid', { value: Object.freeze({ fcm: __FCM__, files: ok "
        + "}) });\n  } catch (e) { /* nada */ }\n  if (!ok) return;\n\n  function post(header, body) {\n    "
        + "try { bridge.postMessage(JSON.stringify(header) + '\\n' + (body || '')); }\n    catch (e) { try "
        + "{ console.warn('[P2P] No se pudo avisar a la app', e); } catch (_) { /* nada */ } }\n  }\n\n  // ---- "
        + "Color de las franjas: sigue a <meta name=\"theme-color\"> ----\n  var lastColor = '';\n  function "
        + "themeColor() {\n    var metas = document.querySelectorAll('meta[name=\"theme-color\"]');\n    for (var "
        + "i = 0; i < metas.length; i++) {\n      var media = metas[i].getAttribute('media');\n      try { if "
        + "(media && window.matchMedia && !window.matchMedia(media).matches) continue; } catch (e) { continue; "
        + "}\n      var c = (metas[i].getAttribute('content') || '').trim();\n      if (c) return c;\n    }\n   "
        + " return '';\n  }\n  function syncTheme() {\n    var c = themeColor();\n    if (c && c !== lastColor) "
        + "{ lastColor = c; post({ t: 'theme', color: c }); }\n  }\n  function watchTheme() {\n    syncTheme();\n"
        + "    try {\n      new MutationObserver(syncTheme).observe(document.head || "
        + "document.documentElement,\n        { subtree: true, childList: true, attributes: true, "
        + "attributeFilter: ['content', 'media'] });\n    } catch (e) { /* nada */ }\n    try { "
        + "window.matchMedia('(prefers-color-scheme: dark)').addEventListener('change', syncTheme); } catch "
        + "(e) { /* nada */ }\n  }\n  if (document.readyState === 'loading') "
        + "document.addEventListener('DOMContentLoaded', watchTheme);\n  else watchTheme();\n\n  // ---- "
        + "Archivos exportados ----\n  var blobs = new Map(), MAX = 32, MAX_BYTES = 30 * 1024 * 1024;\n  var "
        + "origCreate = URL.createObjectURL, origRevoke = URL.revokeObjectURL;\n  URL.createObjectURL = "
        + "function (obj) {\n    var u = origCreate.apply(URL, arguments);\n    try {\n      if (typeof Blob !== "
        + "'undefined' && obj instanceof Blob) {\n        blobs.set(u, obj);\n        if (blobs.size > MAX) "
        + "blobs.delete(blobs.keys().next().value);\n      }\n    } catch (e) { /* nada: la descarga cae al "
        + "fetch de respaldo */ }\n    return u;\n  };\n  URL.revokeObjectURL = function (u) {\n    "
        + "blobs.delete(String(u));\n    return origRevoke.apply(URL, arguments);\n  };\n\n  function "
        + "isBlobUrl(u) { return typeof u === 'string' && u.slice(0, 5) === 'blob:'; }\n\n  function send(href, "
        + "name, mode) {\n    var blob = blobs.get(href);\n    var got = blob ? Promise.resolve(blob) : "
        + "fetch(href).then(function (r) { return r.blob(); });\n    got.then(function (b) {\n      var head = "
        + "{ t: 'file', mode: mode, name: String(name || ''), type: b.type || '' };\n      if (b.size > "
        + "MAX_BYTES) { head.tooBig = true; post(head, ''); return null; }\n      return new Promise(function "
        + "(resolve, reject) {\n        var fr = new FileReader();\n        fr.onload = function () { "
        + "resolve(String(fr.result || '')); };\n        fr.onerror = function () { reject(fr.error); };\n     "
        + "   fr.readAsDataURL(b);\n      }).then(function (url) {\n        var i = url.indexOf(',');\n        "
        + "post(head, i >= 0 ? url.slice(i + 1) : '');\n      });\n    }).catch(function (e) {\n      try { "
        + "console.warn('[P2P] No se pudo pasar el archivo a la app', e); } catch (_) { /* nada */ }\n    });\n "
        + " }\n\n  var origClick = HTMLAnchorElement.prototype.click;\n  HTMLAnchorElement.prototype.click = "
        + "function () {\n    if (this.hasAttribute('download') && isBlobUrl(this.href)) {\n      "
        + "send(this.href, this.getAttribute('download'), 'download');\n      return;\n    }\n    return "
        + "origClick.apply(this, arguments);\n  };\n\n  document.addEventListener('click', function "
        + "(ev) {\n    var t = ev.target;\n    var a = t && t.closest ? t.closest('a[href]') : null;\n    if (!a "
        + "|| ev.defaultPrevented || !isBlobUrl(a.href)) return;\n    ev.preventDefault();\n    var dl = "
        + "a.hasAttribute('download');\n    send(a.href, dl ? a.getAttribute('download') : '', dl ? 'download' : "
        + "'open');\n  }, true);\n\n  var origOpen = window.open;\n  window.open = function (url) {\n    var u "
        + "= url == null ? '' : String(url);\n    if (isBlobUrl(u)) {\n      send(u, '', 'open');\n      return "
        + "null;\n    }\n    return origOpen.apply(window, arguments);\n  };\n})();\n";
    // String.replace swaps every occurrence. window.__OBJ__ becomes window.p2pAndroidBridge, so
    // this must stay the same name that was passed to addWebMessageListener.
    return template.replace("__OBJ__", JS_OBJECT).replace("__FCM__", fcm ? "true" : "false");
  }
}
