/*
 * Parses the init response XML into upload settings. The first protocol element supplies the type,
 * the target and the options, while sid, spooler, caching and file-mapper elements are looked up
 * across the whole response. The endpoint is not in the XML, so the factory sets it after parsing.
 * Options become Params that later lookups search by name, and file mappers rename files in
 * document order.
 */
package com.raldanor.parser.upload;

import com.raldanor.parser.common.LoggingUtils;
import com.raldanor.parser.common.StringUtils;
import com.raldanor.parser.common.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServiceResponse {

  /**
   * Name of the protocol option that getMaxParallelThreads reads; the lookup ignores case.
   */
  static final String MAX_PARALLEL_THREADS = "maxParallelThreads";

  private final List<Param> protocolParams = new ArrayList<Param>();
  /**
   * LinkedHashSet keeps mappers in document order, so rename applies the first one that matches.
   */
  private final Set<FileMapper> fileMappers = new LinkedHashSet<FileMapper>();

  private final String protocol;
  private final String target;
  private final String sid;
  private final String spoolerUri;
  /**
   * Not final because setEndpoint fills it after construction; it is null until then.
   */
  private       String endpoint;
  private final Uploader.Caching caching;

  ServiceResponse(final Element element) {
    // Only the first mfu:protocol element is used; if there is none, item(0) is null and reading
    // its attribute throws NullPointerException.
    final Element protoElem = (Element) element.getElementsByTagName("mfu:protocol").item(0);
    this.protocol = protoElem.getAttribute("type");
    this.target = XmlUtils.getTextContent(protoElem, "mfu:target");
    this.sid = XmlUtils.getTextContent(element, "mfu:sid");
    this.spoolerUri = XmlUtils.getTextContent(element, "mfu:spooler");
    this.caching = findCaching(XmlUtils.getTextContent(element, "mfu:caching"));
    findParams(protoElem);
    findFileMappers(element);
  }

  private Uploader.Caching findCaching(final String cachingText) {
    // Missing, void or unknown caching text all end as none; an unknown value also logs a warning.
    Uploader.Caching result = Uploader.Caching.none;
    if (!StringUtils.isVoid(cachingText)) {
      try {
        result = Uploader.Caching.valueOf(cachingText);
      } catch (IllegalArgumentException iae) {
        logger().warning("Wrong caching value (" + cachingText + "), defaulting to none");
      }
    }
    return result;
  }

  private void findFileMappers(final Element element) {
    final NodeList mappers = element.getElementsByTagName("mfu:file-mapper");
    for (int i = 0, n = mappers.getLength(); i < n; ++i) {
      fileMappers.add(FileMapper.newFileMapper(((Element) mappers.item(i))));
    }
  }

  private void findParams(final Element element) {
    final NodeList nodeList = element.getElementsByTagName("mfu:option");
    for (int i = 0, n = nodeList.getLength(); i < n; ++i) {
      final Element e = (Element) nodeList.item(i);
      // Options typed conf become Param.newOption, and any other type, including an absent one,
      // becomes Param.newParam; both kinds keep document order.
      if (e.getAttribute("type").equals("conf")) {
        protocolParams.add(Param.newOption(e.getAttribute("id"), e.getTextContent()));
      } else {
        protocolParams.add(Param.newParam(e.getAttribute("id"), e.getTextContent()));
      }
    }
  }

  void setEndpoint(final String endpoint) {
    this.endpoint = endpoint;
  }
  
  public String getEndpoint() {
    return endpoint;
  }  

  public String getProtocol() {
    return protocol;
  }

  public String getSid() {
    return sid;
  }
  
  public String getSpoolerUri() {
    return spoolerUri;
  }

  public String getTarget() {
    return target;
  }

  public List<Param> getProtocolParams() {
    return protocolParams;
  }
  
  public Uploader.Caching getCaching() {
    return caching;
  }
  
  String getProtocolParam(final String name) {
    for (final Param param : getProtocolParams()) {
      // The first option whose name matches case-insensitively wins; the method returns null when
      // none matches.
      if (name.equalsIgnoreCase(param.getName())) {
        return param.getValue();
      }
    }
    return null;
  }
  
  public int getMaxParallelThreads() {
    int maxThreads = -1;
    try {
      // parseInt also throws NumberFormatException for null, so a missing option and a non-numeric
      // one both give -1.
      maxThreads = Integer.parseInt(getProtocolParam(MAX_PARALLEL_THREADS));
    } catch (NumberFormatException e) {
      // missing or not a number: keep -1
    }
    return maxThreads;
  }
  
  public String rename(final File file) {
    for (final FileMapper mapper : fileMappers) {
      if (mapper.matches(file)) {
        return mapper.rename(file);
      }
    }
    // Without a matching mapper, the path is returned unchanged.
    return file.getPath();
  }

  protected Logger logger() {
    return LoggingUtils.getLogger(getClass().getName());
  }
}
