/*
 * A JAX-RS body provider, registered through @Provider and bound to the protobuf content type,
 * that lets clients send and receive generated protobuf Message types directly. Writing streams
 * the message's binary encoding. Reading finds the static newBuilder method of the concrete target
 * class by reflection, merges the whole body into it and builds the message.
 */
package com.lanretro.spoc.client.notification;

import com.google.protobuf.Message;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Writes and reads protobuf messages as application/x-protobuf bodies.
 */
@Provider
@Consumes(SpocClientConstants.PROTOBUF_CONTENT_TYPE)
@Produces(SpocClientConstants.PROTOBUF_CONTENT_TYPE)
public class ProtobufMimeProvider implements MessageBodyWriter<Message>, MessageBodyReader<Message> {

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Accepts any Message subtype, so every protobuf type goes through this provider for the
        // media type in @Produces.
        return Message.class.isAssignableFrom(type);
    }

    @Override
    public void writeTo(Message message, Class<?> type, Type genericType, Annotation[] annotations,
            MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
            throws IOException {
        message.writeTo(entityStream);
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return Message.class.isAssignableFrom(type);
    }

    @Override
    public Message readFrom(Class<Message> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        try {
            // type must be a concrete generated class, for example SpocRegistrationArray, whose
            // static newBuilder is invoked with a null receiver. The Message interface itself has
            // no such method, so asking for it ends in NoSuchMethodException.
            Message.Builder builder = (Message.Builder) type.getMethod("newBuilder").invoke(null);
            // mergeFrom reads to the end of the stream, so the body must hold exactly one message.
            // Malformed bytes raise an IOException that passes through unwrapped.
            return builder.mergeFrom(entityStream).build();
        } catch (ReflectiveOperationException e) {
            // Reflection failures become the unchecked WebApplicationException, which leaves the
            // declared IOException for stream errors only.
            throw new WebApplicationException(e);
        }
    }
}
