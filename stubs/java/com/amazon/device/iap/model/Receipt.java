// Stand-in for the Amazon Appstore IAP SDK (not served by any registry): a purchase receipt.
package com.amazon.device.iap.model;

import java.util.Date;

/**
 * Keeps four receipt fields, lacking the SDK's purchase date and isCanceled().
 */
public final class Receipt {

    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final Date cancelDate;

    public Receipt(String receiptId, String sku, ProductType productType, Date cancelDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.cancelDate = cancelDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public Date getCancelDate() {
        return cancelDate;
    }
}
