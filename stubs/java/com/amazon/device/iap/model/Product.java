// Stand-in for the Amazon Appstore IAP SDK (not served by any registry): a store product.
package com.amazon.device.iap.model;

public final class Product {

    private final String price;

    public Product(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
