/*
 * Holds environment flags plus fixed values for the server base URL and storage environment key.
 * Neither getter reads the flags.
 */
package com.fenrivia.chinawisdom.core.config;

public final class AppEnv {

    /** 是否测试库。 */
    public static final boolean IS_TEST = false;
    /** 是否国内库。 */
    public static final boolean IS_DOMESTIC = true;

    private AppEnv() {}

    public static String getBaseUrl() {
        return "https://api.appservice.example/domestic/";
    }

    public static String getCosEnvironmentKey() {
        return "domestic";
    }
}
