package com.ralrorel.scandeal.models;

/**
 * One operation an automat offers: its id (sent for the QR code), name and price in credits.
 */
public class OperationModel {
    private final String id;
    private final String name;
    private final String credits;

    public OperationModel(String id, String name, String credits) {
        this.id = id;
        this.name = name;
        this.credits = credits;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCredits() {
        return credits;
    }
}
