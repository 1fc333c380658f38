package tech.alnevia.app;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "P2PBiometric")
public class P2PBiometricPlugin extends Plugin {

    private static final String TAG = "P2PBiometric";
    private static final String PREFS = "p2p_bio";
    private static final String PREF_DATA = "data";
    private static final String PREF_IV = "iv";
    private static final String PREF_USER = "username";

    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "p2p_bio_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Decryption must use the same tag length that encryption produced. Encryption's init passes
     * no parameters and relies on the provider's 128-bit default.
     */
    private static final int GCM_TAG_BITS = 128;
    private static final String SERVER = "https://api.backend.example";

    /** Solo biometría fuerte (BIOMETRIC_STRONG), tanto en el prompt como en la clave. */
    private static final int STRONG = BiometricManager.Authenticators.BIOMETRIC_STRONG;

    /** Versión del contrato nativo que isAvailable informa al JS. */
    private static final int CONTRACT = 2;

    /** Un solo prompt a la vez: guarda el call que lo posee. */
    private final AtomicReference<PluginCall> promptOwner = new AtomicReference<>(null);
    /**
     * A single thread runs requests in submit order, so a queued revoke runs after the request
     * already in flight.
     */
    private final ExecutorService net = Executors.newSingleThreadExecutor();

    /** Trabajo que revierte un prompt si falla o se cancela (ver enroll). */
    private final Map<PluginCall, Runnable> failHooks = new HashMap<>();

    /**
     * After shutdown, tasks already queued still run, but a new execute() throws
     * RejectedExecutionException.
     */
    @Override
    protected void handleOnDestroy() {
        // Cerrar el executor de red.
        net.shutdown();
    }

    // ---------------------------------------------------------------------
    // isAvailable
    // ---------------------------------------------------------------------
    @PluginMethod
    public void isAvailable(PluginCall call) {
        Context ctx = getContext();
        int can = BiometricManager.from(ctx).canAuthenticate(STRONG);
        String type = biometryType(ctx);
        JSObject out = new JSObject();
        String reason = unavailableReason(ctx, can);
        out.put("available", reason == null);
        // The client reads this field to learn which native contract version it is talking to.
        out.put("exchange", CONTRACT);
        // "none" is reported only for missing hardware. Other reasons keep the detected type.
        out.put("biometryType", "no_hardware".equals(reason) ? "none" : type);
        if (reason != null) out.put("reason", reason);
        call.resolve(out);
    }

    // ---------------------------------------------------------------------
    // getStored — hay ingreso guardado si están los datos y su clave existe
    // ---------------------------------------------------------------------
    @PluginMethod
    public void getStored(PluginCall call) {
        SharedPreferences p = prefs();
        // Solo se revisa la clave si no hay un prompt en curso. Clave ausente:
        // se olvidan los datos; clave ilegible: se borra todo; cualquier otro
        // error se toma como transitorio y el ingreso queda.
        boolean has = p.contains(PREF_DATA) && p.contains(PREF_IV);
        // Skipping the check while a prompt is owned keeps this read from clearing prefs or the
        // key that an enroll or unlock in progress is using.
        if (has && promptOwner.get() == null) {
            try {
                // An absent key leaves nothing in the Keystore to delete, so only the prefs are
                // cleared. An unreadable key also has its entry deleted through wipe().
                if (existingKey() == null) {
                    clearPrefs();
                    has = false;
                }
            } catch (UnrecoverableKeyException unreadableKey) {
                Log.w(TAG, "Clave de la huella ilegible: se borra el ingreso guardado", unreadableKey);
                wipe();
                has = false;
            } catch (Exception e) {
                // Transitorio: el ingreso queda de pie.
                Log.w(TAG, "No se pudo consultar la clave de la huella", e);
            }
        }
        JSObject out = new JSObject();
        out.put("has", has);
        // The username is reported only when an entry counts as stored. Otherwise it is null.
        out.put("username", orNull(has ? p.getString(PREF_USER, null) : null));
        call.resolve(out);
    }

    // ---------------------------------------------------------------------
    // enroll — servidor emite un ingreso → prompt con cripto → se guarda
    // cifrado
    // ---------------------------------------------------------------------
    @PluginMethod
    public void enroll(PluginCall call) {
        final String password = call.getString("password");
        final String authToken = call.getString("authToken");
        final String username = call.getString("username");
        final String label = clip(call.getString("label"), MAX_LABEL);
        // The label is optional and may be empty after clipping. The username must be non-blank
        // and is stored trimmed.
        if (!present(password, MAX_SECRET) || !present(authToken, MAX_SECRET)
                || username == null || username.trim().isEmpty()) {
            call.reject("Faltan datos para activar el ingreso con huella", ERROR);
            return;
        }

        // Rechazo anticipado, antes de tocar el backend.
        BiometricManager bm = BiometricManager.from(getContext());
        String reason = unavailableReason(getContext(), bm.canAuthenticate(STRONG));
        if (reason != null) {
            call.reject("La huella no está disponible en este celular (" + reason + ")", UNAVAILABLE);
            return;
        }

        // Un solo prompt a la vez.
        if (!claimPrompt(call)) return;

        net.execute(() -> {
            // 1) El servidor emite un ingreso para este dispositivo.
            final Reply resp;
            try {
                JSONObject out = new JSONObject()
                    .put("password", password)
                    .put("hashed", true)
                    .put("platform", "android")
                    .put("label", label);
                resp = post("/api/auth/device/enable", out, authToken);
            } catch (IOException | JSONException ioErr) {
                // Sin respuesta no se sabe si el servidor emitió un ingreso: no
                // se revoca nada.
                finishReject(call, "No hay conexión con el servidor", NETWORK, null);
                return;
            }
            if (!resp.ok()) {
                finishReject(call,
                    resp.detail("No se pudo activar el ingreso con huella"), HTTP, null, resp.statusData());
                return;
            }
            final String token = resp.json.optString("token", "");
            final long id = resp.json.optLong("id", 0);
            // opt gives null when the key is absent and JSONObject.NULL when it is explicit. Both
            // are sent to JS as null, and any other JSON value passes through unchanged.
            final Object expiresAt = resp.json.opt("expires_at");
            if (token.isEmpty()) {
                finishReject(call, "El servidor no devolvió el ingreso", ERROR, null);
                return;
            }

            // 2) Si la activación se frustra después, se revoca en el servidor
            // el ingreso emitido (por id).
            final Runnable revoke = () -> net.execute(() -> revoke(id, authToken));

            final Cipher cipher;
            try {
                cipher = encryptCipher();
            } catch (Exception e) {
                revoke.run();
                finishReject(call, "No se pudo preparar la clave de la huella", UNAVAILABLE, e);
                return;
            }

            authenticate(call, cipher,
                getContext().getString(R.string.bio_enroll_title),
                getContext().getString(R.string.bio_enroll_subtitle),
                /*confirm*/ true, /*isUnlock*/ false, revoke, c -> {
                    byte[] enc = c.doFinal(token.getBytes(StandardCharsets.UTF_8));
                    // The provider picks the IV at encrypt init. It must be stored next to the
                    // ciphertext for decryption.
                    byte[] iv = c.getIV();
                    // Si no se puede guardar, se lanza para que el hook revoque
                    // el ingreso emitido.
                    if (!prefs()
                            .edit()
                            .putString(PREF_DATA, Base64.encodeToString(enc, Base64.NO_WRAP))
                            .putString(PREF_IV, Base64.encodeToString(iv, Base64.NO_WRAP))
                            .putString(PREF_USER, username.trim())
                            .commit()) {
                        throw new IllegalStateException("No se pudieron escribir las preferencias");
                    }
                    JSObject out = new JSObject();
                    out.put("ok", true);
                    out.put("id", id);
                    out.put("expires_at", expiresAt == null ? JSONObject.NULL : expiresAt);
                    return out;
                });
        });
    }

    // ---------------------------------------------------------------------
    // unlock — prompt con cripto → descifra token → cambiar por sesión
    // ---------------------------------------------------------------------
    @PluginMethod
    public void unlock(PluginCall call) {
        // The prompt is claimed first. Every exit after this must go through
        // finishReject/finishResolve, or the owner is never released and later prompts are
        // refused.
        if (!claimPrompt(call)) return;

        SharedPreferences p = prefs();
        final String data = p.getString(PREF_DATA, null);
        final String ivStr = p.getString(PREF_IV, null);
        final String username = p.getString(PREF_USER, null);
        if (data == null || ivStr == null) {
            finishReject(call, "No hay ingreso con huella guardado en este celular", NOT_FOUND, null);
            return;
        }

        final byte[] enc;
        final Cipher cipher;
        // KeyPermanentlyInvalidatedException is caught before InvalidKeyException because it is a
        // subclass. The reverse order would report "not_found" instead of "invalidated". A
        // malformed Base64 value throws IllegalArgumentException and is treated as unreadable.
        try {
            enc = Base64.decode(data, Base64.NO_WRAP);
            byte[] iv = Base64.decode(ivStr, Base64.NO_WRAP);
            SecretKey key = existingKey();
            if (key == null) {
                wipe();
                finishReject(call, "La clave de la huella ya no existe", NOT_FOUND, null);
                return;
            }
            cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
        } catch (KeyPermanentlyInvalidatedException inv) {
            // Cambiaron las huellas registradas: se borra el ingreso local.
            wipe();
            finishReject(call, "Cambiaron las huellas del celular", INVALIDATED, null);
            return;
        } catch (UnrecoverableKeyException | InvalidKeyException
                 | InvalidAlgorithmParameterException | IllegalArgumentException bad) {
            // Selectivo a propósito: un error transitorio no borra un ingreso
            // válido.
            Log.w(TAG, "Ingreso con huella ilegible: se borra", bad);
            wipe();
            finishReject(call, "El ingreso con huella guardado ya no se puede leer", NOT_FOUND, null);
            return;
        } catch (Exception e) {
            // Transitorio: nunca se borra el ingreso por esto.
            finishReject(call, "No se pudo preparar la huella", ERROR, e);
            return;
        }

        authenticate(call, cipher,
            getContext().getString(R.string.bio_unlock_title),
            getContext().getString(R.string.bio_unlock_subtitle),
            /*confirm*/ false, /*isUnlock*/ true, null, c -> {
                String token = new String(c.doFinal(enc), StandardCharsets.UTF_8);
                // Network I/O cannot run on the main thread, so the exchange is queued on net.
                // Returning null leaves the call owned until exchange() settles it.
                net.execute(() -> exchange(call, token, username));
                return null; // el exchange resuelve/rechaza por su cuenta
            });
    }

    /**
     * Cambia el token descifrado por una sesión. Corre en {@link #net}. Un 401
     * borra el ingreso local; otros errores no lo borran.
     */
    private void exchange(PluginCall call, String token, String username) {
        final Reply resp;
        try {
            JSONObject out = new JSONObject().put("token", token);
            resp = post("/api/auth/device/login", out, null);
        } catch (IOException | JSONException ioErr) {
            finishReject(call, "No hay conexión con el servidor", NETWORK, null);
            return;
        }
        // 401 is tested before ok(). Only this status deletes the local entry; any other failure
        // keeps it for another try.
        if (resp.status == 401) {
            wipe();
            finishReject(call, resp.detail("El ingreso con huella venció o fue desactivado. Entrá con tu contraseña."), GONE, null);
            return;
        }
        if (!resp.ok()) {
            finishReject(call, resp.detail("No se pudo entrar con la huella"), HTTP, null, resp.statusData());
            return;
        }
        JSObject out = new JSObject();
        try {
            out.put("login", JSObject.fromJSONObject(resp.json));
        } catch (JSONException e) {
            finishReject(call, "Respuesta inválida del servidor", ERROR, null);
            return;
        }
        out.put("username", orNull(username));
        finishResolve(call, out);
    }

    // ---------------------------------------------------------------------
    // clear — borra token cifrado + prefs + clave
    // ---------------------------------------------------------------------
    @PluginMethod
    public void clear(PluginCall call) {
        wipe();
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }

    // =====================================================================
    // Coordinación del prompt
    // =====================================================================

    /** Registra call como dueño del prompt; rechaza y devuelve false si ya hay otro. */
    private boolean claimPrompt(PluginCall call) {
        // compareAndSet makes a single owner. A second caller is rejected with "cancelled" and
        // leaves the current owner untouched.
        if (promptOwner.compareAndSet(null, call)) return true;
        call.reject("Ya hay una verificación con huella en curso", CANCELLED);
        return false;
    }

    /** Libera y resuelve, solo si call sigue siendo el dueño (idempotente). */
    private void finishResolve(PluginCall call, JSObject data) {
        // The compare-and-set settles a call at most once. A second finish for the same call, or a
        // finish for a call that is not the owner, does nothing.
        if (promptOwner.compareAndSet(call, null)) call.resolve(data);
    }

    /** Libera y rechaza, solo si call sigue siendo el dueño (idempotente). */
    private void finishReject(PluginCall call, String msg, String code, Exception e) {
        finishReject(call, msg, code, e, null);
    }

    /**
     * Como finishReject(...) pero con datos extra en el rechazo (p.ej. el status
     * HTTP).
     */
    private void finishReject(PluginCall call, String msg, String code, Exception e, JSObject data) {
        if (promptOwner.compareAndSet(call, null)) call.reject(msg, code, e, data);
    }

    /**
     * Dispara el diálogo nativo con la cripto y entrega el resultado por
     * callbacks.
     */
    private void authenticate(PluginCall call, Cipher cipher, String title, String subtitle,
                              boolean confirm, boolean isUnlock, Runnable onFail, CryptoStep then) {
        bridge.executeOnMainThread(() -> {
            // The hook is registered before the Activity check, so the early failed(call) below
            // already runs the enroll revoke.
            if (onFail != null) failHooks.put(call, onFail);
            AppCompatActivity act = getActivity();
            // Sin una Activity usable no se puede mostrar el prompt: se rechaza
            // limpio.
            if (act == null || act.isFinishing() || act.getSupportFragmentManager().isStateSaved()) {
                failed(call);
                finishReject(call, "La app no está en primer plano", CANCELLED, null);
                return;
            }

            // With only BIOMETRIC_STRONG allowed, the builder requires a negative button text.
            // Here that button is the password fallback and maps to "cancelled".
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButtonText(act.getString(R.string.bio_use_password))
                .setAllowedAuthenticators(STRONG)
                .setConfirmationRequired(confirm)
                .build();

            BiometricPrompt prompt = new BiometricPrompt(
                act,
                ContextCompat.getMainExecutor(act),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        // The key needs authentication for every use, so only the Cipher returned
                        // by the prompt can run doFinal.
                        BiometricPrompt.CryptoObject co = result.getCryptoObject();
                        Cipher authed = co != null ? co.getCipher() : null;
                        if (authed == null) {
                            failed(call);
                            finishReject(call, "La huella no autorizó la clave", ERROR, null);
                            return;
                        }
                        // El hook de cierre se saca recién cuando el trabajo
                        // terminó bien; si then() lanza, corre el hook y se
                        // rechaza.
                        final JSObject out;
                        try {
                            out = then.run(authed);
                        } catch (Exception e) {
                            failed(call);
                            // En unlock, una clave invalidada o un dato que no
                            // pasa la verificación GCM borran el ingreso.
                            if (isUnlock
                                && causedBy(e, KeyPermanentlyInvalidatedException.class)) {
                                wipe();
                                finishReject(call, "Cambiaron las huellas del celular",
                                    INVALIDATED, null);
                                return;
                            }
                            if (isUnlock
                                && causedBy(e, AEADBadTagException.class)) {
                                wipe();
                                finishReject(call,
                                    "El ingreso con huella guardado ya no se puede leer", NOT_FOUND, e);
                                return;
                            }
                            finishReject(call, isUnlock
                                ? "No se pudo leer el ingreso con huella"
                                : "No se pudo guardar el ingreso con huella",
                                ERROR, e);
                            return;
                        }
                        failHooks.remove(call);
                        if (out != null) finishResolve(call, out);
                        // else: el trabajo delegó el cierre a otro hilo
                        // (exchange).
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        failed(call); // corre el hook de cierre (en enroll, revoca)
                        finishReject(call, String.valueOf(errString), errorCodeFor(errorCode, isUnlock), null);
                    }

                    // No hook runs and ownership is kept. The prompt stays open and will still end
                    // in a success or an error.
                    @Override
                    public void onAuthenticationFailed() {
                        // huella no reconocida: el diálogo sigue abierto
                    }
                });

            try {
                prompt.authenticate(info, new BiometricPrompt.CryptoObject(cipher));
            } catch (RuntimeException e) {
                failed(call);
                finishReject(call, "No se pudo mostrar el diálogo de la huella", ERROR, e);
            }
        });
    }

    /** El prompt se resolvió negativo (cancel/error): corre el hook de cierre. */
    private void failed(PluginCall call) {
        Runnable onFail = failHooks.remove(call);
        if (onFail != null) onFail.run();
    }

    // =====================================================================
    // HTTP
    // =====================================================================

    /** Respuesta del backend: status y cuerpo JSON ya leído (vacío si no es JSON). */
    private static final class Reply {
        final int status;
        final JSONObject json;
        Reply(int status, JSONObject json) { this.status = status; this.json = json; }
        /**
         * Only 200–299 counts as success.
         */
        boolean ok() { return status >= 200 && status < 300; }
        String detail(String fallback) {
            // A blank or non-string detail falls back as well.
            Object d = json.opt("detail");
            return (d instanceof String && !((String) d).trim().isEmpty()) ? (String) d : fallback;
        }
        /** Status como dato para el rechazo JS. */
        JSObject statusData() {
            JSObject data = new JSObject();
            data.put("status", status);
            return data;
        }
    }

    /**
     * 64 * 1024 = 65536 bytes. Eight full 8192-byte chunks fit exactly, and one more byte throws.
     * Callers report that IOException as "network".
     */
    private static final int MAX_REPLY = 64 * 1024;

    /** Status + cuerpo limitado del backend. IOException = conexión sin respuesta. */
    private Reply post(String path, JSONObject body, String authToken) throws IOException {
        URL url = new URL(System.getProperty("p2p.server", SERVER) + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            // A 3xx is returned as its own status instead of being followed. ok() then treats it
            // as a failure.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            // User-Agent de navegador con la versión de Android y el modelo.
            conn.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") P2PManagerApp");
            if (authToken != null) conn.setRequestProperty("x-auth-token", authToken);

            byte[] bodyBytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // The body is sent with a fixed Content-Length and is not buffered by the connection.
            conn.setFixedLengthStreamingMode(bodyBytes.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bodyBytes);
            }

            int status = conn.getResponseCode();
            // For 4xx/5xx, getInputStream throws, so the error stream is read instead. It may be
            // null, which leaves the body empty.
            InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String raw = "";
            if (stream != null) {
                // Techo de tamaño para el cuerpo de la respuesta.
                try (InputStream in = stream) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = in.read(chunk)) != -1) {
                        if (baos.size() + n > MAX_REPLY) throw new IOException("Respuesta demasiado grande");
                        baos.write(chunk, 0, n);
                    }
                    raw = baos.toString("UTF-8");
                }
            }
            JSONObject json;
            // An empty or non-JSON body becomes an empty object, so detail() falls back to the
            // caller's message.
            try { json = new JSONObject(raw); } catch (JSONException e) { json = new JSONObject(); }
            return new Reply(status, json);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Revoca en el servidor un ingreso que este celular no llegó a guardar.
     * Corre en {@link #net}; best-effort — sin conexión el ingreso vence solo.
     */
    private void revoke(long id, String authToken) {
        if (id <= 0) return;
        try {
            JSONObject out = new JSONObject().put("id", id);
            post("/api/auth/device/disable", out, authToken);
        } catch (IOException | JSONException ignored) {
            Log.w(TAG, "No se pudo revocar el ingreso sin guardar (vence solo)");
        }
    }

    // =====================================================================
    // Helpers
    // =====================================================================

    private static boolean present(String s, int max) {
        // null, "" and strings longer than max all fail. With MAX_SECRET 512, a 513-character
        // password is refused.
        return s != null && !s.isEmpty() && s.length() <= max;
    }

    private static final int MAX_LABEL = 80;
    private static final int MAX_SECRET = 512; // password y authToken hasta acá

    private static String clip(String s, int max) {
        // Input is trimmed before the cut. "  Pixel  " gives "Pixel", and a 100-character label
        // keeps its first 80.
        String v = s == null ? "" : s.trim();
        return v.length() > max ? v.substring(0, max) : v;
    }

    // Códigos de rechazo:
    private static final String CANCELLED = "cancelled";
    private static final String LOCKOUT = "lockout";
    private static final String ERROR = "error";

    /**
     * Cancel, timeout and negative-button errors all map to "cancelled". Lockouts map to
     * "lockout".
     */
    private static String errorCodeFor(int code, boolean isUnlock) {
        switch (code) {
            case BiometricPrompt.ERROR_TIMEOUT:
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
            case BiometricPrompt.ERROR_CANCELED:
                return CANCELLED;
            case BiometricPrompt.ERROR_LOCKOUT:
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                return LOCKOUT;
            // Sin biometría utilizable: en enroll "unavailable", en unlock
            // "error".
            case BiometricPrompt.ERROR_HW_UNAVAILABLE:
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
            case BiometricPrompt.ERROR_HW_NOT_PRESENT:
            case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
            case BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED:
                return isUnlock ? ERROR : UNAVAILABLE;
            default:
                return ERROR;
        }
    }

    // Motivos de indisponibilidad:
    private static final String UNAVAILABLE = "unavailable";
    private static final String NOT_FOUND = "not_found";
    private static final String INVALIDATED = "invalidated";
    // Causas de no poder guardar o usar el ingreso:
    private static final String NETWORK = "network";
    private static final String HTTP = "http";
    private static final String GONE = "gone";

    /** null si se puede intentar; si no, el motivo de UNA palabra. */
    private static String unavailableReason(Context ctx, int canResult) {
        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        boolean deviceSecure = km != null && km.isDeviceSecure();
        switch (canResult) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return deviceSecure ? null : "no_passcode";
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                // Sin huellas registradas; sin bloqueo de pantalla cuenta como
                // no_passcode.
                return deviceSecure ? "none_enrolled" : "no_passcode";
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                return "no_hardware";
            default: // hw_unavailable / security_update_required /
                     // status_unknown / unsupported
                return UNAVAILABLE;
        }
    }

    private static String biometryType(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        // Fingerprint wins when several features exist. The face and iris features are only
        // queried from API 29 on.
        if (pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) return "fingerprint";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (pm.hasSystemFeature(PackageManager.FEATURE_FACE)) return "face";
            if (pm.hasSystemFeature(PackageManager.FEATURE_IRIS)) return "iris";
        }
        return "biometric";
    }

    /** Cipher de cifrado. Reusa la llave del Keystore si existe y sirve; si no
     *  existe, es ilegible o init(ENCRYPT) la rechaza (InvalidKeyException),
     *  borra todo y crea una nueva. */
    private Cipher encryptCipher() throws Exception {
        SecretKey key;
        try {
            key = existingKey();
        } catch (UnrecoverableKeyException unreadable) {
            Log.i(TAG, "Clave de la huella ilegible: se crea una nueva");
            key = null; // corrupta = no existe para nosotros
        }
        if (key != null) {
            try {
                Cipher c = Cipher.getInstance(TRANSFORMATION);
                c.init(Cipher.ENCRYPT_MODE, key);
                return c;
            } catch (InvalidKeyException dead) {
                Log.i(TAG, "La clave de la huella no sirve más (" + dead.getClass().getSimpleName()
                    + "): se crea una nueva");
            }
        }
        // Old prefs hold ciphertext under the old key that the new key cannot read, so they go
        // with it. From here on, an enroll that fails or is cancelled leaves no stored entry.
        wipe(); // borra prefs + llave muerta (si había)
        Cipher c = Cipher.getInstance(TRANSFORMATION);
        c.init(Cipher.ENCRYPT_MODE, createKey());
        return c;
    }

    private static SecretKey createKey() throws Exception {
        // AES-256 GCM en el Keystore, con autenticación de usuario e
        // invalidada al cambiar las huellas registradas.
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true);
        // Below API 30 this builder call does not exist. With no validity duration set, the key
        // still requires authentication for each use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 0 s: cada uso exige autenticación biométrica fuerte.
            b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        kg.init(b.build());
        return kg.generateKey();
    }

    private static SecretKey existingKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        // An AndroidKeyStore instance must be loaded before use. getKey returns null when the
        // alias is absent.
        ks.load(null);
        Key k = ks.getKey(KEY_ALIAS, null);
        return k instanceof SecretKey ? (SecretKey) k : null;
    }

    /**
     * Prefs are cleared first, so the stored entry is gone even if deleting the key fails.
     * getStored then reports has=false.
     */
    private void wipe() {
        clearPrefs();
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE);
            ks.load(null);
            ks.deleteEntry(KEY_ALIAS);
        } catch (Exception e) {
            // best-effort: prefs ya se borraron
            Log.w(TAG, "No se pudo borrar la clave de la huella", e);
        }
    }

    private void clearPrefs() {
        prefs().edit().clear().commit();
    }

    private static Object orNull(String s) {
        return s == null ? JSONObject.NULL : s;
    }

    /** true si la cadena de causas de e contiene una instancia de type. */
    private static boolean causedBy(Throwable e, Class<? extends Throwable> type) {
        // This walks the whole cause chain, so a wrapped AEADBadTagException or invalidation is
        // still detected.
        for (Throwable c = e; c != null; c = c.getCause()) {
            if (type.isInstance(c)) return true;
        }
        return false;
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Trabajo con el Cipher ya autorizado por el prompt. */
    private interface CryptoStep {
        /** Devuelve el resultado para resolver el call. null = el trabajo delegó
            el cierre a otro hilo (exchange). */
        JSObject run(Cipher authed) throws Exception;
    }
}
