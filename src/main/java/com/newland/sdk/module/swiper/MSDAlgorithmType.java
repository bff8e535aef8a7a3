package com.newland.sdk.module.swiper;

/**
 * The algorithm of track plain text MSD data reading (the confidential algorithm is consistent with the algorithm of keyManagement)
 */
public enum MSDAlgorithmType {

    /**
     * MSD algorithm of unionpay
     */
    UNIONPAY_MODEL,
    /**
     * MSD algorithm of sm4
     */
    SM4_MODEL


}
