package com.lorranix.android.resources;

/**
 * The names the code gives its resources, each mapped onto the R that aapt makes for this package.
 */
public final class AppResources {

    public static final class Strings {
        public static final int api_server_url = R.string.api_server_url;
        public static final int api_usid = R.string.api_usid;
        public static final int app_name = R.string.app_name;
        public static final int base_url = R.string.base_url;
        public static final int enc_key = R.string.enc_key;
        public static final int sa_api_key = R.string.sa_api_key;
    }

    public static final class string {
        public static final int api_server_url = R.string.api_server_url;
        public static final int base_url = R.string.base_url;
    }
}
