/*
 * Sends SPOC protobuf requests over HTTP and turns the replies into SpocResult objects or
 * SpocEndpointException. Long-poll register/listen and short poll share one Apache HttpClient,
 * held in a volatile field and built under a lock on first use. Token registration instead opens
 * its own HttpURLConnection and handles the proxy by hand. Each request path validates its
 * message, builds the URL from a scheme and the host reduced at construction, and maps unexpected
 * HTTP status codes through getException. shutdown closes the shared client and clears it, so the
 * next request builds a new one.
 */
package com.lanretro.spoc.client.endpoint;

import static com.lanretro.spoc.client.endpoint.SpocEndpointException.StatusCode.BAD_REQUEST;
import static com.lanretro.spoc.client.endpoint.SpocEndpointException.StatusCode.CONNECTION;

import com.google.protobuf.TextFormat;
import com.lanretro.spoc.client.SpocClientParams;
import com.lanretro.spoc.client.endpoint.SpocEndpointException.StatusCode;
import com.lanretro.spoc.messages.Spoc.SpocPollArray;
import com.lanretro.spoc.messages.Spoc.SpocRegistration;
import com.lanretro.spoc.messages.Spoc.SpocRegistrationArray;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.Proxy.Type;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Base64;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class holds and can re-initialize the HttpClient.This facilitates the creation of the HttpClient only once
 */
class SpocEndpointCallable {
  
  private static final Logger logger = LoggerFactory.getLogger(SpocEndpointCallable.class);
  
  /**
   * External port opened for notification
   */
  protected static final int EXTERNAL_NOTIFICATION_PORT = 443;
  
  /**
   * Port used for internal notifications
   */
  protected static final int INTERNAL_NOTIFICATION_PORT = 8888;
  
  /**
   * SPOC register URL
   */
  private static final String SPOC_REGISTER_URL ="%s://%s/register";
  
  /**
   * SPOC listen URL
   */
  private static final String SPOC_LISTEN_URL ="%s://%s/listen";
  
  /**
   * SPOC poll URL
   */
  private static final String SPOC_POLL_URL ="%s://%s/poll";
  
  /**
   * Headers used in communication with spoc
   */
  protected static final String CONTENT_TYPE_HEADER = "Content-Type";
  /**
   * Used both as the entity content type and as the Content-Type header on every protobuf request.
   */
  protected static final String PROTOBUF_CONTENT_TYPE = "application/x-protobuf";
  protected static final String USER_AGENT_HEADER = "User-Agent";
  protected static final String NOT_MODIFIED_HEADER_NAME = "X-SYMC-Expect";
  protected static final String KEEP_ALIVE_HEADER = "Connection";

  private static final String DEFAULT_USER_AGENT = "SPOC_JAVA_CLIENT";
  
  /**
   * Time outs 
   */
  protected static final int DEFAULT_SOCKET_TIMEOUT = 5000;
  /**
   * Both defaults are in milliseconds. longPoll overrides the socket timeout, while poll and
   * registerToken keep 5000 ms.
   */
  protected static final int DEFAULT_CONNECTION_TIMEOUT = 3000;
  /**
   * In seconds, unlike the two above. It becomes the t query parameter when the caller passes a
   * zero or negative duration, which gives a socket timeout of 130000 ms.
   */
  private static final Integer DEFAULT_LONGPOLL_TIMEOUT_SEC = 120;
  
  /**
   * Client params
   */
  private SpocClientParams clientParams = null;  
  
  /**
   * Holds the current value being used as spoc domain
   */
  private String spocHost = null;
  /**
   * Sent as the User-Agent header on every request.
   */
  private String userAgent = null;

  /**
   * Reusable httpclient
   */
  private volatile CloseableHttpClient spocHttpClient; 

  
  SpocEndpointCallable(SpocClientParams params){
    clientParams = params;
    spocHost = getSpocDomainFromUrl(params.getSpocHost());
    userAgent = (params != null) ? params.getUserAgent() : DEFAULT_USER_AGENT;
  }
  
  /**
   * Takes the host as given, without reducing a URL to its domain, and sets no client params.
   */
  SpocEndpointCallable(String spocHost, String userAgent){
    this.spocHost = spocHost;
    this.userAgent = userAgent;
  }
  
  /**
   * Returns a builder rather than a built config, so longPoll can still override the socket
   * timeout. A proxy is set only when the host is non-null and the port is non-zero. Proxy
   * credentials are not handled here; they come from the credentials provider set up in
   * initializeSpocHttpClient.
   */
  private RequestConfig.Builder getDefaultRequestConfig() {
	  RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
      if ( (clientParams.getProxyHost() != null) && (clientParams.getProxyPort() != 0) ){
    		logger.debug("Setting proxy");
    		HttpHost proxy = new HttpHost(clientParams.getProxyHost(), clientParams.getProxyPort());
		  	requestConfigBuilder.setProxy( proxy);  
      }
      requestConfigBuilder
        .setSocketTimeout(DEFAULT_SOCKET_TIMEOUT)
        .setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
	  return requestConfigBuilder;
  }
  
  /**
   * Long poll to Spoc for the entities in list and specified timeout
   * @param registrationArray SPOC Registration message
   * @param duration poll duration
   * @param registerClient whether to register or long poll 
   * @return the result from Spoc, or null if the socket timed out
   * @throws SpocEndpointException
   */
  SpocResult longPoll(SpocRegistrationArray registrationArray, int duration, boolean registerClient, boolean enablePresence) throws SpocEndpointException{
    // Rejects a null, uninitialized or empty array before any network work or client build.
    if (registrationArray == null || !registrationArray.isInitialized() || registrationArray.getRegistrationCount() == 0){
      throw new SpocEndpointException(BAD_REQUEST, String.format("Incorrect or Missing Registration information."));
    }
    // A token registration is any array with a notification service entry. longPoll refuses it,
    // and registerToken refuses everything else, so each kind goes only one way.
    if (isTokenRegistration(registrationArray)){
      throw new SpocEndpointException(BAD_REQUEST, "Invalid content. Cannot send appID or push token.");
    }
    //Check if HttpClient is initialized
    if (spocHttpClient == null){
      // Works with the synchronized initializer as a double check: once the client exists, this
      // volatile read skips the lock.
      initializeSpocHttpClient();
    }
    
    logger.debug("Use Https For Longpoll? " + clientParams.isUseHttpsForLongPoll());
    // Only longPoll takes the scheme from the params; poll and registerToken derive it from the
    // host name.
    String httpProtocol = clientParams.isUseHttpsForLongPoll()? "https" : "http";
    // registerClient chooses between the /register and /listen paths; both are sent the same way.
    String spocUrlPattern = registerClient?SPOC_REGISTER_URL:SPOC_LISTEN_URL;
    String url = String.format( spocUrlPattern, httpProtocol, spocHost );
    if (duration <= 0) {
    	logger.debug("Resetting longpoll timeout to default");
    	duration = DEFAULT_LONGPOLL_TIMEOUT_SEC;
    }
    url += "?t=" + duration;
    CloseableHttpResponse httpResponse = null;
    try{
      // The URL is built only to validate the string, so a malformed one lands in the BAD_REQUEST
      // branch. The socket timeout set below is duration plus 10 s; for example, 120 gives 130000
      // ms, so the server can hold the request for the full window before the read times out.
      URL spocURL = new URL( url );
      //Add default configurations to the request
      RequestConfig.Builder requestConfig = getDefaultRequestConfig();
      //Set longpoll timeout 
      requestConfig.setSocketTimeout( ( duration * 1000 ) + 10000 ); //Add 10 seconds to longpoll timeout
      byte[] regarray = registrationArray.toByteArray();
      ByteArrayEntity reqEntity = new ByteArrayEntity(regarray);
      reqEntity.setContentType(PROTOBUF_CONTENT_TYPE);
      HttpPost httppost = new HttpPost(spocURL.toString());
      httppost.addHeader(USER_AGENT_HEADER, userAgent);
      // Asks the server to answer 304 when nothing has changed. A 304 is then returned with the
      // request's own array.
      httppost.addHeader("X-Symc-Expect", "304 Not Modified");
      httppost.setHeader(CONTENT_TYPE_HEADER, PROTOBUF_CONTENT_TYPE);
      httppost.setEntity(reqEntity);
      httppost.setConfig(requestConfig.build());
      logger.debug("Send keepalive For Longpoll? " + clientParams.isUseKeepAlive());
      // The keep-alive and presence headers are added only when their flags are on; otherwise they
      // are left out entirely.
      if ( clientParams.isUseKeepAlive() ) {
        httppost.addHeader(KEEP_ALIVE_HEADER, "Keep-alive");
      }
      if(enablePresence){
        httppost.addHeader("X-Symc-Presence", "enabled");
      }
      //execute request
      httpResponse = spocHttpClient.execute(httppost);
      // A 200 parses a fresh SpocRegistrationArray from the body, and a 304 returns the sent array
      // unchanged. Any other code is thrown via getException; the SpocEndpointException catch
      // rethrows it as is, so the generic Exception branch does not wrap it again.
      int response = httpResponse.getStatusLine().getStatusCode();
      logger.debug("Spoc longpoll returned code=" + response);
      if (HttpURLConnection.HTTP_OK == response){
        SpocRegistrationArray.Builder responseBuilder = SpocRegistrationArray.newBuilder();
        InputStream is = httpResponse.getEntity().getContent();
        responseBuilder.mergeFrom(is);
        is.close();
        return new SpocResult(responseBuilder.build(), response);
      }else if (HttpURLConnection.HTTP_NOT_MODIFIED != response){
          throw getException(response, httpResponse.getStatusLine().getReasonPhrase()); 
      }
      //304 - Not modified
      return new SpocResult(registrationArray, response);
    } catch (MalformedURLException e) {
      throw new SpocEndpointException(BAD_REQUEST, String.format("Invalid SPOC URL. %s", url), e);
    } catch (SocketTimeoutException e){
    	// A read timeout is not an error here: the method returns null, so callers get null when
    	// nothing arrived within the window.
    	logger.debug("SocketTimeoutException occurred - " + e.getMessage());
    return null;
    } catch (IOException ioe) {
      // Other I/O failures map to CONNECTION. This includes protobuf parse errors from mergeFrom,
      // since those are IOExceptions.
      throw new SpocEndpointException(CONNECTION, String.format("Failed to open connection to %s", url), ioe);
    } catch (SpocEndpointException e ) {
        throw e;
    } catch (Exception e) {
      logger.error("Exception during longpoll call. ",e);
      throw new SpocEndpointException(CONNECTION, e.getMessage(), e);
    }finally {
      // Closing the response on every outcome gives its connection back to the shared client's
      // pool. A failed close is only logged, so it never hides the real result or exception.
      try{
        if (httpResponse != null){
          httpResponse.close();
        }
      }catch(Exception e){
        logger.error("Could not close httpResponse " + e.getMessage());
      }
    }
  }
  
  /**
   * Sends token registrations on a fresh HttpURLConnection rather than the shared client. It
   * returns normally only on HTTP 200 and ignores the response body.
   */
  void registerToken(SpocRegistrationArray registrationArray) throws SpocEndpointException{
	  if (registrationArray == null || !registrationArray.isInitialized() || registrationArray.getRegistrationCount() == 0){
		  throw new SpocEndpointException(BAD_REQUEST, String.format("Incorrect or Missing Registration information."));
	  }
	  if (!isTokenRegistration(registrationArray)){
		  throw new SpocEndpointException(BAD_REQUEST, "Invalid content. No appId or push token in request");
	  }

	  logger.debug("Sending registration request for " + TextFormat.shortDebugString(registrationArray));

	  HttpURLConnection connection = null;
	  // https is used only when the host contains a fixed domain suffix; otherwise plain http.
	  String httpProtocol = ( spocHost.contains(".norton.com") ) ? "https" : "http";
	  String url = String.format( SPOC_REGISTER_URL, httpProtocol, spocHost );
	  try {
		  URL spocURL = new URL( url );
		  // Proxy credentials are sent in a Basic Proxy-Authorization header holding
		  // username:password in Base64, encoded with the platform default charset. NTLM is not
		  // available on this path.
		  if ( (clientParams.getProxyHost() != null) && (clientParams.getProxyPort() != 0) ){
			  Type type = Type.HTTP;
			  InetSocketAddress proxyInet = new InetSocketAddress( clientParams.getProxyHost(), clientParams.getProxyPort() );
			  Proxy proxy = new Proxy( type, proxyInet );
			  connection = (HttpURLConnection) spocURL.openConnection( proxy );
			  if ( ( clientParams.getProxyUsername() != null) && (clientParams.getProxyPassword()) != null ){
				  String credential = clientParams.getProxyUsername() + ":" + clientParams.getProxyPassword();
				  String authString = "Basic " + Base64.getEncoder() .encodeToString( credential.getBytes() );

				  connection.setRequestProperty( "Proxy-Authorization", authString );
			  }
		  } else {
			  connection = (HttpURLConnection)spocURL.openConnection();
		  } 
	  }catch (MalformedURLException e) {
		  throw new SpocEndpointException( BAD_REQUEST, String.format("Invalid SPOC URL. %s", url), e );
	  }catch (IOException ioe) {
		  throw new SpocEndpointException( CONNECTION, String.format("Failed to open connection to %s", url), ioe );
	  }
	  try {
		  // Only a read timeout of 5000 ms is set; no connect timeout is set here.
		  connection.setReadTimeout(DEFAULT_SOCKET_TIMEOUT);
		  connection.setDoInput(true);
		  connection.setDoOutput(true);
		  connection.setRequestMethod( "POST" );
		  connection.addRequestProperty( USER_AGENT_HEADER, userAgent );
		  connection.addRequestProperty( CONTENT_TYPE_HEADER, PROTOBUF_CONTENT_TYPE );
		  // The declared length matches exactly the bytes that toByteArray writes below.
		  connection.addRequestProperty( "Content-Length", ""+registrationArray.getSerializedSize() );

		  DataOutputStream writer = new DataOutputStream( connection.getOutputStream() );
		  writer.write( registrationArray.toByteArray() );
		  writer.flush();
		  writer.close();
		  // getResponseCode waits for the reply. A non-200 code, including -1 for a reply that is
		  // not valid HTTP, goes through getException.
		  int response = connection.getResponseCode();
		  if (HttpURLConnection.HTTP_OK != response ) {
			  throw getException(response, connection.getResponseMessage());
		  } 
	  } catch(SpocEndpointException e) {
		  throw e;
	  } catch (Exception e) {
		  logger.error("Exception during register token request. ",e);
		  throw new SpocEndpointException(CONNECTION, e.getMessage(), e);
	  } finally {
		  // Reached only after the connection was opened, because opening failures throw before
		  // this try, so the connection is never null here.
		  connection.disconnect();
	  }
  }
  
  /**
   * Posts a SpocPollArray to /poll with the default 5000 ms socket timeout and returns the
   * SpocPollArray parsed from a 200. Unlike longPoll, a timeout does not become null; as an
   * IOException it becomes CONNECTION.
   */
  SpocResult poll(SpocPollArray pollArray) throws SpocEndpointException{
    if (pollArray == null || !pollArray.isInitialized() || pollArray.getPollCount() == 0){
      throw new SpocEndpointException(BAD_REQUEST, String.format("Incorrect or Missing poll information."));
    }
    
    //Check if HttpClient is initialized
    if (spocHttpClient == null){
      initializeSpocHttpClient();
    }
    
    CloseableHttpResponse response = null;
    // The scheme follows the same host-suffix rule as registerToken.
    String httpProtocol = ( spocHost.contains(".norton.com") ) ? "https" : "http";
    String url = String.format( SPOC_POLL_URL, httpProtocol, spocHost );
    try{
      URL spocURL = new URL( url );
      byte[] pollArrayBytes = pollArray.toByteArray();
      ByteArrayEntity reqEntity = new ByteArrayEntity(pollArrayBytes);
      reqEntity.setContentType(PROTOBUF_CONTENT_TYPE);
      HttpPost httppost = new HttpPost(spocURL.toString());
      httppost.addHeader( USER_AGENT_HEADER, userAgent );
      httppost.setHeader(CONTENT_TYPE_HEADER, PROTOBUF_CONTENT_TYPE);
      httppost.setEntity(reqEntity);
      httppost.setConfig(getDefaultRequestConfig().build());
      if ( clientParams.isUseKeepAlive() ) {
        httppost.setHeader(KEEP_ALIVE_HEADER, "Keep-alive");
      }
      response = spocHttpClient.execute(httppost);
      logger.debug("Spoc poll returned response code = "+ response.getStatusLine().getStatusCode());
      // Any code but 200, including 304, is thrown here; poll has no not-modified case.
      if ( HttpURLConnection.HTTP_OK != response.getStatusLine().getStatusCode() ) {
        throw getException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
      }
      SpocPollArray.Builder responseBuilder = SpocPollArray.newBuilder();
      InputStream is = response.getEntity().getContent();
      responseBuilder.mergeFrom(is);
      is.close();
      SpocPollArray responsePollArray = responseBuilder.build();
      logger.debug("Response = " + TextFormat.shortDebugString(responsePollArray));
      return new SpocResult(responsePollArray, response.getStatusLine().getStatusCode());
    }catch (SpocEndpointException e ){
      throw e;
    } catch (MalformedURLException e) {
      // Unlike longPoll, these two branches keep only the message text and drop the cause.
      throw new SpocEndpointException(BAD_REQUEST, String.format("Invalid SPOC URL. %s - %s", url, e.getMessage() ));
    } catch (IOException ioe) {
      throw new SpocEndpointException(CONNECTION, String.format("Failed to open connection to %s - %s", url, ioe.getMessage() ));
    } catch (Exception e) {
      logger.error("Exception during poll call. ",e);
      throw new SpocEndpointException(CONNECTION, e.getMessage(), e);
    } finally {
      // As in longPoll, the response is always closed, so its pooled connection is given back.
      try{
        if (response != null){
          response.close();
        }
      }catch(Exception e){
        logger.error("Could not close httpResponse " + e.getMessage());
      }
    }
  }
  
  /**
   * Returns true as soon as any registration lists at least one notification service. Returns
   * false for null, uninitialized or service-free arrays.
   */
  private boolean isTokenRegistration(SpocRegistrationArray registrationArray){
    if (registrationArray != null && registrationArray.isInitialized()){
      for (SpocRegistration reg : registrationArray.getRegistrationList()){
        if (reg.getNotificationServiceCount() > 0){
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Maps the responseCode to an SpocEndpointException
   * @param responseCode
   * @param response
   * @return
   */
  private SpocEndpointException getException(int responseCode, String response){
	  // HttpURLConnection.getResponseCode gives -1 when the reply is not valid HTTP. Any negative
	  // code maps to CONNECTION.
	  if (responseCode < 0) {
		  return new SpocEndpointException(CONNECTION, "ResponseCode is -1.  Connection was never made");
	  }
	  // 403 maps to SHARED_SECRET and 401 to AUTHENTICATION. Every code without a case, such as
	  // 500 or 409, becomes SERVER_ERROR, so NONE is never returned from the switch.
	  StatusCode statusCode = StatusCode.NONE;
	  switch(responseCode){
	  case HttpURLConnection.HTTP_BAD_REQUEST:
		  statusCode = StatusCode.BAD_REQUEST;
		  break;
	  case HttpURLConnection.HTTP_FORBIDDEN:
		  statusCode = StatusCode.SHARED_SECRET;
		  break;
	  case HttpURLConnection.HTTP_NOT_FOUND:
		  statusCode = StatusCode.NOT_FOUND;
		  break;
	  case HttpURLConnection.HTTP_PROXY_AUTH:
		  statusCode = StatusCode.PROXY_AUTHENTICATION;
		  break;
	  case HttpURLConnection.HTTP_UNAUTHORIZED:
		  statusCode = StatusCode.AUTHENTICATION;
		  break;
	  case HttpURLConnection.HTTP_UNAVAILABLE:
		  statusCode = StatusCode.SERVICE_UNAVAILABLE;
		  break;
	  case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
		  statusCode = StatusCode.GATEWAY_TIMEOUT;
		  break;
	  default:
		  statusCode = StatusCode.SERVER_ERROR;
		  break;
	  }
	  // The HTTP reason phrase or response message becomes the exception message.
	  return new SpocEndpointException(statusCode, response);
  }
  
  /**
   * Returns the domain name from the passed URL.
   * @param url - This should be a proper URL with http/https protocol prefix,path.
   * @return It returns the domain portion of URL.
  */
  protected String getSpocDomainFromUrl( String url ){
    String[] parts = url.split( "/" );
    String domain = null;
    if ( parts != null && parts.length > 2 ){
      domain = parts[2];
    }else{
      domain = url;
    }
    return domain;
  }
  
  /**
   * May return null before the first request or after shutdown.
   */
  protected CloseableHttpClient getSpocHttpClient(){
    return spocHttpClient;
  }
  
  /**
   * Rechecks under the lock so that concurrent first callers build only one client. Credentials
   * are registered only when the proxy host, port, username and password are all set. NTLM gets
   * NTCredentials with workstation and domain; any other auth type gets plain username/password.
   * Both are scoped to the proxy host and port.
   */
  private synchronized void initializeSpocHttpClient(){
	  if (spocHttpClient == null){
	      logger.debug("Initializing HttpClient");
	      HttpClientBuilder httpClientBuilder = HttpClients.custom();
			CredentialsProvider credsProvider= null;
	      if ( (clientParams.getProxyHost() != null) && (clientParams.getProxyPort() != 0) &&
	          ( (clientParams.getProxyUsername() != null) && (clientParams.getProxyPassword()) != null ) ) {
				switch (clientParams.getProxyAuthType()){
				case NTLM: 
					credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(
	            new AuthScope(clientParams.getProxyHost(), clientParams.getProxyPort()),
							new NTCredentials(clientParams.getProxyUsername(), clientParams.getProxyPassword(), 
								clientParams.getNtlmWorkStation(), clientParams.getNtlmDomain()));
					break;
				default:
					credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(
	            new AuthScope(clientParams.getProxyHost(), clientParams.getProxyPort()),
	            new UsernamePasswordCredentials(clientParams.getProxyUsername(), clientParams.getProxyPassword()));
	        break;
	      }
	    }
	    // The proxy itself is not set on the client; each request sets it through
	    // getDefaultRequestConfig.
	    spocHttpClient = (credsProvider != null) ? httpClientBuilder.setDefaultCredentialsProvider( credsProvider ).build()
	        : httpClientBuilder.build();
	  }
  }
  
  /**
   * Close errors are logged and not thrown. The field is cleared, so a later request, such as
   * that of a restarted SpocRunner, builds a new client.
   */
  protected void shutdown(){
    if (spocHttpClient != null){
      try {
        logger.debug("Closing spocHttpClient");
        spocHttpClient.close();
      }catch (Exception e){
        logger.error("Exception occurred on closing spocHttpClient " + e.getMessage());
      }
      // Cleared whether or not close threw.
      spocHttpClient = null;
    }
  }
  
  /**
   * Replaces the shared client without closing the previous one. A non-null client also skips lazy
   * initialization on later requests.
   */
  protected void setSpocHttpClient(CloseableHttpClient client ){
    spocHttpClient = client;
  }
}
