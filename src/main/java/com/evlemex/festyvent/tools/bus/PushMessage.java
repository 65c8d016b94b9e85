/*
 * Bean of push message fields, each with a plain getter and setter and each allowed to be null.
 * The received message and the formatted notification extend it and add their own fields.
 * Coordinates are boxed, so a message without a position holds null rather than a number.
 */
package com.evlemex.festyvent.tools.bus;

/**
 * The fields of a push message, shared by the received message and the formatted notification.
 * Nothing subscribes to this type, so each of the two still reaches only its own subscribers.
 */
public abstract class PushMessage {

    /**
     * Its accessors are spelled getuId and setuId with a lower-case u, following the field name;
     * callers must use that spelling.
     */
    private String uId;
    private String msg;
    private String token;
    private String destination;
    private String deepLink;
    private String phone;
    private String device;
    private String type;
    /**
     * Boxed, so a missing position is null instead of 0.0, which is itself a real coordinate;
     * unboxing a null value into a double throws NullPointerException.
     */
    private Double latitude;
    private Double longitude;

    public String getuId() {
        return uId;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
