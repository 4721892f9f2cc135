package com.raldanor.parser.common;

import com.raldanor.parser.upload.UploaderProblem;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the server's XML replies. Parsing is not namespace aware, so names such as "mfu:tid" are
 * matched as written.
 */
public final class XmlUtils {

    private XmlUtils() {}

    public static Element toElement(final String xml) throws ParserConfigurationException, SAXException, IOException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)))
                .getDocumentElement();
    }

    /**
     * The text of the first element of that name below the element, or null where there is none.
     */
    public static String getTextContent(final Element element, final String name) {
        final NodeList nodeList = element.getElementsByTagName(name);
        return nodeList.getLength() == 0 ? null : nodeList.item(0).getTextContent();
    }

    /**
     * The problem that a server's XML error reply stands for.
     */
    public static UploaderProblem asProblem(final Element element) {
        return new UploaderProblem(element.getTextContent(), UploaderProblem.ErrorCode.ApplicationError);
    }
}
