/*
 * Sends notification "bumps" to a SPOC server over HTTP and queries the online state and presence
 * of entities, exchanging protobuf bodies through one Jersey client. The client is built once in
 * the constructor from the host, port and proxy fields, and each call reuses it. Every
 * sendNotification overload ends in the four-argument list version, which validates the
 * notifications, builds a SpocBumpArray, picks the URL and headers from the multi-bump and
 * partial-bump flags, posts, and passes the reply to handleSendNotificationResponse to map the
 * status to a result or a SpocException. The state and presence queries build their own protobuf
 * arrays and read a protobuf reply back into a map keyed by entity.
 */
package com.lanretro.spoc.client.notification;

import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.lanretro.spoc.client.SpocClientParams;
import com.lanretro.spoc.client.notification.SpocNotificationResponse.StatusCode;
import com.lanretro.spoc.messages.Spoc;
import com.lanretro.spoc.utils.RequestIdGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.JerseyInvocation;
import org.glassfish.jersey.client.JerseyWebTarget;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.glassfish.jersey.logging.LoggingFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpocHTTPNotificationClient implements ISpocNotificationClient {

	/**
	 * getUrl compares the configured port with this value: a match selects https with no port in
	 * the URL, and any other port selects http with an explicit port.
	 */
	public static final int EXTERNAL_NOTIFICATION_PORT = 443;
	public static final int INTERNAL_NOTIFICATION_PORT = 8888;

	private static final Logger logger = LoggerFactory.getLogger(SpocHTTPNotificationClient.class);

	private String spocHost = null;
	private int port;
	private String userAgent;
	/**
	 * Every entity in a getOnlineState query is sent on this channel; nothing in the class changes
	 * it.
	 */
	private int datastoreChannel = 2;
	/**
	 * When true and more than one bump is sent, the request asks the server for a 207 reply
	 * carrying a failure list, which handleSendNotificationResponse turns into PARTIAL_SUCCESS.
	 */
	private boolean isPartialBumpEnabled = false;

    // Default Proxy variables
    private String proxyHost = null;
    /**
     * A port of 0 means no proxy, even when proxyHost is set. Only the SpocClientParams
     * constructor assigns the proxy fields.
     */
    private int proxyPort;
    private String proxyUsername = null;
    private String proxyPassword = null;
    
    /**
     * This is a Boolean, so null is possible; both send checks treat null like false.
     */
    private Boolean isMultiBumpEnabled = true;
    
    /**
     * Compared with the raw list size before invalid entries are dropped, so 501 notifications are
     * rejected even if some of them would have been skipped.
     */
    private int maxEntitiesAllowed = 500;
    
    /**
     * Each pattern takes a scheme and then a host, with or without a port, both supplied by
     * getUrl.
     */
    private static final String SPOC_BUMP_URL = "%s://%s/bump";
    private static final String SPOC_STATE_URL = "%s://%s/state";
    private static final String SPOC_PRESENCE_URL = "%s://%s/presence";

    public static final String AUTHORIZATION_HEADER_NAME = "Authorization";
    public static final String AUTHORIZATION_HEADER_FORMAT = "Basic %s";
    
    public static final String FAILURELIST_REQUEST_HEADER_NAME = "X-SYMC-Expect";
    public static final String FAILURELIST_RESPONSE_HEADER_NAME = "X-SYMC-SPOC-FailureList";
    public static final String FAILURELIST_REQUEST_HEADER_VALUE = "207 Multi Status";
    private static final String CLIENT_PREFIX_REQ_ID = "http";

    /**
     * Built once from the fields set before getJerseyClient runs; changing host, port or proxy
     * values later has no effect on it.
     */
    private JerseyClient client;
    private LoggingFeature loggingFilter;

    public SpocHTTPNotificationClient(String host, int port,
            String userAgent) {
        // getJerseyClient reads the fields, so it must run after they are assigned; this
        // constructor leaves the proxy fields at their defaults, so no proxy is configured.
        this.spocHost = host;
        this.port = port;
        this.userAgent = userAgent;
        this.client = getJerseyClient();
    }

    public SpocHTTPNotificationClient(SpocClientParams clientParams,
            boolean isPartialBumpEnabled) {
        this.spocHost = clientParams.getSpocHost();
        this.port = clientParams.getSpocPort();
        this.userAgent = clientParams.getUserAgent();
        this.isPartialBumpEnabled = isPartialBumpEnabled;
        // The proxy fields are copied before getJerseyClient is called, because the client's proxy
        // settings are read from them only at that moment.
        this.proxyHost = clientParams.getProxyHost();
        this.proxyPort = clientParams.getProxyPort();
        this.proxyUsername = clientParams.getProxyUsername();
        this.proxyPassword = clientParams.getProxyPassword();
        this.client = getJerseyClient();
    }

    /**
     * Builds the Jersey client from the current field values, with a 15000 ms read timeout and the
     * protobuf body provider. A proxy is applied only when both a host and a nonzero port are set,
     * and that path switches to the Apache connector.
     */
    private JerseyClient getJerseyClient() {

        ClientConfig cc = new ClientConfig();
        cc.property(ClientProperties.READ_TIMEOUT, 15000);
        
        // Register MessageBodyWriter and MessageBodyReader classes for Protobuf support
        cc.register(ProtobufMimeProvider.class);
        
        // Configure proxy
        if (proxyHost != null && proxyPort != 0) {
            cc.connectorProvider(new ApacheConnectorProvider());

            // Configure proxy
            // By default, proxy is configured using HTTP protocol. If the proxy port is set to 443 then use HTTPS.
            if (proxyPort == 443) {
                cc.property(ClientProperties.PROXY_URI, "https://" + proxyHost + ":" + proxyPort);
            } else {
                cc.property(ClientProperties.PROXY_URI, "http://" + proxyHost + ":" + proxyPort);
            }

            // Set username and password if authentication is enabled on the proxy
            if (proxyUsername != null && proxyPassword != null) {
                cc.property(ClientProperties.PROXY_USERNAME, proxyUsername);
                cc.property(ClientProperties.PROXY_PASSWORD, proxyPassword);
            }
            
            // Set the request entity processing property to BUFFERED.
            cc.property(ClientProperties.REQUEST_ENTITY_PROCESSING, RequestEntityProcessing.BUFFERED);
        }

        return JerseyClientBuilder.createClient(cc);
    }

    /**
     * Sets the userAgent for this client.
     *
     * The userAgent header is sent to SPOC on each request.
     *
     * @param userAgent
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * A positive value registers a new LoggingFeature on the existing client; zero or a negative
     * value does nothing and does not remove one registered earlier.
     */
    public void setOxygenSpyFilterEnabled(int enabled) {
        if (this.client != null && enabled > 0) {
            /**
             * Register filter to print http request/response details in logs.
             */
            this.loggingFilter = new LoggingFeature();
            this.client.register(loggingFilter);
        }
    }

	@Override
	public SpocNotificationResponse sendNotification(SpocNotification notification) throws SpocException {
		// The short overloads fill the missing auth token, request ID and origin with null; the
		// four-argument versions then generate a request ID and skip the optional headers.
		return sendNotification(notification, null, null, null);
	}

	@Override
	public SpocNotificationResponse sendNotification(List<SpocNotification> multiNotification) throws SpocException {
		return sendNotification(multiNotification, null, null, null);
  }

  @Override
  public SpocNotificationResponse sendNotification(SpocNotification notification, String authToken) throws SpocException {
    return sendNotification(notification, authToken, null, null);
  }

  @Override
  public SpocNotificationResponse sendNotification(List<SpocNotification> multiNotification, String authToken) throws SpocException {
    return sendNotification(multiNotification, authToken, null, null);
  }

  @Override
  public Map<String, SpocOnlineStatus> getOnlineState(List<String> entities, String requestId) throws SpocException {
    if (null == entities || entities.isEmpty()) {
      logger.error("list of entities is empty");
      return Collections.emptyMap();
    }
    Spoc.SpocStateArray.Builder statesBuilder = Spoc.SpocStateArray.newBuilder();
    for (String entity : entities) {
      // A single null entity fails the whole query before anything is sent.
      if (entity == null) {
        throw new SpocException(StatusCode.BAD_REQUEST, "Entity cannot be null or empty");
      }
      statesBuilder.addState(Spoc.SpocState.newBuilder().setEntity(entity).setChannel(datastoreChannel));
    }
    Map<String, SpocOnlineStatus> resultMap = new HashMap<>();
    String url = this.getUrl(SPOC_STATE_URL, this.spocHost, this.port);
    if (requestId == null || requestId.isEmpty()) {
      // A missing ID falls back to RequestIdGenerator.getThreadRequestId, not to the generate call
      // the send methods use.
      requestId = RequestIdGenerator.getThreadRequestId();
    }
    JerseyWebTarget webResource = client.target(url);
    JerseyInvocation.Builder invocationBuilder = webResource.request(SpocClientConstants.PROTOBUF_CONTENT_TYPE);
    invocationBuilder.header(SpocClientConstants.USER_AGENT_HEADER, this.userAgent);
    invocationBuilder.header("X-Symc-Request-Id", requestId);
    Response response = null;
    try {
      response = invocationBuilder.buildPost(Entity.entity(statesBuilder.build(), SpocClientConstants.PROTOBUF_CONTENT_TYPE)).invoke();
      if (response == null) {
        throw new SpocException(StatusCode.CONNECTION, "Unable to connect to host.");
      }
      int responseStatusCode = response.getStatus();
      // fromStatusCode gives null for a code that Response.Status does not list, which is why both
      // the switch and the message below guard against null.
      Response.Status responseCode = Response.Status.fromStatusCode(responseStatusCode);

      if (responseStatusCode != Response.Status.OK.getStatusCode()) {
        StatusCode statusCode = null;
        if (responseCode == null) {
          statusCode = StatusCode.SERVER_ERROR;
          logger.error("State Response Code null");
        } else {
          // Only 400 keeps its own meaning; every other non-200 code, including 404 and 503, is
          // reported as SERVER_ERROR.
          switch (responseCode) {
            case BAD_REQUEST:
              statusCode = StatusCode.BAD_REQUEST;
              break;
            case SERVICE_UNAVAILABLE:
            case NOT_FOUND:
            default:
              statusCode = StatusCode.SERVER_ERROR;
              break;
          }
        }
        // Example: a 418 reply has no Response.Status constant, so the message becomes "Unexpected
        // response code 418 from SPOC".
        throw new SpocException(statusCode, responseCode != null ? responseCode.getReasonPhrase()
            : String.format("Unexpected response code %d from SPOC", responseStatusCode));
      }

      InputStream ins = null;
      try {
        ins = response.readEntity(InputStream.class);
        Spoc.SpocStateArray.Builder resultStatesBuilder = Spoc.SpocStateArray.newBuilder();
        // mergeFrom reads the stream to its end; a body that is not a valid SpocStateArray raises
        // an IOException, which the outer catch reports as SERVER_ERROR.
        Spoc.SpocStateArray resultStates = resultStatesBuilder.mergeFrom(ins).build();
        logger.debug("SPOC State Response - {}", TextFormat.shortDebugString(resultStates));
        for (Spoc.SpocState state : resultStates.getStateList()) {
          SpocOnlineStatus value = new SpocOnlineStatus(state.getEntity(), state.getChannel(),
              SpocOnlineStatus.Status.fromInt(state.getOnline()),
              state.getTimestamp());

          // The map is keyed by the entity in the reply, so if the server repeats an entity the
          // later state replaces the earlier one, and entities missing from the reply are missing
          // from the map.
          resultMap.put(state.getEntity(), value);
        }
      } finally {
        if (ins != null) {
          ins.close();
        }
      }
    } catch (IOException e) {
      logger.error("IOException during state call", e);
      throw new SpocException(StatusCode.SERVER_ERROR, "IOException during state call");
    } catch (SpocException e) {
      logger.debug("Exception during state call.", e);
      throw e;
    } finally {
      // Closing the response gives its connection back, also after a failed reply.
      if (response != null) {
        response.close();
      }
    }

    return resultMap;
  }

  @Override
  public SpocNotificationResponse sendNotification(SpocNotification bump, String authToken, String requestId)
      throws SpocException {
    return sendNotification(bump, authToken, requestId, null);
  }

  /**
   * Converts a bump reply into a result: 200 gives OK, 207 gives PARTIAL_SUCCESS with the failure
   * list, and every other code throws a SpocException. In both success cases an "Authorization"
   * cookie, if present, becomes the token in the result.
   */
  private SpocNotificationResponse handleSendNotificationResponse(Response response) throws SpocException {
    if (response == null) {
      throw new SpocException(StatusCode.CONNECTION, "Unable to connect to host.");
    }
    Response.Status responseCode;
    int responseStatusCode;
    SpocNotificationResponse notificationResponse = new SpocNotificationResponse();
    // If reading the status throws, the failure is reported as CONNECTION.
    try {
      responseStatusCode = response.getStatus();
      responseCode = Response.Status.fromStatusCode(responseStatusCode);
    } catch (Exception e) {
      String message = "Exception while reading sendNotification response.";
      logger.debug(message, e);
      throw new SpocException(StatusCode.CONNECTION, message, e);
    }
    // 207 must be tested by number before the null check, because a code with no Response.Status
    // constant would otherwise be rejected as unexpected.
    if (responseStatusCode != Response.Status.OK.getStatusCode()
        && responseStatusCode != 207) {
      if (responseCode == null) {
        throw new SpocException(StatusCode.SERVER_ERROR,
            String.format("Unexpected response code %d from SPOC", responseStatusCode));
      }
      StatusCode statusCode = null;
      // 401 maps to AUTHENTICATION, 403 to SHARED_SECRET and 407 to PROXY_AUTHENTICATION_REQUIRED;
      // all other codes become SERVER_ERROR.
      switch (responseCode) {
        case BAD_REQUEST:
          statusCode = StatusCode.BAD_REQUEST;
          break;
        case UNAUTHORIZED:
          statusCode = StatusCode.AUTHENTICATION;
          break;
        case FORBIDDEN:
          statusCode = StatusCode.SHARED_SECRET;
          break;
        case PROXY_AUTHENTICATION_REQUIRED:
            statusCode = StatusCode.PROXY_AUTHENTICATION_REQUIRED;
            break;
        case SERVICE_UNAVAILABLE:
        case NOT_FOUND:
        default:
          statusCode = StatusCode.SERVER_ERROR;
          break;
      }
      throw new SpocException(statusCode, responseCode.getReasonPhrase());
    }

    if (responseStatusCode != Response.Status.OK.getStatusCode()) {
      // 207 multi status. some entities are failed.
      notificationResponse.setStatusCode(StatusCode.PARTIAL_SUCCESS);
      String partialFailureList = null;
      // The header name is matched with equals, so it must appear exactly as written in
      // FAILURELIST_RESPONSE_HEADER_NAME, and only the first value is used.
      for (Map.Entry<String, List<Object>> entry : response.getHeaders().entrySet()) {
        if (entry.getKey().equals(FAILURELIST_RESPONSE_HEADER_NAME) && entry.getValue().size() > 0) {
          partialFailureList = (String) entry.getValue().get(0);
          break;
        }
      }
      // A 207 without the failure list is treated as an error, even though the status was already
      // set to PARTIAL_SUCCESS on a response object that is now dropped.
      if (partialFailureList == null) {
        throw new SpocException(StatusCode.SERVER_ERROR,
            String.format("Partial success but failure list header missing in spoc response"));
      }
      notificationResponse.setPartialFailureList(partialFailureList);
    } else {
      notificationResponse.setStatusCode(StatusCode.OK);
    }

    // Only the first cookie named "Authorization" is taken; without it the token in the result
    // stays unset.
    for (Cookie cookie : response.getCookies().values()) {
      if (cookie.getName().equals(AUTHORIZATION_HEADER_NAME)) {
        notificationResponse.setSpocToken(cookie.getValue());
        break;
      }
    }
    return notificationResponse;
  }

  @Override
  public SpocNotificationResponse sendNotification(List<SpocNotification> notificationList, String authToken,
      String requestId) throws SpocException {
    return sendNotification(notificationList, authToken, requestId, null);
  }

  @Override
  public SpocNotificationResponse sendNotification(SpocNotification bump, String authToken, String requestId,
      String origin)
      throws SpocException {
    // The ID is made here with the "http" prefix so the list overload, which checks again,
    // receives it already filled.
    if (requestId == null || requestId.isEmpty()) {
      requestId = RequestIdGenerator.generateThreadRequestId(null, CLIENT_PREFIX_REQ_ID);
    }
    // A single bump is checked strictly and rejected, whereas the list overload only logs and
    // skips an invalid entry.
    if (bump.getEntity() == null || bump.getChannel() <= 0) {
      throw new SpocException(StatusCode.BAD_REQUEST, "Channel or entity is invalid.");
    }
    List<SpocNotification> list = new LinkedList<>();
    list.add(bump);
    return sendNotification(list, authToken, requestId, origin);
  }

  @Override
  public SpocNotificationResponse sendNotification(List<SpocNotification> notificationList, String authToken,
      String requestId, String origin)
      throws SpocException {
    if (requestId == null || requestId.isEmpty()) {
      requestId = RequestIdGenerator.generateThreadRequestId(null, CLIENT_PREFIX_REQ_ID);
    }
    // Rejects a null or empty list before the size limit or any building takes place.
    if (notificationList == null || notificationList.size() == 0) {
      throw new SpocException(StatusCode.BAD_REQUEST,
          String.format("Incorrect or Missing Notification information."));
    }

    if (notificationList.size() > this.maxEntitiesAllowed) {
      throw new SpocException(StatusCode.BAD_REQUEST, String
          .format("Number of entities (%d) exceeds max allowed entities (%d)", notificationList.size(),
              this.maxEntitiesAllowed));
    }

    Spoc.SpocBumpArray.Builder spocBumpArrayBuilder = Spoc.SpocBumpArray.newBuilder();
    for (SpocNotification notification : notificationList) {
      long channel = notification.getChannel();
      String entity = notification.getEntity();
      byte[] payload = notification.getPayload();
      Spoc.NotificationMode notificationMode = notification.getNotificationMode();
      long ttl = notification.getTtl();

      // Invalid entries are dropped with a warning rather than failing the batch; if every entry
      // is dropped, the empty-array check below throws.
      if (channel <= 0) {
        logger.warn("Channel is invalid. ({})", channel);
        continue;
      }

      if (entity == null) {
        logger.warn("Entity is null");
        continue;
      }

      Spoc.SpocBump.Builder spocBumpBuilder = Spoc.SpocBump.newBuilder();
      spocBumpBuilder.setEntity(entity);
      // The channel is held as a long but cast to int for the protobuf field, so values above
      // Integer.MAX_VALUE do not survive the cast.
      spocBumpBuilder.setChannel((int) channel);
      // A null or zero-length payload leaves the protobuf field unset instead of sending empty
      // bytes.
      if (payload != null && payload.length != 0) {
        spocBumpBuilder.setPayload(ByteString.copyFrom(payload));
      }
      // A TTL of 0 means none; any other value is an epoch-second time. Example: with the clock at
      // 1000, a TTL of 999 throws, and because this happens inside the loop the whole batch fails
      // before anything is sent.
      if (ttl != 0) {
				if (ttl < Instant.now().getEpochSecond()) {
					throw new SpocException(StatusCode.BAD_REQUEST, "TTL value should be a future time.");
				}
        spocBumpBuilder.setTtl(ttl);
      }
      if (notificationMode != null) {
        spocBumpBuilder.setNotificationMode(notificationMode);
      }

      // The push data is attached only when it carries a non-null APS JSON string; otherwise no
      // ServiceData is set.
      if (notification.push != null) {
        String apsJson = notification.push.getApsJson();
        if (null != apsJson) {
          Spoc.ServiceData.Builder serviceData = Spoc.ServiceData.newBuilder();
          serviceData.setApsJson(apsJson);
          spocBumpBuilder.setServiceData(serviceData);
        }
      }

      Spoc.SpocBump spocBump = spocBumpBuilder.build();
      spocBumpArrayBuilder.addBump(spocBump);
    }

    Spoc.SpocBumpArray spocBumpArray = spocBumpArrayBuilder.build();

    if (spocBumpArray.getBumpCount() == 0) {
      throw new SpocException(StatusCode.BAD_REQUEST, "Bump list is empty");
    }
    String url = this.getUrl(SPOC_BUMP_URL, this.spocHost, this.port);

    JerseyWebTarget webResource = null;

    logger.debug("Bump sent is {}", spocBumpArray);

    // A single bump, or multi-bump switched off with false or null, uses the plain bump URL, as
    // each bump is then sent on its own; otherwise "multi=1" is added.
    if (spocBumpArray.getBumpCount() == 1 || isMultiBumpEnabled == null || isMultiBumpEnabled == false) {
      webResource = client.target(url);
    } else {
      webResource = client.target(url).queryParam("multi", "1");
    }

    Invocation.Builder invocationBuilder = webResource.request(SpocClientConstants.PROTOBUF_CONTENT_TYPE);
    invocationBuilder.header(SpocClientConstants.USER_AGENT_HEADER, this.userAgent);
    if (requestId != null && !requestId.isEmpty()) {
      // The header is always sent here, since the ID was generated above when none was given.
      invocationBuilder.header("X-Symc-Request-Id", requestId);
    }
    if (authToken != null && !authToken.isEmpty()) {
      // The token goes in as a Basic credential with an empty user name, using the platform
      // default charset. Example: token "abc" becomes ":abc", which encodes to "Basic OmFiYw==".
      String authHeader = new String(Base64.getEncoder().encode((":" + authToken).getBytes()));
      invocationBuilder.header(AUTHORIZATION_HEADER_NAME, String.format(AUTHORIZATION_HEADER_FORMAT, authHeader));
    }
    // The failure-list request is tied to the batch size, not to the send mode, so with multi-bump
    // off each single request still carries this header.
    if (spocBumpArray.getBumpCount() > 1 && isPartialBumpEnabled) {
      invocationBuilder.header(FAILURELIST_REQUEST_HEADER_NAME, FAILURELIST_REQUEST_HEADER_VALUE);
    }

    if (origin != null && !origin.isEmpty()) {
      invocationBuilder.header(SpocClientConstants.ORIGIN_HEADER_NAME, origin);
    }

    Response response = null;
    try {
      // A single bump is posted as a bare SpocBump message, not wrapped in a SpocBumpArray,
      // matching the URL that then has no "multi" parameter.
      if (spocBumpArray.getBumpCount() == 1) {
        response = invocationBuilder
            .buildPost(Entity.entity(spocBumpArray.getBump(0), SpocClientConstants.PROTOBUF_CONTENT_TYPE)).invoke();
      } else {

        if(isMultiBumpEnabled == null || isMultiBumpEnabled == false){
          SpocNotificationResponse notificationResponse = null;

          // Send each bump in its own request
          for (int i = 0; i < spocBumpArray.getBumpCount(); i++) {
            response = invocationBuilder.buildPost(
                Entity.entity(spocBumpArray.getBump(i), SpocClientConstants.PROTOBUF_CONTENT_TYPE)).invoke();
            // Each reply is closed once read, so its connection is given back.
            try (Response sent = response) {
              notificationResponse = handleSendNotificationResponse(sent);
            }
          }
          return notificationResponse;
        }
        // The multi-bump path sends the whole array in one request to the URL with "multi=1".
        response = invocationBuilder.buildPost(Entity.entity(spocBumpArray, SpocClientConstants.PROTOBUF_CONTENT_TYPE))
            .invoke();
      }
    } catch (SpocException e) {
      throw e;
    } catch (Exception e) {
      logger.warn("Exception during sendNotification call. ", e);
      throw new SpocException(StatusCode.CONNECTION, e.getMessage(), e);
    }
    // try-with-resources accepts a null resource and skips closing it, so a null reply still
    // reaches the handler, which reports it as CONNECTION.
    try (Response sent = response) {
      return handleSendNotificationResponse(sent);
    }
  }

	@Override
	public Map<String, Long> getPresence(List<String> entities, String requestId) throws SpocException {
		if (null == entities || entities.isEmpty()) {
			throw new SpocException(StatusCode.BAD_REQUEST, "Entity list is null.");
		}
		Spoc.SpocPresenceArray.Builder presenceArray = Spoc.SpocPresenceArray.newBuilder();
		// As in getOnlineState, one null entity fails the whole query before anything is sent.
		for (String entity : entities) {
			if (entity == null) {
				throw new SpocException(StatusCode.BAD_REQUEST, "Entity cannot be null or empty");
			}
			Spoc.SpocPresence.Builder presenceBuilder = Spoc.SpocPresence.newBuilder();
			presenceBuilder.setEntity(entity);
			presenceArray.addPresence(presenceBuilder);
		}
		Map<String, Long> resultMap = new HashMap<>();
		String url = this.getUrl(SPOC_PRESENCE_URL, this.spocHost, this.port);
		if (requestId == null || requestId.isEmpty()) {
			requestId = RequestIdGenerator.getThreadRequestId();
		}
		JerseyWebTarget webResource = client.target(url);
		JerseyInvocation.Builder invocationBuilder = webResource.request(SpocClientConstants.PROTOBUF_CONTENT_TYPE);
		invocationBuilder.header(SpocClientConstants.USER_AGENT_HEADER, this.userAgent);
		invocationBuilder.header("X-Symc-Request-Id", requestId);
		Response response = null;
		try {
			response = invocationBuilder
					.buildPost(Entity.entity(presenceArray.build(), SpocClientConstants.PROTOBUF_CONTENT_TYPE)).invoke();
			if (response == null) {
				throw new SpocException(StatusCode.CONNECTION, "Unable to connect to host.");
			}
			int responseStatusCode = response.getStatus();
			Response.Status responseCode = Response.Status.fromStatusCode(responseStatusCode);

			// The mapping matches getOnlineState: 400 gives BAD_REQUEST, and every other non-200
			// code, known or not, gives SERVER_ERROR.
			if (responseStatusCode != Response.Status.OK.getStatusCode()) {
				StatusCode statusCode = null;
				if (responseCode == null) {
					logger.error("Presence Response code is null");
					statusCode = StatusCode.SERVER_ERROR;
				} else {
					switch (responseCode) {
					case BAD_REQUEST:
						statusCode = StatusCode.BAD_REQUEST;
						break;
					case SERVICE_UNAVAILABLE:
					case NOT_FOUND:
					default:
						statusCode = StatusCode.SERVER_ERROR;
						break;
					}
				}
				throw new SpocException(statusCode, responseCode != null ? responseCode.getReasonPhrase()
						: String.format("Unexpected response code %d from SPOC", responseStatusCode));
			}

			InputStream ins = null;
			try {
				ins = response.readEntity(InputStream.class);
				Spoc.SpocPresenceArray.Builder responseBuilder = Spoc.SpocPresenceArray.newBuilder();
				Spoc.SpocPresenceArray responseProto = responseBuilder.mergeFrom(ins).build();
				logger.debug("SPOC Presence Response - {}", TextFormat.shortDebugString(responseProto));

				for (Spoc.SpocPresence presence : responseProto.getPresenceList()) {
					// Keyed by the entity in the reply, so a repeated entity keeps its last
					// timestamp and entities the server leaves out are absent from the map.
					resultMap.put(presence.getEntity(), presence.getTimestamp());
				}
			} finally {
				if (ins != null) {
					ins.close();
				}
			}
		} catch (SpocException e) {
			logger.debug("Exception during presence call.", e);
			throw e;
		} catch (IOException e) {
			logger.debug("IOException during presence call.", e);
			// Unlike getOnlineState, the IOException's own message is passed on together with the
			// cause.
			throw new SpocException(StatusCode.SERVER_ERROR, e.getMessage(), e);
		} finally {
			// Closing the response gives its connection back, also after a failed reply.
			if (response != null) {
				response.close();
			}
		}
		return resultMap;
  }

  private String getUrl(String pattern, String spocHost, int port) {
    if (port == EXTERNAL_NOTIFICATION_PORT) {
      return String.format(pattern, "https", spocHost);
    } else {
      return String.format(pattern, "http", spocHost + ":" + port);
    }
  }

  /**
   *  multiBumpEnabled is enabled by default.
   *  When this flag is set to false, the SDK will send multiple rest calls to spoc instead of single multi bump rest call.
   */
  public Boolean getIsMultiBumpEnabled() {
    return isMultiBumpEnabled;
  }

  /**
   * A null value is treated the same as false by both send checks, so bumps then go out one
   * request each.
   */
  public void setIsMultiBumpEnabled(Boolean isMultiBumpEnabled) {
    this.isMultiBumpEnabled = isMultiBumpEnabled;
  }

  public boolean isPartialBumpEnabled() {
    return isPartialBumpEnabled;
  }

  public void setPartialBumpEnabled(boolean isPartialBumpEnabled) {
    this.isPartialBumpEnabled = isPartialBumpEnabled;
  }

  /**
   * No lower bound is applied; a value of 0 makes every non-empty list fail the size check.
   */
  public void setMaxEntitiesAllowed(int maxEntitiesAllowed) {
    this.maxEntitiesAllowed = maxEntitiesAllowed;
  }

  @Override
  public int getMaxEntitiesAllowed() {
    return maxEntitiesAllowed;
  }

  @Override
  public SpocNotificationResponse sendNotification(SpocNotification notification, String authToken, String requestId,
      String origin,
      String connectionFactoryKey) throws SpocException {
    // The connection factory key is not used; the call behaves exactly like the four-argument
    // overload.
    return sendNotification(notification, authToken, requestId, origin);
  }

  @Override
  public SpocNotificationResponse sendNotification(List<SpocNotification> multiNotification, String authToken,
      String requestId,
      String origin, String connectionFactoryKey) throws SpocException {
    return sendNotification(multiNotification, authToken, requestId, origin);
  }

  @Override
  public String getStatus() {
    // Always returns null; this client keeps no status to report.
    return null;
  }
}
