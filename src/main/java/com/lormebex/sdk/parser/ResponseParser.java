/*
 * Turns server JSON responses into login and payment beans. Each top-level parser accepts a
 * response only when its code field is 100000 and otherwise returns null, so callers can tell a
 * rejected response from an empty payment list. parsePayments walks the pay array and sends each
 * gateway one of two ways. Most become a flat Payment with a single product list. The MolPayment
 * gateway instead goes through parseMolPayment and parseMolDetail, which fill per-gate product
 * lists. Both product paths build Product objects from the same id, itemName, exchangePrice and
 * price fields.
 */
package com.lormebex.sdk.parser;

import com.lormebex.sdk.json.JsonArray;
import com.lormebex.sdk.json.JsonObject;
import com.lormebex.sdk.bean.LoginInfo;
import com.lormebex.sdk.bean.MolPayment;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.bean.Product;

import java.util.ArrayList;
import java.util.List;

public class ResponseParser {

    public static LoginInfo parseLoginSession(JsonObject result) {
        LoginInfo info = null;
        if (result != null && result.getInt("code") == 100000) {
            JsonObject data = result.getJsonObject("data");
            info = new LoginInfo();
            info.deviceId = data.getString("deviceId");
            info.passwd = data.getString("passwd");
            info.userId = data.getInt("userId");
            info.accountType = data.getInt("accountType");
            info.sessionKey = data.getString("sessionKey");
        }
        return info;
    }

    public static List<Payment> parsePayments(JsonObject result) {
        List<Payment> payments = null;
        if (result != null && result.getInt("code") == 100000) {
            JsonArray paysNodes = result.getJsonObject("data").getJsonArray("pay");
            payments = new ArrayList<Payment>();
            for (int i = 0; i < paysNodes.length(); i++) {
                JsonObject payNode = paysNodes.getJsonObject(i);
                int id = payNode.getInt("payGateId");
                Payment payment;
                // gate 1 carries a MOL detail block instead of a flat price list
                if (id == Payment.MOL) {
                    payment = parseMolPayment(payNode);
                } else {
                    payment = new Payment();
                    payment.payGateId = id;
                    payment.payGateName = payNode.getString("payGateName");
                    payment.currency = payNode.getString("currency");
                    payment.maxMoney = payNode.getInt("maxMoney");
                    payment.rate = payNode.getInt("rate");
                    payment.minAmount = payNode.getInt("minAmount");
                    payment.itemName = payNode.getString("itemName");
                    payment.products = parseProducts(payNode.getJsonArray("price"));
                    payment.object = payNode.getString("object");
                }
                payments.add(payment);
            }
        }
        return payments;
    }

    public static Payment parseMolPayment(JsonObject payNode) {
        // Only the shared gateway fields are read here; minAmount, itemName, price and object,
        // which flat gateways use, are not read for this gateway.
        MolPayment payment = new MolPayment();
        payment.payGateId = payNode.getInt("payGateId");
        payment.payGateName = payNode.getString("payGateName");
        payment.currency = payNode.getString("currency");
        payment.maxMoney = payNode.getInt("maxMoney");
        payment.rate = payNode.getInt("rate");
        parseMolDetail(payNode.getJsonObject("molDetail"), payment);
        return payment;
    }

    public static void parseMolDetail(JsonObject detailElement, MolPayment payment) {
        if (detailElement == null || payment == null) {
            return;
        }
       
        // Each gate's prices sit under the gate id written as a decimal string, so gate 12 would
        // be read from key 12. A gate with no such array is skipped and its list is left as it is.
        for(int gateId : MolPayment.gateIds) {
        	 JsonArray priceNodes = detailElement.getJsonArray(gateId+"");
        	 // Products are appended to the list already held in gateProducts for that gate. The
        	 // map must therefore hold a list for every id in gateIds before this runs, and
        	 // parsing twice into one payment doubles the entries.
        	 List<Product> products = payment.gateProducts.get(gateId);
        	    for (int j = 0; priceNodes != null && j < priceNodes.length(); j++) {
                    JsonObject eNode = priceNodes.getJsonObject(j);
                    Product p = new Product();
                    p.id = eNode.getInt("id");
                    p.itemName = eNode.getString("itemName");
                    p.exchangePrice = eNode.getInt("exchangePrice");
                    // Unlike parseProducts, this path does not read skuId, so these products keep
                    // Product's default skuId.
                    p.price = (float) eNode.getDouble("price");
                    products.add(p);
               }
        }
    }
    
    /**
     * Parses a JSON array of product entries.
     * 
     * @param cards
     *            the product nodes, may be null
     * @return the products, or null if cards is null
     */
    public static List<Product> parseProducts(JsonArray cards) {
        if (cards == null) {
            return null;
        }

        // An empty array gives an empty list rather than null, so null still means the price node
        // was absent.
        List<Product> products = new ArrayList<Product>();
        for (int i = 0; i < cards.length(); i++) {
            JsonObject eNode = cards.getJsonObject(i);
            Product p = new Product();
            p.id = eNode.getInt("id");
            p.itemName = eNode.getString("itemName");
            p.exchangePrice = eNode.getInt("exchangePrice");
            p.price = (float) eNode.getDouble("price");
            p.skuId = eNode.getString("skuId");
            products.add(p);
        }
        return products;
    }
}
