package com.lanretro.spoc.client.notification;

import com.lanretro.spoc.messages.Spoc;

import java.util.Arrays;

/**
 * A SPOC notification addressed to an entity on a channel.
 * 
 */
public class SpocNotification {

    long channel;
    String entity;
    byte[] payload = null;
    /**
     * ttl stays 0 unless setTtl is called, and notificationMode and push likewise stay null until
     * set.
     */
    long ttl = 0;
    PushData push = null;
    Spoc.NotificationMode notificationMode = null;

    /**
     * C'tor
     *
     * @param entity
     *            The originating SPOC entity.
     * @param channel
     *            A long value for the message channel.
     * @param payload
     *            A byte[] of binary data to be delivered as the SPOC Message
     *            payload.
     */
    public SpocNotification(String entity, long channel, byte[] payload) {
        setEntity(entity);
        setChannel(channel);
        setPayload(payload);
    }

    /**
     * C'tor
     *
     * @param entity
     *            The originating SPOC entity.
     * @param channel
     *            A long value for the message channel.
     * @param payload
     *            A byte[] of binary data to be delivered as the SPOC Message
     *            payload.
     * @param push
     *            A PushData object referencing the APS data payload to send
     *            to Apple.
     */
    public SpocNotification(String entity, long channel, byte[] payload, PushData push) {
        // Goes through the three-argument constructor, so its payload copy and null rule apply
        // here too.
        this(entity, channel, payload);
        setPushData(push);
    }

    /**
     * The entity to broadcast to.
     *
     * @param entity
     *            An entity identified with a valid client's configuration.
     */
    public void setEntity(String entity) {
        this.entity = entity;
    }

    /**
     * Fetch this message's entity.
     *
     * @return String value identifying an entity.
     */
    public String getEntity() {
        return entity;
    }

    /**
     * Set the channel this message will be published on.
     *
     * @param channel
     *            A long value for the message channel.
     */
    public void setChannel(long channel) {
        this.channel = channel;
    }

    /**
     * Get the current message's channel.
     *
     * @return Long value we mapped during message creation.
     */
    public long getChannel() {
        return channel;
    }

    /**
     * Fetch this message's time-to-live value.
     *
     * @return Long value for the time threshold this message will expire.
     */
    public long getTtl() {
        return ttl;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    /**
     * Sets the payload data to a copy of the given array; a null array is
     * ignored.
     * 
     * @param payload
     *            The byte array containing the binary payload data.
     */
    public void setPayload(byte[] payload) {
        // A null array is ignored and the current payload is kept, so a notification built with a
        // null payload keeps a null payload.
        if (null != payload) {
            // Stores a copy, so later writes to the caller's array don't change this notification.
            this.payload = Arrays.copyOf(payload, payload.length);
        }
    }

    /**
     * Get the binary payload data.
     *
     * @return A byte[] containing the binary payload data.
     */
    public byte[] getPayload() {
        // Returns the stored array itself, so writes to the returned array change this
        // notification's payload.
        return payload;
    }

    /**
     * Get the notification mode of this notification.
     *
     * @return The notification mode, or null if none was set.
     */
    public Spoc.NotificationMode getNotificationMode() {
        return notificationMode;
    }

    public void setNotificationMode(Spoc.NotificationMode notificationMode) {
        this.notificationMode = notificationMode;
    }

    /**
     * Fetch the PushData object configured with this notification.
     *
     * @return PushData A set of push data stored under this notification.
     */
    public PushData getPushData() {
        return push;
    }

    /**
     * Set the PushData object for this notification.
     *
     * @param push
     *            A push data object.
     */
    public void setPushData(PushData push) {
        this.push = push;
    }

    /**
     * Simple container class used for APS-compliant push notifications to Apple
     * devices.
     */
    public static class PushData {
        public static final int APNS_MAX_LENGTH = 2048;
        public static final int APNS_MIN_LENGTH = 7;

        private String apsJson;

        /**
         * Validation runs in the constructor, so a PushData never holds JSON outside the length
         * bounds.
         */
        public PushData(String apsJson) throws SpocException {
            setApsJson(apsJson);
        }

        public String getApsJson() {
            return apsJson;
        }

        /**
         * Both bounds are inclusive and counted in chars, not encoded bytes: lengths 7 through
         * 2048 pass, while 6 or 2049 throw. A null argument throws NullPointerException. On
         * failure the previous value is kept.
         */
        public void setApsJson(String apsJson) throws SpocException {
            // Validate that the apsJson parameter is the expected length.
            if (apsJson.length() > APNS_MAX_LENGTH) {
                throw new SpocException(SpocNotificationResponse.StatusCode.BAD_REQUEST,
                        "APS json data is too large.  2 kilobyte maximum.");
            }
            if (apsJson.length() < APNS_MIN_LENGTH) {
                throw new SpocException(SpocNotificationResponse.StatusCode.BAD_REQUEST,
                        "APS json data is too small.  " + APNS_MIN_LENGTH
                                + " is the minimum valid length");
            }
            this.apsJson = apsJson;
        }
    }
}
