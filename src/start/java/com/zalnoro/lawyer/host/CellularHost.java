package com.zalnoro.lawyer.host;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.net.ConnectivityManager;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.net.ssl.SSLContext;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Host part for the start: plays the device's cellular networks (each new network request gets an
 * available network) and, when the calls make cellular HTTP requests, the server behind
 * api.service.example.
 */
public final class CellularHost {
  private final Set<ConnectivityManager.NetworkCallback> answered = new HashSet<>();

  public CellularHost(String callsFile) throws Exception {
    if (Files.readString(Paths.get(callsFile)).contains("requestCellularHttp")) echo();
  }

  /**
   * The HTTPS server of api.service.example (build/hosts) on its default port: answers 200 with
   * what it received, the request line, the headers and the body.
   */
  public static HttpsServer echo() throws Exception {
    InetAddress address = InetAddress.getByName("api.service.example");
    HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/", exchange -> {
      StringBuilder head = new StringBuilder(exchange.getRequestMethod()).append(' ')
        .append(exchange.getRequestURI()).append('\n');
      exchange.getRequestHeaders().forEach((name, values) ->
        head.append(name).append(": ").append(String.join(",", values)).append('\n'));
      ByteArrayOutputStream echo = new ByteArrayOutputStream();
      echo.writeBytes(head.append('\n').toString().getBytes(UTF_8));
      echo.writeBytes(exchange.getRequestBody().readAllBytes());
      exchange.sendResponseHeaders(200, echo.size());
      exchange.getResponseBody().write(echo.toByteArray());
      exchange.close();
    });
    server.start();
    return server;
  }

  /**
   * After a call: answers each new network request with an available cellular network; when the
   * call returned a cellular HTTP request id, waits (15 s at most) until its result reaches the page.
   */
  public void settle(Page page, Object result) throws InterruptedException {
    ConnectivityManager connectivity = page.activity.getSystemService(ConnectivityManager.class);
    for (ConnectivityManager.NetworkCallback callback
        : new ArrayList<>(Shadows.shadowOf(connectivity).getNetworkCallbacks())) {
      if (answered.add(callback)) callback.onAvailable(ShadowNetwork.newInstance(answered.size()));
    }
    List<String> scripts = ((PageWebView) Shadow.extract(page.webView)).scripts;
    String id = "\"requestId\":\"" + result + "\"";
    for (int i = 0; i < 150 && String.valueOf(result).startsWith("cell-")
        && !String.join("", scripts).contains(id); i++) {
      Thread.sleep(100);
      page.idle();
    }
  }
}
