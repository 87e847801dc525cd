package com.lanretro.spoc.client.notification;

import java.util.List;
import java.util.Map;

public interface ISpocNotificationClient {
    
    /**
     * All overloads share one response type and report failure through SpocException, which
     * carries a status code.
     */
    public SpocNotificationResponse sendNotification(
            SpocNotification notification)
            throws SpocException;
    
    public SpocNotificationResponse sendNotification(
            List<SpocNotification> notifications)
            throws SpocException;
    
    public SpocNotificationResponse sendNotification(
            SpocNotification notification, String originName)
            throws SpocException;
    
    
    public SpocNotificationResponse sendNotification(
            List<SpocNotification> notifications, String originName)
            throws SpocException;
    
    public SpocNotificationResponse sendNotification(
            SpocNotification notification, String originName,
            String contentType) throws SpocException;
    
    
    public SpocNotificationResponse sendNotification(
            SpocNotification notification, String originName,
            String contentType,String friendlyEntityId) throws SpocException;
    
    
    public SpocNotificationResponse sendNotification(
            List<SpocNotification> notifications, String originName,
            String contentType) throws SpocException;
    
    
    public SpocNotificationResponse sendNotification(
            List<SpocNotification> notifications, String originName,
            String contentType,String friendlyEntityId) throws SpocException;
    
    
    /**
     * This single-notification form takes an event version but no friendly entity id, so it does
     * not mirror the list form below.
     */
    public SpocNotificationResponse sendNotification(
            SpocNotification notification, String originName,
            String contentType, String eventName, String eventVersion)
            throws SpocException;
    
    
    /**
     * Unlike the four-argument list overload, friendlyEntityId comes before contentType here; all
     * are Strings, so swapped arguments still compile.
     */
    public SpocNotificationResponse sendNotification(
            List<SpocNotification> notifications, String originName,
            String friendlyEntityId, String contentType, String eventName)
            throws SpocException;
    
    
    public Map<String, SpocOnlineStatus> getOnlineState(
            List<String> userIds,String originName) throws SpocException;
    
   
    public Map<String, Long> getPresence(
            List<String> deviceIds,String originName) throws SpocException;
    
    
    public String getStatus();
    
    public int getMaxEntitiesAllowed();

}
