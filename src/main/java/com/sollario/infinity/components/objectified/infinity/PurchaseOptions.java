/*
 * Plain holder of a publication's purchase data: editions, access and login flags, popup URLs,
 * name and Subscription entries.
 */
package com.sollario.infinity.components.objectified.infinity;

import java.util.ArrayList;

public class PurchaseOptions {

    public String publicationGuid;
    public ArrayList<String> editions;
    public boolean isFreeAccess;
    public boolean isLoggedIn = false;
    public String loggedInpopupviewurl;
    public String popupViewUrl;
    public String publicationName;
    public ArrayList<Subscription> subscriptions;

}
