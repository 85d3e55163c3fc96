/*
 * decode returns the string it is given unchanged, so callers get back exactly the text they pass
 * in.
 */
package com.torlenex.satellitecheck;

/**
 * Holds the part of the billing key that PurchaseAds keeps hidden. No decoder is written here: the
 * text is handed on as it is, and the billing stand-in does not read the key.
 */
class OtherApps {
    static String decode(String hidden) {
        return hidden;
    }
}
