/*
 * Compiles each regex node's text once and tests whole strings against the set; one full match is
 * enough to accept a string.
 */
package com.raldanor.parser.upload;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.NodeList;

class PatternMatcher {

  private final Set<Pattern> patterns = new HashSet<Pattern>();
  
  private PatternMatcher(final NodeList regexs) {
    for (int i = 0, n = regexs.getLength(); i < n; ++i) {
      patterns.add(Pattern.compile(regexs.item(i).getTextContent()));
    }
  }
  
  static PatternMatcher newPatternMatcher(final NodeList regexs) {
    return new PatternMatcher(regexs);
  }
  
  boolean matches(final String expr) {
    for (final Pattern pattern : patterns) {
      if (pattern.matcher(expr).matches()) {
        return true;
      }
    }
    // Reached only with no match, so an empty pattern set accepts every string and any other set
    // rejects it.
    return patterns.isEmpty();
  }
}
