/*
 * Result codes for magnetic stripe reads, each with a readable description returned by toString
 * instead of the constant name.
 */
package com.newland.sdk.module.swiper;

/**
 * 读磁条卡结果的错误码
 */
public enum SwipResultCode {
    SUCCESS("Success"),
    PARAM_ERROR("Param error"),
    DATALENGTH_ERROR("Data field length error"),
    LENGTH_ERROR("Length error"),
    TYPE_ERROR("Type error "),
    DATAFORMAT_ERROR("Data format error of reading magnetic stripe card"),
    READTRACK_TIMEOUT("Magnetic stripe card data reading timeout"),
    SWIP_FAILED("Magnetic stripe card swiping reading failed");

    private String description;

    SwipResultCode(String description) {
        this.description=description;
    }


    /**
     * Text is returned verbatim, so TYPE_ERROR prints with a trailing space; compare constants,
     * not strings.
     */
    @Override
    public String toString() {
        return description;
    }
}
