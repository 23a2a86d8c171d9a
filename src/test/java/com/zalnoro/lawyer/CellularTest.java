package com.zalnoro.lawyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import com.sun.net.httpserver.HttpsServer;
import com.zalnoro.lawyer.host.CellularHost;
import com.zalnoro.lawyer.host.Page;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.net.SocketFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class CellularTest {
  private static final String ECHO = "'url':'https://api.service.example/api/v1/echo'";
  private final Set<NetworkCallback> answered = new HashSet<>();
  private HttpsServer server;
  private Page page;
  private ConnectivityManager cm;

  @Before
  public void open() throws Exception {
    server = CellularHost.echo();
    page = Page.open();
    cm = page.activity.getSystemService(ConnectivityManager.class);
  }

  @After
  public void close() {
    server.stop(0);
  }

  @Test
  public void routeBindsAndReleases() throws Exception {
    Network cell = ShadowNetwork.newInstance(1);
    String id = route(cell);
    assertEquals(cell, cm.getBoundNetworkForProcess());
    assertTrue(result(id).contains("\"ok\":true"));
    page.call("releaseCellularRoute");
    assertNull(cm.getBoundNetworkForProcess());
    assertTrue(callbacks().isEmpty());
  }

  @Test
  public void routeIsReusedAndUnavailableIsReported() throws Exception {
    route(ShadowNetwork.newInstance(1));
    String again = (String) page.call("requestCellularRoute", 5000);
    assertEquals(1, callbacks().size());
    assertTrue(result(again).contains("\"ok\":true"));
    page.call("releaseCellularRoute");
    assertTrue(result(route(null)).contains("蜂窝网络路由不可用"));
    assertNull(cm.getBoundNetworkForProcess());
  }

  @Test
  public void postComesBackOverAFreshNetwork() throws Exception {
    String id = http("{" + ECHO + ",'method':'POST','headers':{'X-Trace':'t1'},'body':'hi'}");
    device(ShadowNetwork.newInstance(1));
    String r = result(id);
    assertTrue(r, r.contains("\"status\":200") && r.contains("POST \\/api\\/v1\\/echo\\n"));
    assertTrue(r, r.contains("X-trace: t1\\n") && r.endsWith("\\n\\nhi\"}}))"));
  }

  @Test
  public void getAndBase64ResponseUseTheBoundRoute() throws Exception {
    route(ShadowNetwork.newInstance(1));
    String r = result(http("{" + ECHO + ",'headers':{'X-Trace':'t2'}}"));
    assertTrue(r, r.contains("\"status\":200") && r.contains("X-trace: t2\\n"));
    r = result(http("{" + ECHO + ",'responseBase64':true}"));
    String start = Base64.getEncoder().encodeToString("GET /api/v1/ech".getBytes());
    assertTrue(r, r.contains("\"body\":\"" + start));
    assertEquals(1, callbacks().size());
  }

  @Test
  public void offListMethodAndOversizeBodyAreRefusedWithoutRequest() throws Exception {
    for (String payload : new String[] {
        "'url':'http://api.service.example/api/v1/echo'",
        "'url':'https://api.service.example:8443/api/v1/echo'",
        "'url':'https://api-nonprod.example/api/v1/echo'",
        "'url':'https://api.service.example/api/v2/echo'",
        ECHO + ",'method':'PUT'"}) {
      assertTrue(payload, result(http("{" + payload + "}")).contains("仅允许访问生产接口"));
    }
    String sixMbAndOne = Base64.getEncoder().encodeToString(new byte[6 * 1024 * 1024 + 1]);
    for (String body : new String[] {sixMbAndOne, "A".repeat(9437188)}) {
      String id = http("{" + ECHO + ",'method':'POST','bodyBase64':'" + body + "'}");
      assertTrue(result(id).contains("蜂窝网络请求体过大"));
    }
    assertTrue(callbacks().isEmpty());
  }

  @Test
  public void failingRouteIsDroppedAndRetriedOnceOnAFreshNetwork() throws Exception {
    route(failing(1));
    String id = http("{" + ECHO + "}");
    device(ShadowNetwork.newInstance(2));
    assertNull(cm.getBoundNetworkForProcess());
    assertTrue(result(id).contains("\"status\":200"));

    Network bad = failing(3);
    route(bad);
    id = http("{" + ECHO + "}");
    device(bad);
    assertTrue(result(id).contains("蜂窝网络连接异常"));
    assertTrue(callbacks().isEmpty());
  }

  /** A network whose connections fail: SocketFactory.createSocket() is not implemented. */
  private static Network failing(int id) {
    Network network = ShadowNetwork.newInstance(id);
    shadowOf(network).setSocketFactory(new SocketFactory() {
      public Socket createSocket(String h, int p) { return null; }
      public Socket createSocket(String h, int p, InetAddress a, int q) { return null; }
      public Socket createSocket(InetAddress h, int p) { return null; }
      public Socket createSocket(InetAddress h, int p, InetAddress a, int q) { return null; }
    });
    return network;
  }

  private String route(Network network) throws Exception {
    String id = (String) page.call("requestCellularRoute", 5000);
    device(network);
    return id;
  }

  private String http(String payload) throws Exception {
    return (String) page.call("requestCellularHttp", payload.replace('\'', '"'));
  }

  private List<NetworkCallback> callbacks() {
    return new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
  }

  private List<NetworkCallback> pending() {
    List<NetworkCallback> pending = callbacks();
    pending.removeAll(answered);
    return pending;
  }

  /** The device answers the next network request: the network is available, or none is. */
  private void device(Network network) throws Exception {
    for (int i = 0; i < 200 && pending().isEmpty(); i++) Thread.sleep(50);
    assertTrue("no network request", !pending().isEmpty());
    for (NetworkCallback callback : pending()) {
      answered.add(callback);
      if (network == null) callback.onUnavailable(); else callback.onAvailable(network);
    }
    page.idle();
  }

  /** The page's event for a request id. */
  private String result(String id) throws Exception {
    for (int i = 0; i < 300; i++) {
      for (String event : page.events()) if (event.contains("\"requestId\":\"" + id + "\"")) return event;
      Thread.sleep(50);
    }
    throw new AssertionError("no result for " + id);
  }
}
