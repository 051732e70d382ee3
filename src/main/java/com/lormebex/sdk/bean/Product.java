/*
 * Serializable because Payment parcels itself by serialization and carries a list of these.
 */
package com.lormebex.sdk.bean;

import java.io.Serializable;

/**
 * One price of a payment gate: what it costs (price) and what it buys (exchangePrice itemName).
 */
public class Product implements Serializable {
    public int id;
    public String itemName;
    public int exchangePrice;
    public float price;
    public String skuId;
}
