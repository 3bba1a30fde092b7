/*
 * Stand-in for the billing helper's inventory: the purchases the store reports, by SKU.
 */
package com.dranerex.vision.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
