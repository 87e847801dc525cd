/*
 * A checked exception that carries a StatusCode alongside its message, so callers can tell kinds
 * of failure apart.
 */
package com.lanretro.spoc.client.notification;

import com.lanretro.spoc.client.notification.SpocNotificationResponse.StatusCode;

public class SpocException extends Exception {

   
    private static final long serialVersionUID = 2614531678070837416L;
    /**
     * Both constructors overwrite this SERVER_ERROR default with their code argument.
     */
    private StatusCode statusCode = StatusCode.SERVER_ERROR; 


    public SpocException(StatusCode code, String msg) {
        super(msg);
        statusCode = code;
    }
    
    public SpocException(StatusCode code, String msg, Exception e) {
        super(msg, e);
        statusCode = code;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }
    
    
}
