/*
 * Holds shared compile-time constants: standard HTTP header names, the protobuf media type, and a
 * custom origin header name.
 */
package com.lanretro.spoc.client.notification;

public class SpocClientConstants {
    public static final String USER_AGENT_HEADER = "User-Agent"; 
    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String PROTOBUF_CONTENT_TYPE = "application/x-protobuf";
    
    public static final String ORIGIN_HEADER_NAME = "X-Symc-Origin"; 
    
}
