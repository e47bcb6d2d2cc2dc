/*
 * Immutable value holding a currency code, a numeric price and a display string, with value
 * equality over all three fields; only the code and the amount have getters.
 */
package com.server.auditor.ssh.client.billing;

import kotlin.jvm.internal.Intrinsics;

public final class BillingPrice {
  private final String currencyCode;
  private final double price;
  private final String formattedPrice;

  public final String getCurrencyCode() {
    return currencyCode;
  }

  public final double getPrice() {
    return price;
  }

  public BillingPrice(String currencyCode, double price, String formattedPrice) {
    this.currencyCode = currencyCode;
    this.price = price;
    this.formattedPrice = formattedPrice;
  }

  /**
   * Identity returns true at once; otherwise every field must match, with null-safe string checks
   * and Double.compare, so NaN equals NaN while 0.0 and -0.0 differ.
   */
  public boolean equals(Object other) {
    if(this != other) {
      if(other instanceof BillingPrice) {
        BillingPrice otherPrice = (BillingPrice)other;
        if(Intrinsics.areEqual(this.currencyCode, otherPrice.currencyCode) && Double.compare(this.price, otherPrice.price) == 0 && Intrinsics.areEqual(this.formattedPrice, otherPrice.formattedPrice)) {
          return true;
        }
      }

      return false;
    } else {
      return true;
    }
  }

    /**
     * Combines the same three fields with the 31-multiplier pattern; doubleToLongBits agrees with
     * Double.compare's equality, so equal objects always hash equally. Null strings add 0.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = (currencyCode != null ? currencyCode.hashCode() : 0);
        temp = Double.doubleToLongBits(price);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (formattedPrice != null ? formattedPrice.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BillingPrice(currencyCode=" + this.currencyCode + ", price=" + this.price + ", formattedPrice=" + this.formattedPrice + ")";
    }
}
