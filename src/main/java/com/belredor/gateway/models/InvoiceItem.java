/*
 * Immutable record of one invoice line: the constructor stores a transaction id, product code,
 * quantity, amount, status and creation time, and the getters return them unchanged.
 */
package com.belredor.gateway.models;

public class InvoiceItem {
    private final String transactionId;
    private final String productCode;
    private final int quantity;
    private final double amount;
    private final String status;
    private final String createdAt;

    /**
     * No checks are made, so null strings, a zero or negative quantity and any amount are kept
     * exactly as passed.
     */
    public InvoiceItem(String transactionId, String productCode, int quantity, double amount, String status, String createdAt) {
        this.transactionId = transactionId;
        this.productCode = productCode;
        this.quantity = quantity;
        this.amount = amount;
        this.status = status;
        this.createdAt = createdAt;
    }

    public String getTransactionId() { return transactionId; }
    public String getProductCode() { return productCode; }
    public int getQuantity() { return quantity; }
    public double getAmount() { return amount; }
    public String getStatus() { return status; }
    public String getCreatedAt() { return createdAt; }
}
