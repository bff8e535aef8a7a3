package com.newland.sdk.module.swiper;

/**
 * Track data reading method selection
 */
public enum SwiperReadModel {
    /**
     * Only read track 1 data
     */
    FIRST_TRACK,
    /**
     * Only read track 2 data
     */
    SECOND_TRACK,
    /**
     * Only read track 3 data
     */
    THIRD_TRACK
}
