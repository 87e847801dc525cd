package com.lanretro.spoc.client.endpoint;

import com.lanretro.spoc.client.SpocClientParams;
import com.lanretro.spoc.client.endpoint.SpocEndpointException.StatusCode;
import com.lanretro.spoc.messages.Spoc;

import java.util.Collection;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Provides a basic implementation of ISpocEndpointClient. Use this rather than
 * using SpocEndpointCallable directly.
 */
public class SpocEndpointClientImpl implements ISpocEndpointClient {

	private SpocEndpointCallable endpointCallable;
	private SpocClientParams clientParams;

	/**
	 * Constructor
	 * 
	 * @param host
	 * @param userAgent
	 */
	public SpocEndpointClientImpl(String host, String userAgent) {
		// This constructor leaves clientParams null, so getClientParams returns null until
		// setEndpointParams is called, and a SpocRunner built on this client reads its settings
		// from getClientParams.
		endpointCallable = new SpocEndpointCallable(host, userAgent);
	}

	/**
	 * Constructor.
	 * 
	 * Use the SpocClientParams setter methods to add Https properties to the constructor.
	 * 
	 * @param params
	 */
	public SpocEndpointClientImpl(SpocClientParams params) {
		clientParams = params;
		endpointCallable = new SpocEndpointCallable(params);
	}

	/**
	 * Listen for notifications on the collection of entity/channel
	 * combinations, 
	 * and return the updated revision on a notification. Passing longPollDuration = 0
	 * returns an immediate response and does not block in the case of no notification in
	 * the server.
	 * 
	 * @param entityList
	 * @param longPollSeconds
	 * @return list of received entity/channel updates
	 * @throws SpocEndpointException
	 */
	@Override
	public SpocEndpointResponse listen(Collection<SpocEntity> entityList, int longPollSeconds)
			throws SpocEndpointException {
		// Null is refused here, but an empty collection passes and is sent as an empty
		// registration array.
		if (null == entityList) {
			throw new SpocEndpointException(StatusCode.BAD_REQUEST, "Entity list is null.");
		}
		// Zero is accepted and asks for an immediate answer. Only negative durations are refused.
		if (longPollSeconds < 0) {
			throw new SpocEndpointException(StatusCode.BAD_REQUEST, "Invalid longPoll duration.");
		}
		
		Spoc.SpocRegistrationArray registrations = buildRegistrationArrayProtobuf(entityList);
		// The two false flags make this a plain listen, with no client registration and no
		// presence.
		SpocResult result = endpointCallable.longPoll(registrations, longPollSeconds, false, false);
		return buildResponse(result);
	}
	
	/**
	 * Listen for notifications on the collection of entity/channel
	 * combinations, 
	 * and return the updated revision on a notification. Passing
	 * longPollDuration = 0
	 * returns an immediate response and does not block in the case of no
	 * notification in
	 * the server.
	 * 
	 * @param entityList
	 * @param longPollSeconds
	 * @return list of received entity/channel updates
	 * @throws SpocEndpointException
	 */
	@Override
	public SpocEndpointResponse register(Collection<SpocEntity> entityList, int longPollSeconds)
			throws SpocEndpointException {
		// Presence defaults to off.
		return register(entityList, longPollSeconds, false);
	}
	
	/**
	 * Listen for notifications on the collection of entity/channel
	 * combinations, 
	 * and return the updated revision on a notification. Passing
	 * longPollDuration = 0
	 * returns an immediate response and does not block in the case of no
	 * notification in
	 * the server.
	 * 
	 * @param entityList
	 * @param longPollSeconds
	 * @param enablePresence
	 * @return list of received entity/channel updates
	 * @throws SpocEndpointException
	 */
	@Override
	public SpocEndpointResponse register(Collection<SpocEntity> entityList, int longPollSeconds, boolean enablePresence)
			throws SpocEndpointException {
		if (null == entityList) {
			throw new SpocEndpointException(StatusCode.BAD_REQUEST, "Entity list is null.");
		}
		if (longPollSeconds < 0) {
			throw new SpocEndpointException(StatusCode.BAD_REQUEST, "Invalid longPoll duration.");
		}
		
		Spoc.SpocRegistrationArray registrations = buildRegistrationArrayProtobuf(entityList);
		// The true flag marks this as a registering long poll, while listen passes false.
		SpocResult result = endpointCallable.longPoll(registrations, longPollSeconds, true, enablePresence);
		return buildResponse(result);
	}

	/**
	 * Poll for notifications on the collection of entity/channel
	 * combinations, and return the updated revisions. This method returns
	 * immediately without blocking.
	 * 
	 * @param entityList
	 * @return list of received entity/channel updates
	 */
	@Override
	public SpocEndpointResponse poll(Collection<SpocEntity> entityList) throws SpocEndpointException {
		if (null == entityList) {
			throw new SpocEndpointException(StatusCode.BAD_REQUEST, "Entity list is null.");
		}

		// Poll entries carry only entity, channel and revision. Service tokens, cert ID and
		// priority are not sent, unlike in registrations.
		Spoc.SpocPollArray.Builder arrayBuilder = Spoc.SpocPollArray.newBuilder();
		for (SpocEntity entity : entityList) {
            Spoc.SpocPoll.Builder pollBuilder = Spoc.SpocPoll.newBuilder();
            pollBuilder.setEntity(entity.getEntityID());
            pollBuilder.setChannel(entity.getChannel());
            pollBuilder.setRevision(entity.getRevision());
            arrayBuilder.addPoll(pollBuilder);
		}

		SpocResult result = endpointCallable.poll(arrayBuilder.build());
		return buildResponse(result);
	}

	/**
	 * Register token without starting longpoll
	 * 
	 * @param entityList
	 */
	@Override
	public void registerToken(Collection<SpocEntity> entityList) throws SpocEndpointException {
		if (null == entityList) {
			throw new SpocEndpointException(StatusCode.BAD_REQUEST, "Entity list is null.");
		}

		Spoc.SpocRegistrationArray registrationArray = buildRegistrationArrayProtobuf(entityList);

		endpointCallable.registerToken(registrationArray);
	}

	/**
	 * Builds a SpocEndpointResponse object from the result
	 * 
	 * @param result
	 * @return
	 * @throws SpocEndpointException
	 */
	private SpocEndpointResponse buildResponse(SpocResult result) throws SpocEndpointException {
		// A missing result and a result without a message both come back as SERVICE_UNAVAILABLE.
		if (null == result || null == result.getResponse()) {
			throw new SpocEndpointException(StatusCode.SERVICE_UNAVAILABLE, "No response returned from server");
		}
		// getSpocEntityList throws only for a null message, which the check above has already
		// excluded.
		return new SpocEndpointResponse(result.getSpocEntityList(), result.getResponseCode());
	}

	/**
	 * Marshalls a java object into the wire format
	 * 
	 * @param entityList
	 * @return
	 */
	private Spoc.SpocRegistrationArray buildRegistrationArrayProtobuf(Collection<SpocEntity> entityList) {
        // Each entity becomes one registration, with one NotificationService entry per non-null
        // token. One registration can therefore carry several services.
        Spoc.SpocRegistrationArray.Builder arrayBuilder = Spoc.SpocRegistrationArray.newBuilder();
        for (SpocEntity entity : entityList) {
            Spoc.SpocRegistration.Builder regBuilder = Spoc.SpocRegistration.newBuilder();
            regBuilder.setEntity(entity.getEntityID());
            regBuilder.setChannel(entity.getChannel());
            regBuilder.setRevision(entity.getRevision());
			
            if (null != entity.getGcm()) {
                Spoc.NotificationService.Builder gcmBuilder = Spoc.NotificationService.newBuilder();
                gcmBuilder.setServiceType(Spoc.NotificationService.NotificationServiceType.NS_GCM);
                gcmBuilder.setRegistrationID(entity.getGcm());
                // The stored number must match a MessagePriority value. forNumber returns null for
                // other numbers.
                if(entity.getPriority() != null){
                	gcmBuilder.setPriority(Spoc.MessagePriority.forNumber(entity.getPriority()));
                }
                regBuilder.addNotificationService(gcmBuilder);
            }
            if (null != entity.getFcm()) {
            	Spoc.NotificationService.Builder fcmBuilder = Spoc.NotificationService.newBuilder();
                fcmBuilder.setServiceType(Spoc.NotificationService.NotificationServiceType.NS_FCM);
                fcmBuilder.setRegistrationID(entity.getFcm());
                if(entity.getPriority() != null){
                	fcmBuilder.setPriority(Spoc.MessagePriority.forNumber(entity.getPriority()));
                }
                regBuilder.addNotificationService(fcmBuilder);
            }
            if (null != entity.getWns()) {
                Spoc.NotificationService.Builder wnsBuilder = Spoc.NotificationService.newBuilder();
                wnsBuilder.setServiceType(Spoc.NotificationService.NotificationServiceType.NS_WNS);
                wnsBuilder.setRegistrationID(entity.getWns());
                // WNS and APNS entries both take their certID from the same entity field.
                wnsBuilder.setCertID(entity.getCertID());
                if(entity.getPriority() != null){
                	wnsBuilder.setPriority(Spoc.MessagePriority.forNumber(entity.getPriority()));
                }
                regBuilder.addNotificationService(wnsBuilder);
            }
            // APNS entries never carry a priority.
            if (null != entity.getApns()) {
                Spoc.NotificationService.Builder apnsBuilder = Spoc.NotificationService.newBuilder();
                apnsBuilder.setServiceType(Spoc.NotificationService.NotificationServiceType.NS_APNS);
                apnsBuilder.setRegistrationID(entity.getApns());
                apnsBuilder.setCertID(entity.getCertID());
                regBuilder.addNotificationService(apnsBuilder);
            }
            // RMQ entries carry only the service type and the registration ID.
            if (null != entity.getRmq()) {
                Spoc.NotificationService.Builder rmqBuilder = Spoc.NotificationService.newBuilder();
                rmqBuilder.setServiceType(Spoc.NotificationService.NotificationServiceType.NS_RMQ);
                rmqBuilder.setRegistrationID(entity.getRmq());
                regBuilder.addNotificationService(rmqBuilder);
            }
            arrayBuilder.addRegistration(regBuilder);
        }
        return arrayBuilder.build();
    }

	public SpocEndpointCallable getEndpoint() {
		return endpointCallable;
	}
	
	/**
	 * Replacing the callable does not shut down the previous one.
	 */
	public void setEndpoint(SpocEndpointCallable endpoint) {
		endpointCallable = endpoint;
	}

	@Override
	public SpocClientParams getClientParams() {
		return clientParams;
	}

	/**
	 * Only the stored params change. The existing callable keeps the params it was built with.
	 */
	public void setEndpointParams(SpocClientParams endpointParams) {
		this.clientParams = endpointParams;
	}

	public CloseableHttpClient getSpocHttpClient() {
		// Null only when setEndpoint has set the callable to null.
		return null == endpointCallable ? null : endpointCallable.getSpocHttpClient();
	}
	
	@Override
	public void shutdown() {
		// Guarded because setEndpoint can set the callable to null.
		if (null != endpointCallable) {
			endpointCallable.shutdown();
		}
	}
}
