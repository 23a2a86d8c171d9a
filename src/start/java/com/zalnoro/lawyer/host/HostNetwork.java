package com.zalnoro.lawyer.host;

import android.net.Network;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Host part: a network's name lookup goes through the JVM's resolver (it honours the run's
 * jdk.net.hosts.file); Android's per-network lookup, InetAddress.getAllByNameOnNet, is not in the JDK.
 */
@Implements(Network.class)
public class HostNetwork extends ShadowNetwork {
  @Implementation
  protected InetAddress[] getAllByName(String host) throws UnknownHostException {
    return InetAddress.getAllByName(host);
  }
}
