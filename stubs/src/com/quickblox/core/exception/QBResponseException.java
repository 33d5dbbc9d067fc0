// Stand-in for the QuickBlox SDK's QBResponseException: an error answer from the in-process server.
package com.quickblox.core.exception;

public class QBResponseException extends Exception {
    public QBResponseException(String message) {
        super(message);
    }
}
