/*
 * Stand-in for the XMLRPCException of the org.xmlrpc.android library, written for this app (no registry
 * serves that library): any failure of an XML-RPC call.
 */
package org.xmlrpc.android;

public class XMLRPCException extends Exception {

    private static final long serialVersionUID = 1L;

    public XMLRPCException(String message) {
        super(message);
    }

    public XMLRPCException(Throwable cause) {
        super(cause);
    }
}
