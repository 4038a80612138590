/*
 * Decides whether a string is a partner short link that navigate may open outside the app. It
 * parses with java.net.URI and checks the raw authority and path exactly, so a fragment, port,
 * user info or parse failure rejects it. One host takes a single-token path; the other takes
 * /a/<token>, or /re/AFF<token> with a nonempty query.
 */
package kr.welvotec.preview;

import java.net.URI;
import java.net.URISyntaxException;

/** Accepts only Coupang HTTPS short links. */
final class NativeAffiliate {
  private NativeAffiliate() {}

  static boolean isPartnerUrl(String value) {
    if (value == null || value.length() > 4096 || !value.startsWith("https://")) return false;
    try {
      URI uri = new URI(value);
      String host = uri.getRawAuthority();
      String path = uri.getRawPath();
      if (path == null || uri.getRawFragment() != null) return false;
      if ("coupa.ng".equals(host)) return path.matches("/[A-Za-z0-9_-]+");
      if (!"link.coupang.com".equals(host)) return false;
      if (path.matches("/a/[A-Za-z0-9_-]+")) return true;
      return path.matches("/re/AFF[A-Za-z0-9_-]+")
          && uri.getRawQuery() != null && !uri.getRawQuery().isEmpty();
    } catch (URISyntaxException ignored) {
      return false;
    }
  }
}
