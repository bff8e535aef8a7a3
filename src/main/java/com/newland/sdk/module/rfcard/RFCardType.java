package com.newland.sdk.module.rfcard;

/**
 * An array of these tells powerOn which card kinds to search for.
 */
public enum RFCardType {
    /**
     * A类卡
     */
    ACARD,
    /**
     * B类卡
     */
    BCARD,
    /**
     * M1类卡
     */
    M1CARD,

    /**
     * FELICA类卡
     */
    FELICA_CARD,

    /**
     * M0类卡
     */
    M0CARD
}
