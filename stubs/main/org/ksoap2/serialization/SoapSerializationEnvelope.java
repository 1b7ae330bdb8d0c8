/*
 * Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (the ksoap2-android SOAP
 * client library), written from this project's calls: writes a SoapObject as the request's method
 * element and gives back the text of the reply's result element.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /**
     * true: the method element declares its namespace as the default one, so its property elements
     * are in that namespace too (what .NET services expect); false: the method element alone is
     * qualified and the property elements have no namespace.
     */
    public boolean dotNet;

    private SoapObject request;
    private String result;

    /** version: SoapEnvelope.VER11, the only version this stand-in writes */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        request = (SoapObject) soapObject;
    }

    /**
     * The text of the result element: the first child element of the response element in the
     * reply's Body; null when there is none.
     */
    public Object getResponse() {
        return result;
    }

    @Override
    protected void writeBody(StringBuilder xml) {
        if (request == null) {
            return;
        }
        String method = dotNet ? request.name : "n0:" + request.name;
        xml.append('<').append(method).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(request.namespace)).append("\">");
        for (int i = 0; i < request.propertyNames.size(); i++) {
            String property = request.propertyNames.get(i);
            Object value = request.propertyValues.get(i);
            if (value == null) {
                xml.append('<').append(property).append(" xsi:null=\"true\" />");
            } else {
                xml.append('<').append(property).append('>').append(escape(value.toString()))
                        .append("</").append(property).append('>');
            }
        }
        xml.append("</").append(method).append('>');
    }

    @Override
    protected void readBody(Element content) {
        Element resultElement = (content == null) ? null : firstElement(content);
        result = (resultElement == null) ? null : resultElement.getTextContent();
    }
}
