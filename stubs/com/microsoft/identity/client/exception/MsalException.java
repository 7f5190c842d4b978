// Stand-in for com.microsoft.identity.client.exception.MsalException (MSAL for Android, not served).
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    /**
     * errorCode is dropped, while MSAL keeps it for getErrorCode.
     */
    public MsalException(String errorCode, String errorMessage) {
        super(errorMessage);
    }
}
