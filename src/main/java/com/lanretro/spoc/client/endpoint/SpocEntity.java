/*
 * Holds one entity/channel subscription: its fixed ID and channel, the last known revision, an
 * optional payload, a registration ID per notification service and an optional priority.
 * SpocEndpointClientImpl reads these through the getters to build poll and registration protobufs.
 * SpocResult creates new instances from server replies through SpocEntityBuilder. SpocRunner
 * attaches its callback by writing the package-private field directly.
 */
package com.lanretro.spoc.client.endpoint;

/**
 * Data class to encapsulate entity/channel data and passed by
 * callback in SpocRunner.
 *
 */
public class SpocEntity {

    /**
     * Together with channel, this forms the key "ID:channel" under which SpocRunner stores the
     * entity; registerCallback rejects a null or empty ID.
     */
    private final String entityID;
    private final int channel;

    private int revision;
    private byte[] payload;

    private String gcm;
    private String fcm;
    private String wns;
    private String apns;
    private String rmq;
    /**
     * Sent only with the WNS and APNS registrations.
     */
    private String certID;

    /**
     * When null, buildRegistrationArrayProtobuf sets no priority; otherwise the number goes
     * through MessagePriority.forNumber for GCM, FCM and WNS, never for APNS or RMQ.
     */
    private Integer priority = null;

    /**
     * Set by SpocRunner.registerCallback, and copied onto each entity built from a server reply
     * before that entity replaces the stored one, since reply entities arrive without it.
     */
    SpocRunner.ISpocCallback callback;

    /**
     * Leaves fcm, certID and priority null, so the registration sends no FCM service, certificate
     * ID or priority.
     */
    public SpocEntity (String _entity, int _channel, int _rev, String _gcm, String _wns, String _apns, String _rmq) {
        this.entityID = _entity;
        this.channel = _channel;
        this.revision = _rev;
        this.gcm = _gcm;
        this.wns = _wns;
        this.apns = _apns;
        this.rmq = _rmq;
        this.payload = null;
    }

    /**
     * With every service ID null, the registration built from this entity carries no notification
     * service.
     */
    public SpocEntity (String _entity, int _channel, int _rev) {
        this.entityID = _entity;
        this.channel = _channel;
        this.revision = _rev;
        this.gcm = null;
        this.fcm = null;
        this.wns = null;
        this.apns = null;
        this.rmq = null;
        this.payload = null;
    }

    /**
     * Clones the payload, so later changes to the caller's array do not reach the entity; apns
     * precedes wns here, matching the order build() passes them.
     */
    private SpocEntity (String _entity, int _channel, int _rev, 
            byte[] _payload, String _gcm, String _fcm, String _apns, 
            String _wns, String _rmq, String _certID, Integer _priority) {
        this.entityID = _entity;
        this.channel = _channel;
        this.revision = _rev;
        this.gcm = _gcm;
        this.wns = _wns;
        this.apns = _apns;
        this.rmq = _rmq;
        this.payload = null == _payload ? null : _payload.clone();
        this.fcm = _fcm;
        this.priority = _priority;
        this.certID = _certID;
    }

    public String getEntityID() {
        return entityID;
    }

    public int getChannel() {
        return channel;
    }

    public int getRevision() {
        return revision;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getGcm() {
        return gcm;
    }

    public String getFcm() {
        return fcm;
    }

    public String getWns() {
        return wns;
    }

    public String getApns() {
        return apns;
    }

    public String getRmq() {
        return rmq;
    }
    
    public String getCertID() {
        return certID;
    }

    public Integer getPriority() {
        return priority;
    }

    public SpocRunner.ISpocCallback getCallback() {
        return callback;
    }

    /**
     * Builds notification Entity.
     * registration id of atleast any one of the notification service is required.
     * ex: SpocEntity.SpocEntityBuilder().entity(entity).channel(channel).gcm("fa91094ed18f6e4e1")
     */
    public static class SpocEntityBuilder {

        /**
         * entityID stays null and channel and rev stay 0 unless set; build() checks none of them,
         * so a missing ID is caught only later, for example by SpocRunner.registerCallback.
         */
        private String entityID = null;
        private int channel;
        private int rev;
        private byte[] payload = null;
        private String gcm = null;
        private String fcm = null;
        private String wns = null;
        private String apns = null;
        private String certID = null;
        private String rmq = null;
        private Integer priority;

        public SpocEntityBuilder entity(String entityID) {
            this.entityID = entityID;
            return this;
        }

        public SpocEntityBuilder channel(int channel) {
            this.channel = channel;
            return this;
        }

        public SpocEntityBuilder revision(int rev) {
            this.rev = rev;
            return this;
        }

        public SpocEntityBuilder payload(byte[] payload) {
            this.payload = payload;
            return this;
        }

        public SpocEntityBuilder gcm(String gcm) {
            this.gcm = gcm;
            return this;
        }
        
        public SpocEntityBuilder fcm(String fcm) {
            this.fcm = fcm;
            return this;
        }

        public SpocEntityBuilder wns(String wns) {
            this.wns = wns;
            return this;
        }

        public SpocEntityBuilder apns(String apns) {
            this.apns = apns;
            return this;
        }

        public SpocEntityBuilder rmq(String rmq) {
            this.rmq = rmq;
            return this;
        }
        
        public SpocEntityBuilder certID(String certID) {
            this.certID = certID;
            return this;
        }
        
        public SpocEntityBuilder priority(Integer priority) {
            this.priority = priority;
            return this;
        }
        
        /**
         * Builds SpocEntity object.
         *
         * @return SpocEntity Sample SpocEntity. 
         * 		   SpocEntity : { entityId='302', channel=1, revision=0, payload=[], gcm='fa91094ed18f6e4e1',
         *                             fcm='', wns='wns_registration_id_dseww1',
         *                             certID='cert_id', apns='ABF7A6759', rmq='rmq_id'}
         */
        public SpocEntity build() {
            return new SpocEntity (entityID, channel, rev, payload, gcm, fcm, apns, wns, rmq, certID, priority);
        }
    }
}
