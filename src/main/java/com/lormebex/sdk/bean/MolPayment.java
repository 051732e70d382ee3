/*
 * Extends Payment with a product list per MOL channel and turns each list into a text price table.
 */
package com.lormebex.sdk.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The MOL gate: prepaid cards of four channels, each with its own products.
 */
public class MolPayment extends Payment {

    public static final int MOLPOINT = 4;
    public static final int TWELVE_CALL = 5;
    public static final int ZEST = 6;
    public static final int TRUE_MONEY = 7;
    /**
     * The constructor walks these ids, so every one of them gets a list.
     */
    public static final int[] gateIds = {TWELVE_CALL, MOLPOINT, ZEST, TRUE_MONEY};

    public final Map<Integer, List<Product>> gateProducts = new HashMap<Integer, List<Product>>();

    public MolPayment() {
        // Filling every gate with an empty list means intro never meets a missing key for these
        // four ids.
        for (int gateId : gateIds) {
            gateProducts.put(gateId, new ArrayList<Product>());
        }
    }

    public String getTwelveCallIntro() {
        return intro(TWELVE_CALL);
    }

    public String getMolPointIntro() {
        return intro(MOLPOINT);
    }

    public String getZestIntro() {
        return intro(ZEST);
    }

    public String getTrueMoneyIntro() {
        return intro(TRUE_MONEY);
    }

    private String intro(int gateId) {
        StringBuilder text = new StringBuilder();
        for (Product product : gateProducts.get(gateId)) {
            if (text.length() > 0) {
                text.append('\n');
            }
            // A product with price 5.0 and exchangePrice 50 adds the line "5.0 <currency> = 50
            // <itemName>"; lines are joined by newlines with none leading, and an empty list gives
            // an empty string.
            text.append(product.price).append(' ').append(currency).append(" = ")
                    .append(product.exchangePrice).append(' ').append(product.itemName);
        }
        return text.toString();
    }
}
