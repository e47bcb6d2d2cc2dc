// Stand-in for the Amazon Appstore IAP SDK (not served by any registry): kinds of products.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
