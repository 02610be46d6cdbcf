/*
 * Immutable record holding a package name, amount, sender, raw text, status and time, all set once
 * by the constructor and exposed only through getters.
 */
package com.belredor.gateway.models;

public class MutationItem {
    private final String packageName;
    private final double amount;
    private final String sender;
    private final String rawText;
    private final String status;
    private final String time;

    /**
     * Time and status stay plain strings with no parsing or validation, so their format is
     * whatever the caller passes in.
     */
    public MutationItem(String packageName, double amount, String sender, String rawText, String status, String time) {
        this.packageName = packageName;
        this.amount = amount;
        this.sender = sender;
        this.rawText = rawText;
        this.status = status;
        this.time = time;
    }

    public String getPackageName() { return packageName; }
    public double getAmount() { return amount; }
    public String getSender() { return sender; }
    public String getRawText() { return rawText; }
    public String getStatus() { return status; }
    public String getTime() { return time; }
}
