/*
 * Snapshot of one client request: the constructor copies each ISO 8583 field it uses, by number,
 * out of a ClientPacket into named strings, and keeps the raw message as hex. Handlers read and
 * overwrite these public fields, FieldInspector checks them, and AbstractTrans.saveWater stores
 * them. clone gives an independent copy, because every field is an immutable String.
 */
package com.newland.acquire.core.trans;

import com.ixmeria.util.BytesUtils;

public class TransBean implements Cloneable {
    /**
     * Hex of the whole raw request with the MAC included; invalidMac strips its last 16
     * characters.
     */
    public String oriData;
    public String msgId;
    public String pan;
    public String processCode;
    public String amount;
    public String trace;
    public String time;
    public String date;
    public String expDate;
    public String settleDate;
    public String inputMode;
    public String cardSn;
    public String serviceCode;
    public String nii;
    public String pinMaxLen;
    public String acqCenterCode;
    public String track2;
    public String track3;
    public String referenceNum;
    public String authCode;
    public String responseCode;
    public String terminalId;
    public String merchantId;
    public String field48;
    public String currencyCode;
    public String pin;
    public String securityInfo;
    public String balance;
    public String icData;
    /**
     * Field 57, used as the KSN when deriving DUKPT MAC keys.
     */
    public String ksn;
    public String field59;
    public String field60;
    public String field61;
    /**
     * Field 62, which saveWater stores as the batch number.
     */
    public String field62;
    public String field63;
    /**
     * Field 64, the client's MAC; invalidMac compares it with the recomputed hex MAC.
     */
    public String mac;

    /**
     * Package-private; build it after ClientPacket.unpack, since oriData comes from the bytes
     * unpack saved and every field comes from the shared ISO8583 state.
     */
    TransBean(ClientPacket clientIso8583) {
        this.oriData = BytesUtils.bcdToString(clientIso8583.getOriData());
        this.msgId = clientIso8583.getField(0);
        this.pan = clientIso8583.getField(2);
        this.processCode = clientIso8583.getField(3);
        this.amount = clientIso8583.getField(4);
        this.trace = clientIso8583.getField(11);
        this.time = clientIso8583.getField(12);
        this.date = clientIso8583.getField(13);
        this.expDate = clientIso8583.getField(14);
        this.settleDate = clientIso8583.getField(15);
        this.inputMode = clientIso8583.getField(22);
        this.cardSn = clientIso8583.getField(23);
        this.serviceCode = clientIso8583.getField(25);
        // nii and serviceCode come from fields 24 and 25, the reverse of their declaration order.
        this.nii = clientIso8583.getField(24);
        this.pinMaxLen = clientIso8583.getField(26);
        this.acqCenterCode = clientIso8583.getField(32);
        this.track2 = clientIso8583.getField(35);
        this.track3 = clientIso8583.getField(36);
        this.referenceNum = clientIso8583.getField(37);
        this.authCode = clientIso8583.getField(38);
        this.responseCode = clientIso8583.getField(39);
        this.terminalId = clientIso8583.getField(41);
        this.merchantId = clientIso8583.getField(42);
        this.field48 = clientIso8583.getField(48);
        this.currencyCode = clientIso8583.getField(49);
        this.pin = clientIso8583.getField(52);
        this.securityInfo = clientIso8583.getField(53);
        this.balance = clientIso8583.getField(54);
        this.icData = clientIso8583.getField(55);
        this.ksn = clientIso8583.getField(57);
        this.field59 = clientIso8583.getField(59);
        this.field60 = clientIso8583.getField(60);
        this.field61 = clientIso8583.getField(61);
        this.field62 = clientIso8583.getField(62);
        this.field63 = clientIso8583.getField(63);
        this.mac = clientIso8583.getField(64);
    }

    @Override
    public TransBean clone() {
        try {
            // Shallow copy through Object.clone; the class implements Cloneable, so the catch path
            // with its null return is only a fallback.
            return (TransBean) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
