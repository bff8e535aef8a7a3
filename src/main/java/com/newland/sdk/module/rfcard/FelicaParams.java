/*
 * Mutable holder for one Felica polling entry. RFCardPowerOnExtParams keeps an array of these, and
 * RFCardModule.powerOn receives them through its extParams argument.
 */
package com.newland.sdk.module.rfcard;

public class FelicaParams {
    /**
     * Polling命令
     */
    private byte requestCode;
    /**
     * 系统编号
     */
    private byte[] systemCode;
    /**
     * 时槽
     */
    private byte timeSlot;

    public byte getRequestCode() {
        return requestCode;
    }

    public byte[] getSystemCode() {
        return systemCode;
    }

    public byte getTimeSlot() {
        return timeSlot;
    }

    public void setRequestCode(byte requestCode) {
        this.requestCode = requestCode;
    }

    public void setSystemCode(byte[] systemCode) {
        // Keeps the caller's array itself rather than a copy, so later edits to that array show
        // through getSystemCode; it is null until set.
        this.systemCode = systemCode;
    }

    public void setTimeSlot(byte timeSlot) {
        this.timeSlot = timeSlot;
    }
}
