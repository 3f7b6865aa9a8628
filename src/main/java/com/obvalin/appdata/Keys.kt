/*
 * Collects preference keys under one interface so callers reach them as Keys.Setting. Each
 * constant carries its own storage key and default, so a new setting needs only a new constant.
 */
package com.obvalin.appdata

interface Keys {

    /**
     * The agent's on/off settings (settings screen), kept in Prefs under key. A setting never
     * saved reads as defaultValue.
     */
    enum class Setting(val key: String, val defaultValue: Boolean) {
        /**
         * NOTIFICATIONS is the only setting that starts on; every other one reads as off until it
         * is saved.
         */
        NOTIFICATIONS("setting_notifications", true),
        REPEAT_NOTIFICATIONS("setting_repeat_notifications", false),
        ALWAYS_ON_NOTIFICATIONS("setting_always_on_notifications", false),
        TRAFFIC_ON_MAP("setting_traffic_on_map", false),
        KEEP_SCREEN_ON("setting_keep_screen_on", false),
        POWER_SAVING("setting_power_saving", false),
        DARK_MODE("setting_dark_mode", false)
    }
}
