/*
 * Declares a client for sending notifications, one at a time or in batches, and for querying the
 * state of entities. The sendNotification overloads build on each other, each adding one more
 * optional argument: auth token, then request id, then origin, then connection factory key. Every
 * send returns a single SpocNotificationResponse or throws SpocException. getOnlineState and
 * getPresence take a list of entity strings plus a request id and return maps keyed by string,
 * while getStatus and getMaxEntitiesAllowed report values for the client as a whole.
 */
package com.lanretro.spoc.client.notification;

import java.util.List;
import java.util.Map;

public interface ISpocNotificationClient {
    
    /**
     * Shortest form, where the caller supplies no auth token, request id, origin or connection
     * factory key.
     */
    public SpocNotificationResponse sendNotification(
            SpocNotification notification)
            throws SpocException;
    
    /**
     * Batch form: a single SpocNotificationResponse comes back for the whole list, not one per
     * notification.
     */
    public SpocNotificationResponse sendNotification(
            List<SpocNotification> notifications)
            throws SpocException;
    
    public SpocNotificationResponse sendNotification(
            SpocNotification notification, String authToken)
            throws SpocException;
    
    
    public SpocNotificationResponse sendNotification(
            List<SpocNotification> notifications, String authToken)
            throws SpocException;
    
    public SpocNotificationResponse sendNotification(
            SpocNotification notification, String authToken,
            String requestId) throws SpocException;
    
    
    public SpocNotificationResponse sendNotification(
            SpocNotification notification, String authToken,
            String requestId, String origin) throws SpocException;
    
    
    public SpocNotificationResponse sendNotification(
            List<SpocNotification> notifications, String authToken,
            String requestId) throws SpocException;
    
    
    public SpocNotificationResponse sendNotification(
            List<SpocNotification> notifications, String authToken,
            String requestId, String origin) throws SpocException;
    
    
    /**
     * Widest single-notification form; connectionFactoryKey is accepted only here and in the
     * matching list overload.
     */
    public SpocNotificationResponse sendNotification(
            SpocNotification notification, String authToken,
            String requestId, String origin, String connectionFactoryKey)
            throws SpocException;
    
    
    public SpocNotificationResponse sendNotification(
            List<SpocNotification> notifications, String authToken,
            String requestId, String origin, String connectionFactoryKey)
            throws SpocException;
    
    
    public Map<String, SpocOnlineStatus> getOnlineState(
            List<String> entities,String requestId) throws SpocException;
    
   
    /**
     * Unlike getOnlineState, this reports a Long per key rather than a SpocOnlineStatus.
     */
    public Map<String, Long> getPresence(
            List<String> entities,String requestId) throws SpocException;
    
    
    public String getStatus();
    
    public int getMaxEntitiesAllowed();

}
