/*
 * Optional extra search settings for RFCardModule.powerOn: Felica polling entries and an M1 SAK.
 */
package com.newland.sdk.module.rfcard;

public class RFCardPowerOnExtParams {
    /**
     * 针对Felica卡片的额外寻卡参数
     */
    private FelicaParams[] felicaParams;
    /**
     * 指定用户M1卡类型的SAK
     */
    private byte sak = (byte) 0xFF;

    public FelicaParams[] getFelicaParams() {
        return felicaParams;
    }

    public byte getSak() {
        return sak;
    }

    public void setFelicaParams(FelicaParams[] felicaParams) {
        this.felicaParams = felicaParams;
    }

    /**
     * sak starts at 0xFF until this is called, while felicaParams stays null.
     */
    public void setSak(byte sak) {
        this.sak = sak;
    }
}
