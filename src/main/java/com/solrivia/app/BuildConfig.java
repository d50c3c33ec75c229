package com.solrivia.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.solrivia.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean CLOUD_ONLY = false;
    public static final String FLAVOR = "full";
    public static final String LIBVLC_VERSION = "3.7.6";
    public static final String RESOLVER_BASE = "https://resolver.example";
    public static final String RESOLVER_PUBKEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEFfdTTWWXL4I9kF53cZiLWz+TkKGZyO5gkNx5qPMA0auJ4E6M1DH9oaCrtExc/RbQr54Em0L8Ip+ic9jts6bQ9w==";
    public static final String VPN_LIST_URL = "https://resolver.example/vpnlist";
    public static final int VERSION_CODE = 55;
    public static final String VERSION_NAME = "0.1.54";
}
