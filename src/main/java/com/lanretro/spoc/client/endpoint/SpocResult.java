/*
 * Pairs a protobuf message from the server with its response code and turns that message into
 * SpocEntity objects for SpocEndpointClientImpl.buildResponse, which rejects a null result or
 * message before asking for the list.
 */
package com.lanretro.spoc.client.endpoint;

import com.google.protobuf.Message;
import com.lanretro.spoc.client.endpoint.SpocEntity.SpocEntityBuilder;
import com.lanretro.spoc.messages.Spoc.SpocPoll;
import com.lanretro.spoc.messages.Spoc.SpocPollArray;
import com.lanretro.spoc.messages.Spoc.SpocRegistration;
import com.lanretro.spoc.messages.Spoc.SpocRegistrationArray;

import java.util.ArrayList;
import java.util.Collection;

public class SpocResult {

    private Message response;
    private Integer responseCode;

    public SpocResult(Message response, int responseCode) {
        this.response = response;
        this.responseCode = responseCode;
    }

    public Message getResponse() {
        return response;
    }

    /**
     * The stored Integer unboxes without failing, because the constructor only accepts an int.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * returns a list of SpocEntity.
     *
     * @return List of {@link SpocEntity}.
     */
    public Collection<SpocEntity> getSpocEntityList() throws IllegalStateException {
        Collection<SpocEntity> entityList = null;
        // Thrown only for a null message; a message of any type other than the two arrays below
        // returns null instead of a list.
        if (null == response) {
            throw new IllegalStateException("response message is null");
        }

        // Each poll becomes an entity holding only entity, channel and revision; a two-element
        // SpocPollArray, for example, yields two entities with null payloads and no callback,
        // which SpocRunner fills in from its stored entities.
        if (response instanceof SpocPollArray) {
            SpocPollArray array = (SpocPollArray) response;
            entityList = new ArrayList<>(array.getPollCount());
            for (int i = 0; i < array.getPollCount(); i++) {
                SpocPoll poll = array.getPoll(i);
                SpocEntity entity = new SpocEntityBuilder().entity(poll.getEntity()).channel(poll.getChannel()).
                revision(poll.getRevision()).build();
                entityList.add(entity);
            }
        } else if (response instanceof SpocRegistrationArray) {
            SpocRegistrationArray array = (SpocRegistrationArray) response;
            entityList = new ArrayList<>(array.getRegistrationCount());
            for (int i = 0; i < array.getRegistrationCount(); i++) {
                SpocRegistration reg = array.getRegistration(i);
                SpocEntityBuilder seBuilder = new SpocEntityBuilder().entity(reg.getEntity()).channel(reg.getChannel()).
                        revision(reg.getRevision());
                // Payload bytes are copied only when the field is present, and the builder clones
                // them again.
                if (reg.hasPayload()) {
                    seBuilder.payload(reg.getPayload().toByteArray());
                }
                entityList.add(seBuilder.build());
            }
        }
        return entityList;
    }
}
