package com.fenrivia.chinawisdom.ble3.manager;

public class DeviceConnManager {

    /**
     * Returns at once; nothing in this class holds or changes connection state.
     */
    public static void reconnectCurrentDevice() {
        // No-op.
    }
}
