// Stand-in for the device SDK's PIN entry with or without the card number.
package com.newland.sdk.module.pin;

public enum AccountInputType {
    USE_ACCOUNT, UNUSE_ACCOUNT
}
