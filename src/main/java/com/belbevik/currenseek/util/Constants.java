package com.belbevik.currenseek.util;

/**
 * Fixed values shared with the web service.
 */
public class Constants {
    /** The advertisement category this app asks for (GET /adv/?category=...). */
    public static final String STORE_SPECIFIC = "store_specific";
}
