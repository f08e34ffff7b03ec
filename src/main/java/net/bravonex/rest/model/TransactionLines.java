/*
 * An immutable purchase line, set once in the constructor. It has no getters, so its values are
 * read only through its fields.
 */
package net.bravonex.rest.model;

/**
 * One purchased product of a reported transaction.
 */
public class TransactionLines {

    private String productId;
    private int quantity;
    private double amount;

    public TransactionLines(String productId, int quantity, double amount) {
        this.productId = productId;
        this.quantity = quantity;
        this.amount = amount;
    }
}
