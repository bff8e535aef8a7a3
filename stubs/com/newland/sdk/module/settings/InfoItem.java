// Stand-in for the device SDK's device information item (a type only here).
package com.newland.sdk.module.settings;

public class InfoItem {
}
