package tech.alnevia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend (https://api.backend.example, not to be had here): an HTTP server on this machine
 * that issues, checks and revokes device tokens for the accounts it is given. The plug-in reaches it through the
 * JVM system property p2p.server. By itself, on the test class path:
 * {@code Backend PORT USERNAME:PASSWORD:SESSION ...} (the README has the command).
 */
public final class Backend {
  /** How long a device token lasts. */
  private static final Duration LIFETIME = Duration.ofDays(90);

  private static final class Device {
    final long id;
    final String username;
    final Instant expires;
    boolean revoked;

    Device(long id, String username, Instant expires) {
      this.id = id;
      this.username = username;
      this.expires = expires;
    }
  }

  private final HttpServer server;
  private final SecureRandom random = new SecureRandom();
  /** Username -> password, in the form the web sends it ("hashed": true). */
  private final Map<String, String> passwords = new HashMap<>();
  /** Session token -> username. */
  private final Map<String, String> sessions = new HashMap<>();
  /** Device token -> device. */
  private final Map<String, Device> devices = new HashMap<>();
  private long lastId;

  public Backend(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/auth/device/", this::serve);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    Backend backend = new Backend(Integer.parseInt(args[0]));
    for (int i = 1; i < args.length; i++) {
      String[] account = args[i].split(":", 3);
      backend.account(account[0], account[1], account[2]);
    }
    System.out.println("Backend stand-in at " + backend.url() + " (-Dp2p.server=" + backend.url() + ")");
  }

  /** Gives the server an account: its username, its password as the web sends it, and a session the web holds. */
  public synchronized Backend account(String username, String password, String session) {
    passwords.put(username, password);
    sessions.put(session, username);
    return this;
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** Revokes a device token, as /disable does for its owner. */
  public synchronized void revoke(long id) {
    find(id).revoked = true;
  }

  /** How many device tokens are issued and not revoked. */
  public synchronized long live() {
    return devices.values().stream().filter(device -> !device.revoked).count();
  }

  private Device find(long id) {
    return devices.values().stream().filter(device -> device.id == id).findFirst().orElse(null);
  }

  private void serve(HttpExchange exchange) throws IOException {
    int status = 200;
    String answer;
    try (InputStream in = exchange.getRequestBody()) {
      JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      String session = exchange.getRequestHeaders().getFirst("x-auth-token");
      synchronized (this) {
        answer = answer(exchange.getRequestURI().getPath(), body, sessions.get(session)).toString();
      }
    } catch (Refusal refusal) {
      status = refusal.status;
      answer = "{\"detail\":" + JSONObject.quote(refusal.getMessage()) + "}";
    } catch (JSONException e) {
      status = 400;
      answer = "{\"detail\":\"Cuerpo inválido\"}";
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** An error answer: its status, and the detail the plug-in shows. */
  private static final class Refusal extends Exception {
    final int status;

    Refusal(int status, String detail) {
      super(detail);
      this.status = status;
    }
  }

  private JSONObject answer(String path, JSONObject body, String user) throws JSONException, Refusal {
    switch (path) {
      case "/api/auth/device/enable": {
        if (user == null) throw new Refusal(401, "La sesión venció");
        if (!body.optBoolean("hashed") || !passwords.get(user).equals(body.optString("password"))) {
          throw new Refusal(403, "Contraseña incorrecta");
        }
        Device device = new Device(++lastId, user, Instant.now().plus(LIFETIME));
        String token = newToken();
        devices.put(token, device);
        return new JSONObject().put("id", device.id).put("token", token).put("expires_at", device.expires.toString());
      }
      case "/api/auth/device/login": {
        Device device = devices.get(body.optString("token"));
        if (device == null || device.revoked || Instant.now().isAfter(device.expires)) {
          throw new Refusal(401, "El ingreso con huella venció o fue desactivado");
        }
        String session = newToken();
        sessions.put(session, device.username);
        return new JSONObject().put("token", session).put("username", device.username);
      }
      case "/api/auth/device/disable": {
        if (user == null) throw new Refusal(401, "La sesión venció");
        Device device = find(body.optLong("id"));
        if (device == null || !device.username.equals(user)) throw new Refusal(404, "No existe ese ingreso");
        device.revoked = true;
        return new JSONObject().put("ok", true);
      }
      default:
        throw new Refusal(404, "No existe");
    }
  }

  private String newToken() {
    byte[] bytes = new byte[32];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }
}
