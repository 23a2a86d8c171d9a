package com.zalnoro.lawyer.appapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zalnoro.lawyer.BuildConfig;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

/**
 * Stand-in for the app's API (BuildConfig.APP_API_HOST), which can't be had here: the court
 * session hand-off only. It serves HTTPS on port 443 of the address the run resolves the API host
 * to (build/hosts) with the run's key (javax.net.ssl.keyStore).
 *
 * <p>POST /court/session/handoff {ticket, deviceId, accountCookies, caseCookies}: the ticket must
 * be a 20-512 character token not used before, the device id a UUID, and both court hosts must
 * have cookies; the answer is {status, message, verifiedAt, validUntil, sessionReady,
 * rootSessionVerified}, status "verified" on success.
 */
public final class AppApiServer {
  private static final long SESSION_MILLIS = 30 * 60 * 1000L;
  private static final Set<String> usedTickets = ConcurrentHashMap.newKeySet();
  private static HttpsServer server;

  private AppApiServer() {}

  /** Starts the server once; later calls do nothing. */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(BuildConfig.APP_API_HOST), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/court/session/handoff", AppApiServer::handOff);
    server.start();
  }

  private static void handOff(HttpExchange exchange) throws IOException {
    JSONObject answer = new JSONObject();
    int code;
    try {
      JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String ticket = request.optString("ticket");
      boolean rootSession = !request.optString("accountCookies").isEmpty();
      boolean caseSession = !request.optString("caseCookies").isEmpty();
      if (!ticket.matches("[A-Za-z0-9._~-]{20,512}") || !isUuid(request.optString("deviceId"))) {
        code = 401;
        answer.put("status", "app_auth_invalid").put("message", "应用登录状态无效，请重新登录后再试");
      } else if (!rootSession || !caseSession) {
        code = 409;
        answer.put("status", "court_session_missing").put("message", "法院登录未完成，请重新登录")
          .put("sessionReady", caseSession).put("rootSessionVerified", rootSession);
      } else if (!usedTickets.add(ticket)) {
        code = 409;
        answer.put("status", "ticket_used").put("message", "登录凭证已使用，请重新发起");
      } else {
        long now = System.currentTimeMillis();
        code = 200;
        answer.put("status", "verified").put("message", "").put("verifiedAt", now)
          .put("validUntil", now + SESSION_MILLIS).put("sessionReady", true).put("rootSessionVerified", true);
      }
    } catch (Exception e) {
      code = 400;
      answer = new JSONObject(Map.of("status", "bad_request"));
    }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static boolean isUuid(String value) {
    try {
      return UUID.fromString(value).toString().equalsIgnoreCase(value);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }
}
