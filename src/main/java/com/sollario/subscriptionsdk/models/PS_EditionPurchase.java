/*
 * Plain holder of one edition GUID, set in the constructor and publicly writable.
 */
package com.sollario.subscriptionsdk.models;

/**
 * A single edition the purchases API holds for a user.
 */
public class PS_EditionPurchase {

    public String editionGuid;

    public PS_EditionPurchase(String editionGuid) {
        this.editionGuid = editionGuid;
    }
}
