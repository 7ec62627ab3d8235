/*
 * Base hosts and relative paths, joined by callers as BASE_HOST + GET_DEVICE_CODE, so hosts end
 * with a slash.
 */
package com.fenvezo.light.config;

public class API {
    public static final String BASE_HOST = "http://api.vendor.example/";
    public static final String FILE_URL = "http://file.vendor.example/";
    public static final String GET_DEVICE_CODE = "device/getCoding";
    public static final String MUSIC_LIST = "model/default-lists";
}
