/*
 * Carries the outcome of a notification request: a status code plus an optional token string and
 * partial failure list. Each constructor sets a leading subset of the three values, and anything
 * not passed keeps its default, which is OK for the status and null for the strings.
 */
package com.lanretro.spoc.client.notification;

public class SpocNotificationResponse {

    /**
     * Also used outside responses: PushData in this package throws SpocException tagged
     * BAD_REQUEST when the APS JSON length is outside 7 to 2048 characters.
     */
    public enum StatusCode {
        OK,
        PARTIAL_SUCCESS,
        CONNECTION,
        BAD_REQUEST,
        SHARED_SECRET,
        AUTHENTICATION,
        SERVER_ERROR,
        PROXY_AUTHENTICATION_REQUIRED
    };

    /**
     * Defaults to OK, so the no-argument constructor reports success until setStatusCode changes
     * it.
     */
    private SpocNotificationResponse.StatusCode statusCode = SpocNotificationResponse.StatusCode.OK;
    /**
     * Package-private, unlike statusCode, so classes in this package can read and write these two
     * fields without the accessors.
     */
    String spocToken;
    String partialFailureList;

    public SpocNotificationResponse() {
    }

    public SpocNotificationResponse(SpocNotificationResponse.StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public SpocNotificationResponse(SpocNotificationResponse.StatusCode statusCode, String spocToken) {
        this.statusCode = statusCode;
        this.spocToken = spocToken;
    }

    public SpocNotificationResponse(SpocNotificationResponse.StatusCode statusCode, String spocToken,
            String partialFailureList) {
        this.statusCode = statusCode;
        this.spocToken = spocToken;
        this.partialFailureList = partialFailureList;
    }

    public SpocNotificationResponse.StatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(SpocNotificationResponse.StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getSpocToken() {
        return spocToken;
    }

    public void setSpocToken(String spocToken) {
        this.spocToken = spocToken;
    }

    public String getPartialFailureList() {
        return partialFailureList;
    }

    public void setPartialFailureList(String partialFailureList) {
        this.partialFailureList = partialFailureList;
    }
}
