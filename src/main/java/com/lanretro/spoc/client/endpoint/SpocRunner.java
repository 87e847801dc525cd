package com.lanretro.spoc.client.endpoint;

import com.lanretro.spoc.client.SpocClientParams;
import com.lanretro.spoc.client.endpoint.SpocEndpointException.StatusCode;
import com.lanretro.spoc.messages.Spoc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a runnable to check for SPOC notifications. The runner runs in
 * its own thread until all listeners have been removed.
 */
public class SpocRunner implements Runnable {

    /**
     * Callback interface for the object registered to receive
     * notifications for a particular entity/channel.
     * The callback methods onNotification and onError are called
     * in the same thread.
     *
     * onNotification() - method invoked when notification received for any entity.
     * onError()        - method invoked when when error occurred.
     *
     */

    public interface ISpocCallback {
        void onNotification(SpocEntity entity, int code);
        void onError(SpocEntity entity, SpocEndpointException exception);
    }

    private static final Logger logger = LoggerFactory.getLogger(SpocRunner.class);

    /**
     * These settings are read once from the client params. Later changes to the params are not
     * seen.
     */
    private int duration;
    private boolean enablePresence;
    private boolean registerClient;
    private ISpocEndpointClient spocEndpoint;
    private Map<String, SpocEntity> listeners;
    /**
     * Guarded by this object's monitor in start, end and the run loop check.
     */
    private boolean bRun = false;
    private boolean pulseTime; // debug console tool
    /**
     * Set on every listener change. run() clears it and refreshes revisions before the next long
     * poll.
     */
    private volatile boolean bListenersChanged;

    Thread RunnerThread = null;

    public SpocRunner(ISpocEndpointClient spocEndpoint) {
        this.spocEndpoint = spocEndpoint;
        // Requires non-null client params.
        final SpocClientParams clientParams = spocEndpoint.getClientParams();
        duration = clientParams.getLongpollDuration();
        enablePresence = clientParams.isEnablePresence();
        registerClient = clientParams.isRegisterClient();
        pulseTime = false;
        bListenersChanged = true;
        listeners = new HashMap<>();
    }

    public void setPulseTime(boolean pulseTime) {
        this.pulseTime = pulseTime;
    }

    /**
     * start Spoc
     */
    public synchronized void start() {
        // A repeated start while the thread is alive does nothing. After end(), or after the
        // thread has exited, a new thread is created.
        if (bRun && null != RunnerThread && RunnerThread.isAlive()) {
            return;
        }

        RunnerThread = new Thread(this);
        bRun = true;
        RunnerThread.start();
    }

    /**
     * Run SPOC
     */
    public void run() {
        while (true) {
            synchronized (this) {
                // end() only clears the flag, so the loop stops after any long poll in progress
                // returns. A thread that a later start() has replaced stops here too.
                if (!bRun || RunnerThread != Thread.currentThread()) {
                    break;
                }
            }

            boolean checkRevisions = false;
            synchronized (listeners) {
                // Reading and clearing the flag under the lock ensures a change made during the
                // coming poll triggers another refresh.
                checkRevisions = bListenersChanged;
                bListenersChanged = false;
            }

            if (checkRevisions) {
                initialRevisions();
            }

            SpocEndpointResponse responseList = null;
            // The long poll sends a copy, so other threads can change the listeners meanwhile.
            Collection<SpocEntity> entities;
            synchronized (listeners) {
                entities = new ArrayList<>(listeners.values());
            }

            // block in the longPoll
            try {
                logger.debug("Starting longpoll request");
                if (registerClient) {
                    responseList = spocEndpoint.register(entities, duration, enablePresence);
                } else {
                    responseList = spocEndpoint.listen(entities, duration);
                }
            } catch (SpocEndpointException e) {
                // Any endpoint failure ends the runner. Every listener gets onError, the endpoint
                // is shut down and the thread exits, while bRun stays true.
                logger.error(
                    "Exception occurred, statuscode=\"{}\", message=\"{}\"",
                    e.getStatusCode(),
                    e.getMessage());
                synchronized (listeners) {
                	for (SpocEntity entity : listeners.values()) {
                        entity.callback.onError(entity, e);
                    }
                }
                spocEndpoint.shutdown();
                return;
            }
            // Reached only after a successful long poll.
            processResponse(responseList, pulseTime);
        }

        // Reached only after end() or a later start(), so shutdown runs on both exit paths, though
        // not while a new thread of a later start() uses the endpoint.
        synchronized (this) {
            if (RunnerThread == Thread.currentThread()) {
                spocEndpoint.shutdown();
            }
        }
        logger.debug("Finishing Spoc runner.");
    }

    /**
     * end Spoc
     */
    public synchronized void end() {
        bRun = false;
    }

    /**
     * Stores the interface callback and related SpocEntity object in a map and starts SPOC server
     * 
     * @param entity
     * @param callback the callback interface
     * @throws SpocEndpointException
     */
    public void registerCallback(SpocEntity entity, ISpocCallback callback) throws SpocEndpointException {
        String entityId = entity.getEntityID();
        int channel = entity.getChannel();
        // The channel must lie in 0..SC_MAX inclusive. A null or empty entity ID is refused.
        if (null == entityId || entityId.isEmpty() || channel < 0 || channel > Spoc.SPOCConstants.SPOCChannel.SC_MAX
                .getNumber()) {
            throw new SpocEndpointException(StatusCode.BAD_REQUEST, "Invalid entity/channel.");
        }

        synchronized (listeners) {
            logger.debug(
                "Listening on {}:{}:{}",
                entityId,
                channel,
                entity.getRevision());
            // add the callback here
            entity.callback = callback;
            // Registering the same entity ID and channel again replaces the earlier entity and its
            // callback.
            listeners.put(mapKey(entity), entity);
            bListenersChanged = true;
            // start() also takes this object's monitor, so the lock order here is listeners, then
            // this.
            start();
        }
    }

    /**
     * remove the callback
     *
     * @param callback  the callback interface which was used in registerCallback()
     */
    public void removeCallback(ISpocCallback callback) {
    	if (null != callback) {
        	synchronized (listeners) {
        		Iterator<Map.Entry<String, SpocEntity>> it = listeners.entrySet().iterator();
        		while(it.hasNext()) {
        			Map.Entry<String, SpocEntity> entry = it.next();
        			// Matching uses equals, so every entity registered with this callback is
        			// removed.
        			if (callback.equals(entry.getValue().callback)) {
        				it.remove();
        			}
        		}
        		
        		// Removing the last listener stops the runner. A later registerCallback starts it
        		// again.
        		if (listeners.isEmpty()) {
        			end();
        		}
        	}
    	}
    }

    /**
     * Since poll doesn't return the callback associated with each entity we have to put it back
     */
    private void initialRevisions() {
        Collection<SpocEntity> pollList = new LinkedList<>();
        synchronized (listeners) {
            for (SpocEntity entity : listeners.values()) {
                // Only entities with a revision below 2 get an immediate poll before the long
                // poll.
                if (entity.getRevision() < 2) {
                    pollList.add(entity);
                }
            }
        }
        if (!pollList.isEmpty()) {
            SpocEndpointResponse responseList;
            try {
                responseList = spocEndpoint.poll(pollList);
            } catch (SpocEndpointException e) {
                logger.warn("Exception occurred, statuscode=\"{}\", message=\"{}\"", e.getStatusCode(), e.getMessage());
                // A poll failure is only logged. The long poll then goes ahead with the revisions
                // already stored.
                return;
            }
            synchronized (listeners) {
                for (SpocEntity receivedEntity : responseList.getCollection()) {
                    String mapKey = mapKey(receivedEntity);
                    SpocEntity stored = listeners.get(mapKey);
                    // Entries removed in the meantime are skipped, so a late answer cannot re-add
                    // them.
                    if (null != stored) {
                        receivedEntity.callback = stored.callback;
                        listeners.put(mapKey, receivedEntity);
                    }
                }
            }
        }
    }

    /**
     * Associate the callback with each entity and check for revision changed.
     * Upon a notification invoke the callback
     * 
     * @param received
     */
    private void processResponse(SpocEndpointResponse received, boolean pulseTime) {
        // A null or empty answer produces no callbacks.
        if (null == received || received.getCollection().isEmpty()) {
            logger.warn("Null or empty response from SPOC.");
            return;
        }
        synchronized (listeners) {
            for (SpocEntity receivedEntity : received.getCollection()) {
                String mapKey = mapKey(receivedEntity);
                SpocEntity storedEntity = listeners.get(mapKey);
                // notify if:
                // null != stored (we are sort of orphaned if null)
                // receivedEntity.getRevision() != storedEntity.getRevision()
                // or
                // debug pulse = true
                if (null != storedEntity && (receivedEntity.getRevision() != storedEntity.getRevision() ||
                        pulseTime)) {
                    // valid notification: associate callback, save, and invoke
                    ISpocCallback callback = storedEntity.callback;
                    receivedEntity.callback = callback;
                    // The received entity becomes the baseline revision for the next long poll.
                    listeners.put(mapKey, receivedEntity); // replace in map
                    // Callbacks run on the runner thread while the listeners lock is held. A slow
                    // callback therefore delays registerCallback and removeCallback.
                    callback.onNotification(receivedEntity, received.getResponseCode());
                }
            }
        }
    }

    /**
     * Creates a map key.
     *
     * @param entity Example for SpocEntity with entityId=300 and channel=1 mapkey is "300:1"
     */
    private String mapKey(SpocEntity entity) {
        // The channel follows the last ':', so an ID that holds ':' itself keeps a key of its own.
        // For example, entity "a:b" on channel 2 gives the key "a:b:2", and "a@b" gives "a@b:2".
        String key = entity.getEntityID(); //source or target ID
        return key + ":" + entity.getChannel();
    }
}
