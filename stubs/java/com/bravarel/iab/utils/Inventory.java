package com.bravarel.iab.utils;

/**
 * Stand-in for the Google Play billing service (Inventory): the items owned, which is none.
 */
public class Inventory {
}
