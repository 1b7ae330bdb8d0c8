/*
 * Stand-in for ksoap2's org.ksoap2.HeaderProperty (the ksoap2-android SOAP client library), written
 * from this project's calls. The app only names it as the element type of the (empty) header list
 * it passes to HttpTransportSE.call, so it carries nothing.
 */
package org.ksoap2;

public class HeaderProperty {
}
