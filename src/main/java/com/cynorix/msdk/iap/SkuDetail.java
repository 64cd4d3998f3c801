/*
 * Plain holder for a product's display name and price string; both are null until set, and the
 * setters do no validation.
 */
package com.cynorix.msdk.iap;

/**
 * One queried product as the game sees it: its name and its formatted one-time price.
 */
public class SkuDetail {
    private String productName;
    private String productPrice;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(String productPrice) {
        this.productPrice = productPrice;
    }
}
