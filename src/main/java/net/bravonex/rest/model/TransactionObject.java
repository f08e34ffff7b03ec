package net.bravonex.rest.model;

import java.util.List;

/**
 * A purchase reported to the server: the store it was made in and its lines.
 */
public class TransactionObject {

    private String storeId;
    private List<TransactionLines> transactionLines;

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    /**
     * Despite its name, this sets the lines. They are serialized under transactionLines.
     */
    public void setTransactionObject(List<TransactionLines> transactionLines) {
        this.transactionLines = transactionLines;
    }
}
