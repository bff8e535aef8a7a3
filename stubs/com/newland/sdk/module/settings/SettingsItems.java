// Stand-in for the device SDK's system settings item (a type only here).
package com.newland.sdk.module.settings;

public class SettingsItems {
}
