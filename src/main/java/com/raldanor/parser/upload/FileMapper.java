/*
 * Pairs a regex set with a path suffix, both read from one XML element; a file whose bare name
 * matches gets the suffix appended to its full path.
 */
package com.raldanor.parser.upload;

import com.raldanor.parser.common.StringUtils;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class FileMapper {
  
  private final String suffix;
  private final PatternMatcher patternMatcher;
  
  private FileMapper(final String suffix, final NodeList regexs) {
    // When isVoid holds for the attribute, the suffix defaults to .EFUPLOAD.
    this.suffix = StringUtils.isVoid(suffix) ? ".EFUPLOAD" : suffix;
    this.patternMatcher = PatternMatcher.newPatternMatcher(regexs);
  }

  static FileMapper newFileMapper(final Element element) {
    return new FileMapper(
        element.getAttribute("suffix"),
        element.getElementsByTagName("mfu:regex"));
  }
  
  boolean matches(final File file) {
    return patternMatcher.matches(file.getName());
  }
  
  String rename(final File file) {
    return file.getPath() + suffix;
  }
}
