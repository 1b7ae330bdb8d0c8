/*
 * Stand-in for ksoap2's org.ksoap2.SoapEnvelope (the ksoap2-android SOAP client library), written
 * from this project's calls: the SOAP 1.1 envelope around a request body and the reading of the
 * reply's Body. SoapSerializationEnvelope fills in the body.
 */
package org.ksoap2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public abstract class SoapEnvelope {
    /** SOAP 1.1 */
    public static final int VER11 = 110;

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** The whole request document, UTF-8. */
    public byte[] createRequestData() {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI).append("\">");
        xml.append("<soap:Body>");
        writeBody(xml);
        xml.append("</soap:Body></soap:Envelope>");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads a reply document and hands the first element of its Body to readBody. A SOAP Fault,
     * a document that is not a SOAP 1.1 envelope or one without a Body throws IOException.
     */
    public void parseResponse(InputStream in) throws IOException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Unreadable SOAP reply: " + e.getMessage(), e);
        }
        if (!ENV.equals(root.getNamespaceURI()) || !"Envelope".equals(root.getLocalName())) {
            throw new IOException("Not a SOAP 1.1 envelope: " + root.getNodeName());
        }
        Element body = null;
        for (Element e = firstElement(root); e != null; e = nextElement(e)) {
            if (ENV.equals(e.getNamespaceURI()) && "Body".equals(e.getLocalName())) {
                body = e;
                break;
            }
        }
        if (body == null) {
            throw new IOException("SOAP reply without Body");
        }
        Element content = firstElement(body);
        // A fault is thrown here as a plain IOException; ksoap2 keeps it as a SoapFault, itself an
        // IOException, and throws it from getResponse.
        if (content != null && ENV.equals(content.getNamespaceURI()) && "Fault".equals(content.getLocalName())) {
            Element faultString = null;
            for (Element e = firstElement(content); e != null; e = nextElement(e)) {
                if ("faultstring".equals(e.getLocalName())) {
                    faultString = e;
                }
            }
            throw new IOException("SOAP fault: " + (faultString != null ? faultString.getTextContent() : ""));
        }
        readBody(content);
    }

    /** Writes the content of the request's Body. */
    protected abstract void writeBody(StringBuilder xml);

    /** Takes the first element inside the reply's Body, or null when the Body is empty. */
    protected abstract void readBody(Element content);

    protected static Element firstElement(Node parent) {
        Node n = parent.getFirstChild();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    protected static Element nextElement(Node node) {
        Node n = node.getNextSibling();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    protected static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\r': out.append("&#13;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
