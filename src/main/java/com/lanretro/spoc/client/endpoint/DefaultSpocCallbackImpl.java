/*
 * Logs SPOC callbacks at debug level. A notification logs its response code, entity, channel and
 * revision, plus its payload both as a string in the platform default charset and as Base64; both
 * stay empty when the payload is null or zero length. An error logs the exception's status code
 * name and message.
 */
package com.lanretro.spoc.client.endpoint;

import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSpocCallbackImpl implements SpocRunner.ISpocCallback{
	private static final Logger logger = LoggerFactory.getLogger(DefaultSpocCallbackImpl.class);
	@Override
	public void onNotification(SpocEntity spocEntity, int responseCode) {
		String payloadB64Str = "";
		String payloadStr = "";
		if (spocEntity.getPayload() != null && spocEntity.getPayload().length != 0 ){
			payloadStr = new String(spocEntity.getPayload());
			payloadB64Str = Base64.getEncoder().encodeToString(spocEntity.getPayload());
		}
		logger.debug("Response from spoc: code={}, { entity:{}, channel={}, revision={}, payload_str={}, payload_str_b64={} }", responseCode, spocEntity.getEntityID(), 
				spocEntity.getChannel(), spocEntity.getRevision(), payloadStr, payloadB64Str );
	}

	@Override
	public void onError(SpocEntity entity, SpocEndpointException e) {
		logger.debug("Exception occurred " + "code=" + e.getStatusCode().name() +" message=" + e.getMessage());
	}
}
