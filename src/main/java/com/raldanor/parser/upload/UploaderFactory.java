/*
 * Starts an upload by posting params to the endpoint's init path. On HTTP 200 the XML reply
 * becomes a ServiceResponse, which gets the endpoint and goes to the Protocol constant named by
 * its type to build the Uploader. A 403 becomes an expired-session problem, and any other status
 * is converted from its XML error body. I/O, parser and class-loading failures all surface as
 * UploaderProblem with a matching ErrorCode.
 */
package com.raldanor.parser.upload;

import com.raldanor.parser.common.ConnectionUtils;
import com.raldanor.parser.common.IoUtils;
import com.raldanor.parser.common.LoggingUtils;
import com.raldanor.parser.common.XmlUtils;
import com.raldanor.parser.protocols.Protocol;
import com.raldanor.parser.upload.UploaderProblem.ErrorCode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class UploaderFactory {

  public static Uploader create(final String endpoint, final Param ... params) throws UploaderProblem {

    // The guard skips building the formatted message and the params string unless FINE logging is
    // on.
    if (logger().isLoggable(Level.FINE)) {
      logger().fine(String.format("connecting to '%s' to initialize upload using params '%s'", endpoint, Arrays.toString(params)));
    }

    try {
      // For an endpoint value E the POST goes to E/uc/init, with the params passed through as
      // given.
      final HttpURLConnection connection = ConnectionUtils.post(String.format("%s/uc/init", endpoint), params);
      
      final int responseCode = connection.getResponseCode();
      logger().fine("'init' response code (" + responseCode + ")");

      if (responseCode == HttpURLConnection.HTTP_OK) {
        return doCreate(endpoint, connection);
      } else {
        // handleError returns the problem rather than throwing it, so it is thrown here; an
        // IOException it raises falls to the catch below.
        throw handleError(connection, responseCode);
      }

    } catch (IOException ioe) {
      logger().log(Level.SEVERE, "Contacting endpoint service", ioe);
      // An IOException from connecting, reading the status or reading the error body ends here as
      // an IOError.
      throw new UploaderProblem("Contacting endpoint service", ioe, ErrorCode.IOError);
    }
  }

  private static Uploader doCreate(final String endpoint, final HttpURLConnection connection) throws UploaderProblem, IOException {
    logger().fine("connection was OK");
    final ServiceResponse response = readResponse(connection);
    // Set before logging and before the protocol builds its uploader, so both see the endpoint.
    response.setEndpoint(endpoint);

    final String protocol = response.getProtocol();
    logResponse(response);
    try {
      // valueOf matches case-sensitively, so the protocol type must equal a constant name exactly.
      return Protocol.valueOf(protocol).create(response);
    } catch (NoClassDefFoundError ncdfe) {
      logger().log(Level.SEVERE, "Unable to load class", ncdfe);
      final String msg = String.format("You probably need to buy a license for '%s' protocol. Contact your administrator.", protocol);
      final UploaderProblem problem = new UploaderProblem(msg, ncdfe, ErrorCode.ApplicationError);
      problem.setTitle("Missing class");
      throw problem;
    }
  }

  private static void logResponse(final ServiceResponse response) {
    if (logger().isLoggable(Level.FINE)) {
      logger().fine(String.format("Init response settings:\n sid (%s)\n protocol (%s)\n target (%s)\n endpoint (%s)\n spoolerUri (%s)\n caching (%s)",
              response.getSid(), response.getProtocol(), response.getTarget(), response.getEndpoint(), response.getSpoolerUri(), response.getCaching()));
    }
  }

  private static UploaderProblem handleError(final HttpURLConnection connection, final int responseCode) throws IOException {
    // Forbidden means the session is gone, so the body is not read and the connection is dropped.
    if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
      logger().fine("connection was FORBIDDEN");
      connection.disconnect();
      final UploaderProblem problem = new UploaderProblem("You must login to use this service", ErrorCode.SessionExpired);
      problem.setTitle("Unathorized Access");
      return problem;
    } else {
      // For any other status, the body is read as text, logged and converted from XML into the
      // returned problem; a body that fails to parse yields a parse problem instead.
      try {
        final String responseString = IoUtils.asString(connection);
        logger().severe("EF Server gave an INTERNAL ERROR, server response:\n" + responseString);
        return XmlUtils.asProblem(XmlUtils.toElement(responseString));
      } catch (ParserConfigurationException pce) {
        return new UploaderProblem("Parsing result", pce, ErrorCode.ParseConfigError);
      } catch (SAXException se) {
        return new UploaderProblem("Malformed XML in response result", se, ErrorCode.ParseError);
      }
    }
  }

  private static Logger logger() {
    return LoggingUtils.getLogger(UploaderFactory.class.getName());
  }

  private static ServiceResponse readResponse(final HttpURLConnection connection) throws UploaderProblem {
    try {
      // Reads the whole body as text and parses it into an element; each kind of failure is logged
      // and thrown with its own ErrorCode.
      return new ServiceResponse(XmlUtils.toElement(IoUtils.toString(connection)));
    } catch (ParserConfigurationException pce) {
      logger().log(Level.SEVERE, "Parsing result", pce);
      throw new UploaderProblem("Parsing result", pce, ErrorCode.ParseConfigError);
    } catch (SAXException se) {
      logger().log(Level.SEVERE, "Malformed XML in response result", se);
      throw new UploaderProblem("Malformed XML in response result", se, ErrorCode.ParseError);
    } catch (IOException ioe) {
      logger().log(Level.SEVERE, "Unable to read response as Document", ioe);
      throw new UploaderProblem("Unable to read response as Document", ioe, ErrorCode.IOError);
    }
  }
}
