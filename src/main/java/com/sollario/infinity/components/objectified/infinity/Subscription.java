/*
 * Holds a subscription's start and end date strings and two flags.
 */
package com.sollario.infinity.components.objectified.infinity;

public class Subscription {
public String endDate;
public String startDate;
public boolean access;
public boolean archive;
}
