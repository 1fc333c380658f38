package tech.alnevia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Archivos que exporta la web: se escriben fuera del hilo principal y se ofrecen para abrir o compartir por el
 * FileProvider de la app.
 */
class FileExports {
  private static final String TAG = "P2PFiles";
  private static final String DEFAULT_TYPE = "application/octet-stream";
  /** Nombre para los archivos que la web manda sin nombre (modo "open"). */
  private static final String DEFAULT_NAME = "archivo";

  private final Activity activity;
  private final ExecutorService io = Executors.newSingleThreadExecutor();

  FileExports(Activity activity) {
    this.activity = activity;
  }

  /**
   * Corre en el hilo principal. "download" guarda el archivo en las Descargas de la app; cualquier otro modo
   * ("open") lo deja en la caché. Después se ofrece abrirlo o compartirlo.
   */
  void handle(String mode, String name, String type, String base64) {
    String mime = type.isEmpty() ? typeOf(name) : type;
    boolean download = "download".equals(mode);
    File dir = download ? activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) : activity.getCacheDir();
    // Sólo el nombre final: una ruta en el nombre no saca el archivo de su carpeta.
    File file = new File(dir, new File(name.isEmpty() ? defaultName(mime) : name).getName());
    io.execute(() -> {
      // Se decodifica antes de abrir el archivo: un cuerpo que no es base64 (IllegalArgumentException) no deja nada.
      try {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        try (OutputStream out = new FileOutputStream(file)) {
          out.write(bytes);
        }
      } catch (IOException | IllegalArgumentException e) {
        Log.w(TAG, "No se pudo guardar el archivo exportado", e);
        activity.runOnUiThread(() -> toast(R.string.file_error));
        return;
      }
      activity.runOnUiThread(() -> offer(file, mime, download));
    });
  }

  /** Detiene la escritura de archivos; lo que ya estaba en cola termina. */
  void shutdown() {
    io.shutdown();
  }

  private void offer(File file, String type, boolean download) {
    if (activity.isDestroyed()) return;
    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    new AlertDialog.Builder(activity)
        .setTitle(download ? R.string.file_saved_title : R.string.file_ready_title)
        .setMessage(activity.getString(download ? R.string.file_saved_message : R.string.file_ready_message,
            file.getName()))
        .setPositiveButton(R.string.file_open, (dialog, which) -> open(uri, type))
        .setNeutralButton(R.string.file_share, (dialog, which) -> share(uri, type))
        .setNegativeButton(R.string.file_close, null)
        .show();
  }

  private void open(Uri uri, String type) {
    Intent view = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, type)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      activity.startActivity(view);
    } catch (ActivityNotFoundException e) {
      toast(R.string.file_no_app);
    }
  }

  private void share(Uri uri, String type) {
    Intent send = new Intent(Intent.ACTION_SEND)
        .setType(type)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    activity.startActivity(Intent.createChooser(send, activity.getString(R.string.file_share_title)));
  }

  private void toast(int message) {
    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
  }

  /** Tipo por la extensión del nombre; sin extensión conocida, binario genérico. */
  private static String typeOf(String name) {
    int dot = name.lastIndexOf('.');
    String type = dot < 0 ? null
        : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    return type == null ? DEFAULT_TYPE : type;
  }

  private static String defaultName(String type) {
    String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
    return ext == null ? DEFAULT_NAME : DEFAULT_NAME + "." + ext;
  }
}
