/*
 * Plain mutable settings with no validation; each field has a getter and setter, and the clients
 * read them when they are built from this object. The same class serves both clients, which read
 * the host differently. As the example and tests use it, the endpoint client gets host:port in
 * spocHost with spocPort left at 0, while the notification client gets a bare host and the port
 * separately. Proxy host and port send either client through an HTTP proxy, with authentication
 * settings alongside. Fields that are never set stay at Java defaults: 0 for ints, false for
 * booleans and null for strings, except proxyAuthType.
 */
package com.lanretro.spoc.client;

/**
 * Settings that the notification and endpoint clients are built from.
 */
public class SpocClientParams {

    /**
     * The set of proxy authentication schemes that proxyAuthType can hold.
     */
    public enum ProxyAuthType {
        BASIC,
        NTLM
    }

    /**
     * Holds "host:port" for the endpoint client and a bare host for the notification client, as
     * the example sets it.
     */
    private String spocHost;
    private int spocPort;
    private String userAgent;
    private String proxyHost;
    private int proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    /**
     * Starts as BASIC, so a caller only sets it to choose NTLM; the setter also accepts null
     * without a check.
     */
    private ProxyAuthType proxyAuthType = ProxyAuthType.BASIC;
    private String ntlmWorkStation;
    private String ntlmDomain;
    private boolean useHttpsForLongPoll;
    private boolean useKeepAlive;
    /**
     * Stays 0 unless set. The example sets 5 and the runner test sets 1, which makes the runner's
     * polls shorter.
     */
    private int longpollDuration;
    /**
     * The example turns this on for the runner; the tests show presence recorded only for a
     * registration with presence enabled.
     */
    private boolean enablePresence;
    private boolean registerClient;

    /**
     * Leaves every field at its default, so callers fill in what they need through the setters
     * before building a client.
     */
    public SpocClientParams() {
    }

    public String getSpocHost() {
        return spocHost;
    }

    public void setSpocHost(String spocHost) {
        this.spocHost = spocHost;
    }

    public int getSpocPort() {
        return spocPort;
    }

    public void setSpocPort(int spocPort) {
        this.spocPort = spocPort;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public ProxyAuthType getProxyAuthType() {
        return proxyAuthType;
    }

    public void setProxyAuthType(ProxyAuthType proxyAuthType) {
        this.proxyAuthType = proxyAuthType;
    }

    public String getNtlmWorkStation() {
        return ntlmWorkStation;
    }

    public void setNtlmWorkStation(String ntlmWorkStation) {
        this.ntlmWorkStation = ntlmWorkStation;
    }

    public String getNtlmDomain() {
        return ntlmDomain;
    }

    public void setNtlmDomain(String ntlmDomain) {
        this.ntlmDomain = ntlmDomain;
    }

    public boolean isUseHttpsForLongPoll() {
        return useHttpsForLongPoll;
    }

    public void setUseHttpsForLongPoll(boolean useHttpsForLongPoll) {
        this.useHttpsForLongPoll = useHttpsForLongPoll;
    }

    public boolean isUseKeepAlive() {
        return useKeepAlive;
    }

    public void setUseKeepAlive(boolean useKeepAlive) {
        this.useKeepAlive = useKeepAlive;
    }

    public int getLongpollDuration() {
        return longpollDuration;
    }

    public void setLongpollDuration(int longpollDuration) {
        this.longpollDuration = longpollDuration;
    }

    public boolean isEnablePresence() {
        return enablePresence;
    }

    public void setEnablePresence(boolean enablePresence) {
        this.enablePresence = enablePresence;
    }

    public boolean isRegisterClient() {
        return registerClient;
    }

    public void setRegisterClient(boolean registerClient) {
        this.registerClient = registerClient;
    }
}
