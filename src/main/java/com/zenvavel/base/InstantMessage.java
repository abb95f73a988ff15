/*
 * Holds one instant message and converts it to and from org.json objects. The body built by toJSON
 * and encodeMessage carries only message, lon and lat, and the JSON constructor reads back those
 * same three keys. fromJSON reads a wider record that also includes timestamp, direction and type.
 * Anything not carried in a payload keeps its Java default until a setter fills it in.
 */
package com.zenvavel.base;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class InstantMessage implements Serializable {

    /**
     * Fixed so that serialized instances are not rejected after recompiling; changing it makes
     * earlier serialized data unreadable.
     */
    private static final long serialVersionUID = -1805382253537585811L;

    /**
     * IMListAdapter draws only OUTGOING on the right, so any other direction value shows as
     * incoming.
     */
    public static final int INSTANTMESSAGE_DIRECTION_INCOMING = 0;

    public static final int INSTANTMESSAGE_DIRECTION_OUTGOING = 1;

    public static final int INSTANTMESSAGE_TYPE_IM = 0;

    public static final int INSTANTMESSAGE_TYPE_DESTINATION = 1;

    public static final int SENDER_TYPE_DESKTOP = 0;
    public static final int SENDER_TYPE_DRIVER = 1;

    private long messageId;
    private int webserviceId;
    private int driver_entityid = 0;

    /**
     * Stays desktop unless the six-argument constructor or setSenderType changes it.
     */
    private int senderType = SENDER_TYPE_DESKTOP;
    private int timestamp;
    private int readTimestamp;
    private int direction;
    private int type;
    private int lon;
    private int lat;
    private String message;

    public InstantMessage() {

    }

    /**
     * The sender argument is stored as the direction, not the sender type; message id and type
     * stay 0.
     */
    public InstantMessage(int webServiceId, int sender, String message, int timestamp, int readTimestamp, int driver_entityid, int latitude, int longitude) {
        this.webserviceId = webServiceId;
        this.direction = sender;
        this.message = message;
        this.timestamp = timestamp;
        this.readTimestamp = readTimestamp;
        this.driver_entityid = driver_entityid;
        this.lat = latitude;
        this.lon = longitude;
    }

    public InstantMessage(long messageId, int sender, String message, int timestamp,
                          int readTimestamp) {
        this.messageId = messageId;
        this.direction = sender;
        this.message = message;
        this.timestamp = timestamp;
        this.readTimestamp = readTimestamp;
        this.lon = 0;
        this.lat = 0;
    }

    /**
     * json should be a body in the toJSON shape, and missing keys give an empty message or 0
     * coordinates through optString and optInt. The boxed messageId is unboxed, so a null id
     * throws NullPointerException.
     */
    public InstantMessage(Long messageId, int webServiceId, int timestamp,
                          int readTimestamp, int messageType, int sender, String json) {
        this.messageId = messageId;
        this.webserviceId = webServiceId;
        this.timestamp = timestamp;
        this.readTimestamp = readTimestamp;
        this.type = messageType;
        this.direction = sender;

        try {
            JSONObject im = new JSONObject(json);
            this.message = im.optString("message");
            this.lon = im.optInt("lon");
            this.lat = im.optInt("lat");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an outgoing draft with no ids, and sender type stays desktop.
     */
    public InstantMessage(String message, int type, int latitude, int longitude) {
        // A zero timestamp makes IMListAdapter show this message as still sending.
        this.timestamp = 0;
        this.readTimestamp = 0;
        this.direction = INSTANTMESSAGE_DIRECTION_OUTGOING;
        this.message = message;
        this.type = type;
        this.lon = longitude;
        this.lat = latitude;
    }

    /**
     * Sets sender type and driver id but not direction, which stays 0, the incoming value.
     */
    public InstantMessage(String message, int type, int sender_type, int driverId, int latitude, int longitude) {
        this.timestamp = 0;
        this.readTimestamp = 0;
        this.type = type;
        this.senderType = sender_type;
        this.message = message;
        this.driver_entityid = driverId;
        this.lat = latitude;
        this.lon = longitude;
    }

    /**
     * Ids, timestamps, direction and type are left out, so only text and coordinates round-trip
     * through the JSON constructor.
     */
    public JSONObject toJSON() {
        JSONObject im = new JSONObject();
        try {
            im.put("message", message);
            im.put("lon", lon);
            im.put("lat", lat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return im;
    }

    /**
     * Builds the same three-key body as toJSON for bare text, with both coordinates 0.
     */
    public static JSONObject encodeMessage(String s) {
        JSONObject im = new JSONObject();
        try {
            im.put("message", s);
            im.put("lon", 0);
            im.put("lat", 0);
        }
        catch(JSONException e) { e.printStackTrace(); }
        return im;
    }

    /**
     * Returns null for an empty string, while a null json throws at length(). Read time, web
     * service id, driver id and sender type are not read.
     */
    public static InstantMessage fromJSON(Long id, String json) {
        InstantMessage im = null;

        if (json.length()<1)
            return null;

        im = new InstantMessage();
        // setMessageId takes a primitive long, so a null id throws NullPointerException here.
        im.setMessageId(id);
        try {
            JSONObject jsonIM = new JSONObject(json);
            im.timestamp = jsonIM.optInt("timestamp");
            im.direction = jsonIM.optInt("direction");
            im.type = jsonIM.optInt("type");
            im.message = jsonIM.optString("message");
            im.lon = jsonIM.optInt("lon");
            im.lat = jsonIM.optInt("lat");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return im;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public int getWebserviceId() {
        return webserviceId;
    }

    public void setWebserviceId(int webserviceId) {
        this.webserviceId = webserviceId;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getReadTimestamp() {
        return readTimestamp;
    }

    public void setReadTimestamp(int readTimestamp) {
        this.readTimestamp = readTimestamp;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDriverId(int driverId) {
        this.driver_entityid = driverId;
    }

    public int getDriverId() {
        return driver_entityid;
    }

    public int getLon() {
        return lon;
    }

    public void setLon(int lon) {
        this.lon = lon;
    }

    public int getLat() {
        return lat;
    }

    public void setLat(int lat) {
        this.lat = lat;
    }

    public void setSenderType(int senderType)   {
        this.senderType = senderType;
    }

    public int getSenderType()  {
        return this.senderType;
    }



}
