/*
 * Describes one purchasable product: name, type, product id, Android bundle id and a list of
 * PurchaseOptions, held in plain fields with no logic.
 */
package com.sollario.infinitypro.object.config;

import com.sollario.infinity.components.objectified.infinity.PurchaseOptions;

import java.util.ArrayList;

public class AppConfig_Product {
    public String mName;
    public String mType;
    public ArrayList<PurchaseOptions> mProductOptions;
    public String mProductID;
    public String mProductBundleAndroid;
}
