/*
 * Stand-in for the XMLRPCFault of the org.xmlrpc.android library, written for this app (no registry serves
 * that library): the server answered with a <fault>; its faultString is the message.
 */
package org.xmlrpc.android;

public class XMLRPCFault extends XMLRPCException {

    private static final long serialVersionUID = 1L;

    private final int mFaultCode;

    public XMLRPCFault(String faultString, int faultCode) {
        super(faultString);
        mFaultCode = faultCode;
    }

    public int getFaultCode() {
        return mFaultCode;
    }
}
