/*
 * Carries a service's uri and path, read from XML attributes, plus a regex set that decides which
 * strings the service accepts.
 */
package com.raldanor.parser.upload;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Service {

  private final String uri;
  private final String path;
  private final PatternMatcher patternMatcher;

  private Service(final String uri, final String path, final NodeList regexs) {
    this.uri = uri;
    this.path = path;
    this.patternMatcher = PatternMatcher.newPatternMatcher(regexs);
  }

  public String getUri() {
    return uri;
  }

  public String getPath() {
    return path;
  }

  public boolean matches(final String expr) {
    return patternMatcher.matches(expr);
  }

  static Service newService(final Element element) {
    // getElementsByTagName searches every descendant, and under DOM rules a missing attribute
    // yields an empty string.
    return new Service(
        element.getAttribute("uri"),
        element.getAttribute("path"),
        element.getElementsByTagName("mfu:regex"));
  }
}
