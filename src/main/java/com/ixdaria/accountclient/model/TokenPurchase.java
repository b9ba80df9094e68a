/*
 * Records one token purchase and saves it through the Codable protocol under one key per field. It
 * holds the transaction id that keys it in TokenLedger, the product, the device, the date and how
 * many tokens it granted.
 */
package com.ixdaria.accountclient.model;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;

import java.util.Date;

public class TokenPurchase implements Codable {
    private String productId;
    private String transactionId;
    private String deviceUniqueId;
    private int tokenCount;
    private Date date;

    @Override
    public void initializeWithCoder(Coder coder) {
        // Keys must match those written in encodeWithCoder; the date is stored as an object and
        // cast back to Date.
        transactionId = (String) coder.decodeObject("transactionId");
        deviceUniqueId = (String) coder.decodeObject("deviceUniqueId");
        productId = (String) coder.decodeObject("productId");
        date = (Date) coder.decodeObject("date");
        tokenCount = coder.decodeInt("tokenCount");
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        coder.encodeObject("transactionId", transactionId);
        coder.encodeObject("deviceUniqueId", deviceUniqueId);
        coder.encodeObject("productId", productId);
        coder.encodeObject("date", date);
        coder.encodeInt("tokenCount", tokenCount);
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * TokenLedger keys on this value, so changing it after the purchase has been added leaves the
     * ledger entry under the old id.
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getDeviceUniqueId() {
        return deviceUniqueId;
    }

    public void setDeviceUniqueId(String deviceUniqueId) {
        this.deviceUniqueId = deviceUniqueId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Number of tokens this purchase granted; it is 0 until set or decoded.
     */
    public int getTokenCount() {
        return tokenCount;
    }

    public void setTokenCount(int tokenCount) {
        this.tokenCount = tokenCount;
    }
}
