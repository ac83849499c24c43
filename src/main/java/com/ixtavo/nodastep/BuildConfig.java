package com.ixtavo.nodastep;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ixtavo.nodastep";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final int VERSION_CODE = 37;
    public static final String VERSION_NAME = "3.5.1";
    public static final String LICENSE_BASE_URL = "https://licenses.example";
    public static final String RELEASE_MANIFEST_URL = "https://updates.example/releases/stable.json";
    public static final String RELEASE_KEY_ID = "releases-2026-01";
    public static final String RELEASE_PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA6Xz_BuV9b5YM8oeAHqKFBz2eMX9OBHVyGCJNYHIN9qdYJhTxv6ZfIpAIPZBduvZlf8pZViZlrlRrg-UYlWBWCXmKY4JO1p7FynW2meOfmIajz-i_Gk2UOA5v6XOUsbvNLAzPmpZtvEwHpNAQHVdom_fGbe3wyCjAtkyNFbSMkDNhOdilAAmec9iRduDlehZKY6ZsA_ZQ8L85FeRnWwUaQpf2tshdOEwCDjVT-vxa8zl0q6DS143kJLhYxBPZpyqpICkLO8iRkU5wNl1jtBLQQvRC4FFouY-Ifp6diVYCnYjFVwj9kvw8DOJZ1VKoSj6dMoKtOrfkuB0Os9y9i0rrzZv-PNXaQXP-VowHRm8UMX1JZIxdj0ZDEAC1l7bkXXRpOU8nKM4X5CK4jIkO71pznNY575AxfGo_r5eEqm4RgomW35PEhyioLRX7R6sXQjpbO0KVX2xuro8R02W-XpKV-zqWz2x7omdlImmSopeUzezVOYW_oOFIjQeffWok-k8RAgMBAAE";
    public static final String LICENSE_PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCWX1YFIIHltVNYEIIugjIgXbDIpG2IeWlZ0kG1zpcE_vgJ_HQbZ2lIQGU8wYo_zUjM-fMF3GNkBnae4uYbLnDx5BRrmGDx2giApiOSBAslPDg808IAnyhEWIYQ1PQ5lacfRFzuDS3OLunMDUoxA9OOvFIkEVfzYeThfo-3PeVk073TdwoTP6qD-HQDYs--ip3tkkYBl81P-wehRi-zUZQ5j9FyMHjD_v4agSFZw-cDx4gkDGoT09epB9IsUOZhIuAR00Jv4BDEqHV14bYH9rbkLkHRdXOtUi6dBgT-FJA2duzA5XTNY6dzJ5mZBwaJQe8dXAYrMCGK_MJyLzpbXPpicUYl6luA7zarRFjpbbSx5tExMK8cRITqsCT3WeBEgttph4RC80baZgxS-bXJOcV-u1OX6ShgF-zAwrBilO-VVPpV7CRe5k7JMoOeh4mKnpNZ0wdJkFho-0Fvt8sHvncvNwCQocmFezcpp247nSrWyhm_VwpzpIl1JpQUkix-XrloxdG72ode1hJH-bFTiUKABN";
}
