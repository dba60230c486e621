/*
 * Holds one client's id and name from a login answer, read-only, with no setters.
 */
package com.melretia.factory.login.model;

public class ClientConfig {
    private int clientId;
    private String clientName;

    public int getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }
}
