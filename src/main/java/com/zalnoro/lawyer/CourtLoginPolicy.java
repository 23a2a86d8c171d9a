package com.zalnoro.lawyer;

import java.net.URI;
import java.util.Locale;

/** URL allow-list checks for court login. */
final class CourtLoginPolicy {
  private static final String ACCOUNT_HOST = "account.court.gov.cn";
  private static final String CASE_HOST = "rmfyalk.court.gov.cn";

  private CourtLoginPolicy() {}

  static boolean isAllowedCourtUrl(String value) {
    URI uri = parse(value);
    // Only https with no user info on the default port passes; an explicit port such as 8443 is
    // rejected.
    if (uri == null || !"https".equals(lower(uri.getScheme()))
        || uri.getRawUserInfo() != null || !isDefaultHttpsPort(uri.getPort())) {
      return false;
    }
    String host = lower(uri.getHost());
    // Exact host match, so subdomains and look-alike hosts fail.
    return ACCOUNT_HOST.equals(host) || CASE_HOST.equals(host);
  }

  static boolean isAllowedMainAppUrl(String value) {
    URI uri = parse(value);
    return uri != null && "https".equals(lower(uri.getScheme()))
        && "localhost".equals(lower(uri.getHost())) && uri.getRawUserInfo() == null
        && isDefaultHttpsPort(uri.getPort());
  }

  private static URI parse(String value) {
    try {
      // Values over 8192 characters are treated as unparseable.
      return value == null || value.length() > 8192 ? null : new URI(value);
    } catch (Exception e) {
      return null;
    }
  }

  private static String lower(String value) {
    return value == null ? "" : value.toLowerCase(Locale.ROOT);
  }

  /**
   * -1 means the URL gives no port.
   */
  private static boolean isDefaultHttpsPort(int port) {
    return port == -1 || port == 443;
  }
}
