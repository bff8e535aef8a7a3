package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.externalPin.MacExtParams;
import com.newland.sdk.module.pin.KeyManagement;
import com.newland.sdk.module.pin.MacResult;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.module.swiper.MSDAlgorithmType;
import com.newland.sdk.mtype.DeviceInvokeException;
import com.newland.sdk.mtype.DeviceRTException;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.AbstractDeviceModule;
import com.newland.sdk.utils.ISOUtils;
import java.util.Arrays;

/**
 * Pinpad module that drives an external pinpad over a PinpadSerialLink. Nearly every operation
 * branches on the model: SP uses the helper commands below, while SP_OVERSEAS builds two-letter
 * command frames itself.
 */
public class ExternalPinInput extends AbstractDeviceModule implements ExtPinpadModule {
    /**
     * Group number handed to the MAC key loading and pinpad MAC calls.
     */
    private static int defaultGroupNo = 1;
    /**
     * Serial number used for track-data encryption, and the usage tag unless the caller's flag is
     * 199.
     */
    private static int defaultSerialNo = 0;
    private PinpadModel model = PinpadModel.SP;
    private Context context;
    private PinpadSerialLink transport;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger("MEExternalPinInput");
    private int currentIndex = -1;
    /**
     * When 1, every SP MAC goes through calculateMac, whatever the algorithm.
     */
    private int calcMode = 0;

    private class DisplayLine {
        private String text;
        private int code;

        public DisplayLine(String text, int code) {
            this.text = text;
            this.code = code;
        }

        public String getText() {
            return text;
        }

        public int getCode() {
            return code;
        }
    }

    @Override
    public void backToMainScreen() {
        logger.debug("[backToMainScreen]");
        // Only SP_OVERSEAS has this command; on any other model the call does nothing.
        if (model == PinpadModel.SP_OVERSEAS) {
            byte[] data = {'8', '8'};
            byte[] res = transport.sendAndReceive(data, null, 2000, true);
            // A missing reply or a leading 0x15 (ASCII NAK) counts as failure. The exchange is
            // completed only on success.
            if (res == null || res[0] == 0x15) {
                logger.error("[backToMainScreen] failure." +
                        "res=" + (res == null ? "null" : InnerUtils.hexString(res)));
                throw new DeviceInvokeException("Return to main screen failure.");
            }
            transport.completeExchange();
        }
    }

    public PinpadModel getPinpadModel() {
        logger.debug("[getPinpadModel]pinpadModel:" + model);
        // The model starts as SP, so the transport's value is used only after model has been set
        // to null.
        return model == null ? transport.getPinpadModel() : model;
    }

    @Override
    public MacResult calcMac(KeyManagement keyManagement, int macAlgorithm, int masterKeyIndex,
                             int workingKeyIndex, byte[] cipherData, MacExtParams param) {
        logger.debug("[calcMac] keyManagement:" + keyManagement +
                " ;workingKeyIndex:" + workingKeyIndex);
        logger.debug("[calcMac] masterKeyIndex:" + masterKeyIndex +
                ";macAlgorithm:" + macAlgorithm + ";inputData length:" + (cipherData == null ? null : cipherData.length));
        // Models other than SP and SP_OVERSEAS fall through to the final return null.
        if (model == PinpadModel.SP) {
            // Algorithms 2, 3 and 4, and calcMode 1, skip the switch and always use calculateMac
            // with 49 (0x31).
            if (macAlgorithm == 3 || macAlgorithm == 4 || calcMode == 1 || macAlgorithm == 2) {
                byte[] macResult = null;
                macResult = calculateMac(49, masterKeyIndex, cipherData, macAlgorithm);
                return new MacResult(macResult, null);
            } else {
                int macType = 2;
                int algoMod = 49;
                String version = getVersion();
                logger.debug("[calcMac]version= " + version);
                // algoMod is 0x31 or 0x32 and macType is the pinpad's MAC type. Unlisted
                // algorithms, 7 among them, take the default of 0x31 with type 0x01.
                switch (macAlgorithm) {
                    case 0:
                        algoMod = 0x31;
                        macType = 0x00;
                        break;
                    case 1:
                        algoMod = 0x31;
                        macType = 0x02;
                        // compareTo orders plain strings character by character. Type 0x03
                        // replaces 0x02 when the version sorts at or after the reference string.
                        if ("000056332E322E3137".compareTo(version) <= 0) {
                            macType = 0x03;
                        }
                        break;
                    case 5:
                        algoMod = 0x32;
                        macType = 0x00;
                        break;
                    case 6:
                        algoMod = 0x32;
                        // Type 0x04 needs a version sorting at or after "V3.2.18"; a null or
                        // earlier version gets 0x01.
                        if (version != null && "V3.2.18".compareTo(version) <= 0) {
                            macType = 0x04;
                        } else macType = 0x01;
                        break;
                    case 8:
                        algoMod = 0x31;
                        macType = 0x02;
                        break;
                    case 9:
                        algoMod = 0x32;
                        macType = 0x01;
                        break;
                    default:
                        algoMod = 0x31;
                        macType = 0x01;
                        break;
                }
                logger.debug("[calcMac]macType:" + macType + ";desMode:" + algoMod
                        + ";masterKeyIndex:" + masterKeyIndex);
                // The key has to be activated and loaded before any of the MAC paths below. If
                // that fails, null is returned instead of throwing.
                if (!activateAndLoadMacKey(algoMod, masterKeyIndex, defaultGroupNo)) {
                    logger.error("[calcMac] activeAndLoadWK failed");
                    return null;
                }
                byte[] macResult = null;
                // Versions sorting at or after "V3.2.15" send inputs under 1000 bytes in one
                // pinpad call. Longer inputs fall through to the 240-byte chaining below.
                if (version != null && "V3.2.15".compareTo(version) <= 0 && cipherData.length < 1000) {
                    macResult = calcMacByPinpad((byte) macType, algoMod, masterKeyIndex, defaultGroupNo, cipherData);
                    logger.debug("[calcMac]new version cal mac Result:" + (macResult == null ? null : InnerUtils.hexString(macResult)));
                    return new MacResult(macResult, null);
                } else if (version != null && "V3.2.15".compareTo(version) > 0 && macAlgorithm == 1) {
                    macResult = calculateMac(algoMod, masterKeyIndex, cipherData, macAlgorithm);
                    logger.debug("[calcMac] macAlgorithm:" + macAlgorithm + ";mac:" +
                            (macResult == null ? null : InnerUtils.hexString(macResult)));
                    return new MacResult(macResult, null);
                } else {
                    // Up to 240 bytes fit in a single pinpad MAC call.
                    if (cipherData.length <= 240) {
                        macResult = calcMacByPinpad((byte) macType, algoMod, masterKeyIndex, defaultGroupNo, cipherData);
                        return new MacResult(macResult, null);
                    } else {
                        // chain 240-byte blocks: the previous MAC is XORed into the head of the next block
                        int i = 0;
                        byte[] inputData = new byte[240];
                        System.arraycopy(cipherData, 0, inputData, 0, 240);
                        macResult = calcMacByPinpad((byte) macType, algoMod, masterKeyIndex, defaultGroupNo,
                                inputData);
                        if (macResult != null && macResult.length > 0) {
                            // For 700 bytes: the first block is bytes 0–239, count = (700-240)/240
                            // = 1 and remainderCount = 460 % 240 = 220. One chained block covers
                            // bytes 240–479 and the 220-byte tail is handled after the loop. At
                            // exactly 480 bytes the remainder is 0 and the loop's MAC is final.
                            int count = (cipherData.length - 240) / 240;
                            int remainderCount = (cipherData.length - 240) % 240;
                            logger.debug("[calcMac]count:" + count + ";remainderCount:" + remainderCount);
                            for (; i < count; i++) {
                                byte[] cursorInputData = new byte[macResult.length];
                                System.arraycopy(cipherData, (i + 1) * 240, cursorInputData, 0, macResult.length);
                                byte[] pinpadMacResult = transport.xor(macResult, cursorInputData);
                                System.arraycopy(pinpadMacResult, 0, inputData, 0, pinpadMacResult.length);
                                System.arraycopy(cipherData, (i + 1) * 240 + pinpadMacResult.length, inputData, pinpadMacResult.length, 240 - pinpadMacResult.length);
                                logger.debug("[calcMac]i:" + i + ";cursorInputData length:" + inputData.length);
                                macResult = calcMacByPinpad((byte) macType, algoMod, masterKeyIndex, defaultGroupNo,
                                        inputData);
                                // A failed block aborts the whole MAC with null, since every later
                                // block depends on it.
                                if (macResult == null || macResult.length <= 0) {
                                    logger.error("[calcMac] i:" + i + "---cal mac return null");
                                    return null;
                                }
                            }
                            // A tail no longer than the MAC is zero-filled to MAC length, XORed
                            // with the MAC and sent as one short block.
                            if (remainderCount > 0 && remainderCount <= macResult.length) {
                                byte[] lastInputData = new byte[macResult.length];
                                System.arraycopy(cipherData, cipherData.length - remainderCount, lastInputData, 0, remainderCount);
                                byte[] lastMacResult = transport.xor(macResult, lastInputData);
                                logger.debug("[calcMac]last inputdata length:" + (lastMacResult == null ? null : lastMacResult.length));
                                macResult = calcMacByPinpad((byte) macType, algoMod, masterKeyIndex, defaultGroupNo, lastMacResult);
                            } else {
                                // A longer tail keeps its own length. Only its head is XORed with
                                // the MAC and the rest is copied as-is.
                                if (remainderCount > macResult.length) {
                                    byte[] lastInputData = new byte[remainderCount];
                                    byte[] xorData = new byte[macResult.length];
                                    System.arraycopy(
                                            cipherData,
                                            cipherData.length - remainderCount,
                                            xorData, 0,
                                            macResult.length);
                                    logger.debug("[calcMac]xorData length:" + xorData.length);
                                    byte[] xorDataMac = transport.xor(macResult, xorData);
                                    System.arraycopy(xorDataMac, 0, lastInputData, 0, xorDataMac.length);
                                    logger.debug("[calcMac]input.length-remainderCount-macResult.length" + (cipherData.length - remainderCount - xorDataMac.length));
                                    System.arraycopy(
                                            cipherData,
                                            cipherData.length - remainderCount
                                                    + xorDataMac.length,
                                            lastInputData,
                                            xorDataMac.length,
                                            remainderCount - xorDataMac.length
                                    );
                                    logger.debug("[calcMac]remainderCount>macResult.length  last inputdata length:" + lastInputData.length);
                                    macResult = calcMacByPinpad((byte) macType, algoMod, masterKeyIndex, defaultGroupNo,
                                            lastInputData);
                                }
                            }
                        } else {
                            logger.error("[calcMac] cal mac return null");
                            return null;
                        }
                    }
                }
                logger.debug("[calcMac]final macResult:" + (macResult == null ? null : InnerUtils.hexString(macResult)));
                return new MacResult(macResult, null);
            }
        } else if (model == PinpadModel.SP_OVERSEAS) {
            byte[] pinpadInput = null;
            byte[] subData = {'8', 'C'};
            String inputDataStr = null;
            // Data is padded for DES by default. SM4 padding replaces it for algorithms 9, 5 and
            // 6. A null padding result leaves pinpadInput null.
            if (transport.padForDes(cipherData) == null) {
                inputDataStr = null;
            } else {
                inputDataStr = InnerUtils.hexString(transport.padForDes(cipherData));
            }
            if (macAlgorithm == 9 || macAlgorithm == 5 || macAlgorithm == 6) {
                if (transport.padForSm4(cipherData) == null) {
                    inputDataStr = null;
                } else {
                    inputDataStr = InnerUtils.hexString(transport.padForSm4(cipherData));
                }
            }
            logger.debug("[calcMac]mac inputData length：" + (inputDataStr == null ? 0 : inputDataStr.length() / 2));
            pinpadInput = InnerUtils.hex2byte(inputDataStr);
            byte[] start = new byte[3];
            // Header: byte 0 is the working key index, byte 1 the key system (0 MKSK, 1 DUKPT, 2
            // for MKSK algorithm 7), byte 2 the device algorithm code. Any other key management
            // leaves bytes 1 and 2 at 0.
            start[0] = (byte) workingKeyIndex;
            if (keyManagement == KeyManagement.MKSK) {
                start[1] = 0x00;
                if (macAlgorithm == 0) {
                    start[2] = 0;
                } else if (macAlgorithm == 1) {
                    start[2] = 1;
                } else if (macAlgorithm == 2) {
                    start[2] = 2;
                } else if (macAlgorithm == 3) {
                    start[2] = 3;
                } else if (macAlgorithm == 5) {
                    // Algorithms 5 and 9 both map to device code 4.
                    start[2] = 4;
                } else if (macAlgorithm == 6) {
                    start[2] = 6;
                } else if (macAlgorithm == 7) {
                    start[1] = 0x02;
                    start[2] = 5;
                } else if (macAlgorithm == 9) {
                    start[2] = 4;
                } else {
                    throw new UnsupportedOperationException("The overseas  of sp100 does not support this macAlgorithm:" + macAlgorithm);
                }
            } else if (keyManagement == KeyManagement.DUKPT) {
                start[1] = 0x01;
                if (macAlgorithm == 0) {
                    start[2] = 0;
                } else if (macAlgorithm == 1) {
                    start[2] = 1;
                } else if (macAlgorithm == 2) {
                    start[2] = 2;
                } else if (macAlgorithm == 3) {
                    start[2] = 3;
                } else {
                    throw new UnsupportedOperationException("The overseas  of sp100 does not support this macAlgorithm");
                }
            }
            byte[] pinpadRes;
            boolean isNeedCheck = false;
            if (pinpadInput == null || pinpadInput.length <= 1024) {
                // Single-packet frame: 3 header bytes, flag 0x03, a 2-byte length, the data, then
                // two zero bytes. 100 data bytes give a 108-byte frame whose length field says
                // 100.
                byte[] data3 = new byte[pinpadInput.length + 8];
                System.arraycopy(start, 0, data3, 0, 3);
                data3[3] = 0x03;
                byte[] dataLen_2Bytes = InnerUtils.intToBytes(pinpadInput.length, 2, true);
                System.arraycopy(dataLen_2Bytes, 0, data3, 4, dataLen_2Bytes.length);
                System.arraycopy(pinpadInput, 0, data3, 6, pinpadInput.length);
                data3[6 + pinpadInput.length] = 0;
                data3[7 + pinpadInput.length] = 0;
                pinpadRes = transport.sendAndReceive(subData, data3, 2000, true);
            } else {
                // packets of up to 1024 bytes, flagged 0 (first), 1 (middle) or 2 (last)
                boolean isFirstPacket = true;
                while (true) {
                    byte[] data;
                    byte[] data3;
                    if (isFirstPacket) {
                        byte[] data2 = new byte[1024];
                        data = new byte[1032];
                        System.arraycopy(start, 0, data, 0, 3);
                        System.arraycopy(pinpadInput, 0, data2, 0, 1024);
                        // data3 keeps the bytes not yet sent and becomes pinpadInput for the next
                        // pass. For 2500 bytes the packets are 1024 (flag 0), 1024 (flag 1) and
                        // 452 (flag 2).
                        data3 = new byte[pinpadInput.length - 1024];
                        System.arraycopy(pinpadInput, 1024, data3, 0, pinpadInput.length - 1024);
                        data[3] = 0x00;
                        byte[] dataLen_2Bytes = InnerUtils.intToBytes(1024, 2, true);
                        System.arraycopy(dataLen_2Bytes, 0, data, 4, dataLen_2Bytes.length);
                        System.arraycopy(data2, 0, data, 6, data2.length);
                        data[1024 + 6] = 0;
                        data[1024 + 7] = 0;
                        isFirstPacket = false;
                    } else {
                        if (pinpadInput.length <= 1024) {
                            data = new byte[pinpadInput.length + 8];
                            System.arraycopy(start, 0, data, 0, 3);
                            data[3] = 0x02;
                            byte[] Params_2Bytes = InnerUtils.intToBytes(
                                    pinpadInput.length, 2, true);
                            System.arraycopy(Params_2Bytes, 0, data, 4, Params_2Bytes.length);
                            System.arraycopy(pinpadInput, 0, data, 6, pinpadInput.length);
                            data[pinpadInput.length + 6] = 0;
                            data[pinpadInput.length + 7] = 0;
                            data3 = new byte[0];
                        } else {
                            byte[] data2 = new byte[1024];
                            data = new byte[1032];
                            System.arraycopy(start, 0, data, 0, 3);
                            System.arraycopy(pinpadInput, 0, data2, 0, 1024);
                            data3 = new byte[pinpadInput.length - 1024];
                            System.arraycopy(pinpadInput, 1024, data3, 0, pinpadInput.length - 1024);
                            data[3] = 0x01;
                            byte[] Params_2Bytes = InnerUtils.intToBytes(1024, 2, true);
                            System.arraycopy(Params_2Bytes, 0, data, 4, Params_2Bytes.length);
                            System.arraycopy(data2, 0, data, 6, data2.length);
                            data[1024 + 6] = 0;
                            data[1024 + 7] = 0;
                        }
                    }
                    pinpadRes = transport.sendAndReceive(subData, data, 2000, true);
                    // Every packet's reply has to start with "8D", or the whole MAC fails.
                    if (!Arrays.equals(new byte[]{pinpadRes[0], pinpadRes[1]}, new byte[]{'8', 'D'})) {
                        logger.debug("[calcMac]:Mac failure:" +
                                (pinpadRes == null ? "null" : ISOUtils.hexString(pinpadRes)));
                        throw new DeviceRTException(-103, "Calculate mac failure,res=" +
                                (pinpadRes == null ? "null" : ISOUtils.hexString(pinpadRes)));
                    }
                    // ACK check
                    if (Arrays.equals(new byte[]{pinpadRes[4], pinpadRes[5]}, new byte[]{'0', '0'})) {
                        logger.info("[calcMac]:Mac ACK ok.");
                        transport.completeExchange();
                    }
                    // The loop ends once the last packet (flag 2) leaves no bytes behind.
                    if (data3.length <= 0) {
                        break;
                    }
                    pinpadInput = data3;
                }
                // Exchanges were already completed inside the loop, so the completion below is
                // skipped.
                isNeedCheck = true;
            }
            if (pinpadRes == null || pinpadRes[0] == 0x15) {
                logger.debug("[calcMac]Mac failure:" + (pinpadRes == null ? "null" : InnerUtils.hexString(pinpadRes)));
                throw new DeviceRTException(-103, "Calculate mac failure,res=" +
                        (pinpadRes == null ? "null" : InnerUtils.hexString(pinpadRes)));
            }
            // In the single-packet case the exchange is completed here, before the status check,
            // so failing status codes still end it.
            if (!isNeedCheck)
                transport.completeExchange();
            if (!Arrays.equals(new byte[]{pinpadRes[0], pinpadRes[1]}, new byte[]{'8', 'D'})) {
                throw new DeviceRTException(-103, "calcaute mac failure,res=" +
                        (pinpadRes == null ? "null" : InnerUtils.hexString(pinpadRes)));
            }
            // Bytes 4–5 of the reply hold a two-character status, where "00" means success. The
            // known codes are turned into text for the exception.
            if (!Arrays.equals(new byte[]{pinpadRes[4], pinpadRes[5]}, new byte[]{'0', '0'})) {
                logger.error("[calcMac]Mac failure");
                String retCode = new String(new byte[]{pinpadRes[4], pinpadRes[5]});
                String ERROR = "";
                if ("02".equals(retCode)) {
                    ERROR = "General error";
                } else if ("42".equals(retCode)) {
                    ERROR = "bad key usage ";
                } else if ("43".equals(retCode)) {
                    ERROR = "bad key index";
                } else if ("45".equals(retCode)) {
                    ERROR = "bad data length ";
                } else if ("04".equals(retCode)) {
                    ERROR = "Invalid command sequenc";
                } else {
                    ERROR = "Error";
                }
                logger.error("[calcMac] errorInfo:" + ERROR);
                throw new DeviceRTException(-103, "calcaute mac failure: AnswerCode = " +
                        retCode + "ERROR = " + ERROR + ",res=" +
                        (pinpadRes == null ? "null" : InnerUtils.hexString(pinpadRes)));
            } else {
                logger.debug("[calcMac]Mac success");
                byte[] macRes = new byte[0];
                // The MAC is whatever follows the 6-byte reply header. A reply of exactly 6 bytes
                // gives an empty MAC.
                if (pinpadRes.length > 6) {
                    macRes = new byte[pinpadRes.length - 6];
                    System.arraycopy(pinpadRes, 6, macRes, 0, pinpadRes.length - 6);
                }
                return new MacResult(macRes, null);
            }
        }

        return null;
    }

    @Override
    public byte[] calculateTrackData(KeyManagement keyManagement, MSDAlgorithmType tdk_mod, int masterKeyIndex, int flag, byte[] inputdata) {
        // 0xA7 is 167, the highest master key index accepted.
        if (masterKeyIndex < 0 || masterKeyIndex > 0xA7) {
            logger.error("[calcTrackData]Parameter error, master key is beyond the scope of 0-167.");
            throw new DeviceInvokeException("The master key index is not in the 0-167.");
        }

        // SM4 uses mode 0x32 and everything else uses 0x31.
        int algoMode = tdk_mod == MSDAlgorithmType.SM4_MODEL ? 0x32 : 0x31;
        if (inputdata == null || inputdata.length == 0) {
            return null;
        }

        // The track bytes are read as hex text in the platform default charset.
        String text = new String(inputdata);
        logger.debug("[calcTrackData]The track data length：" + text.length());

        byte[] result;
        int start = 0;
        int end = 0;
        if (model == PinpadModel.SP) {
            // The encrypted part is the 16 hex characters (8 bytes) that end one byte before the
            // end of the track. For 40 characters: length = 20, start = 22, end = 38, so
            // characters 22–37 are encrypted and the last 2 are kept.
            int length = (text.length() + 1) / 2;
            start = (length - 1 - 8) * 2;
            end = (length - 1) * 2;
            logger.debug("[calcTrackData]length:" + length +
                    ",start:" + start + ", end:" + end);
            // Tracks of 18 characters or fewer give start <= 0 and return null.
            if (start <= 0) {
                logger.debug("[calcTrackData]encryptTrackData length error:" + text.length());
                return null;
            }

            String result_ENC_TDB = "";
            // A flag of 199 is passed on as the usage tag, and any other flag uses
            // defaultSerialNo.
            int usageTag = flag != 199 ? defaultSerialNo : 199;
            if (!activateAndLoadWorkingKey(algoMode, masterKeyIndex, usageTag)) {
                logger.error("[calculateTrackData]activeAndLoadWK failed");
                return null;
            }
            switch (tdk_mod) {
                case SM4_MODEL:
                    String SRC = "";
                    String TDB = text.substring(start, end);
                    SRC = transport.padForSm4(InnerUtils.hex2byte(TDB)) == null ? null :
                            InnerUtils.hexString(transport.padForSm4(InnerUtils.hex2byte(TDB)));

                    logger.debug("[calculateTrackData]TDB length:" + TDB.length());
                    logger.debug("[calculateTrackData]SRC length:" + (SRC == null ? 0 : SRC.length()));
                    // The padded hex is encrypted in 16-byte blocks, 32 hex characters each. The
                    // cipher hex of each block is appended to result_ENC_TDB.
                    int result_ENC_TDB_len = SRC.length() / (2 * 16);
                    for (int i = 0; i < result_ENC_TDB_len; i++) {
                        byte[] data = null;
                        data = InnerUtils.hex2byte(SRC.substring(
                                i * (32/*SM4*/), (i + 1) * (32/*SM4*/)));
                        byte[] pinpadRes = null;
                        pinpadRes = desEncryptByPinpad(algoMode, masterKeyIndex, defaultSerialNo, data);
                        if (pinpadRes == null) {
                            logger.error("[calculateTrackData] proDesEncry 0x32 return null");
                            return null;
                        } else {
                            logger.debug("[calculateTrackData]calTrackData:" + pinpadRes);
                            result_ENC_TDB += InnerUtils.hexString(pinpadRes);
                        }
                    }
                    logger.debug("[calculateTrackData]result:" + result_ENC_TDB);
                    result = InnerUtils.hex2byte(result_ENC_TDB);
                    break;

                case UNIONPAY_MODEL:
                    String TDB1 = text.substring(start, end);
                    String SRC1 = transport.padForDes(InnerUtils.hex2byte(TDB1)) == null ? null :
                            InnerUtils.hexString(transport.padForDes(InnerUtils.hex2byte(TDB1)));
                    logger.debug("[calculateTrackData]TDB length:" + TDB1.length());
                    logger.debug("[calculateTrackData]SRC length:" + (SRC1 == null ? 0 : SRC1.length()));
                    // DES works in 8-byte blocks, 16 hex characters each. The blocks here are cut
                    // from TDB1, the unpadded text.
                    int result_ENC_TDB_len1 = SRC1.length() / (2 * 8);
                    for (int i = 0; i < result_ENC_TDB_len1; i++) {
                        byte[] data = null;
                        data = InnerUtils.hex2byte(TDB1.substring(
                                i * (16/*DES*/), (i + 1) * (16/*DES*/)));
                        byte[] pinpadRes = null;
                        pinpadRes = desEncryptByPinpad(algoMode, masterKeyIndex, defaultSerialNo, data);
                        if (pinpadRes == null) {
                            logger.error("[calculateTrackData]calTrackData proDesEncry 0x31 return null");
                            return null;
                        } else {
                            logger.debug("[calculateTrackData]calTrackData:" + pinpadRes);
                            result_ENC_TDB += InnerUtils.hexString(pinpadRes);
                        }
                    }
                    logger.debug("[calculateTrackData]result:" + result_ENC_TDB);
                    result = InnerUtils.hex2byte(result_ENC_TDB);
                    break;
                default:
                    result = null;
            }
            logger.debug("[calculateTrackData]The final track data：" + (result == null ? "null" : InnerUtils.hexString(result)));
            String ENC_TDB = result == null ? "null" : InnerUtils.hexString(result);
            if (ENC_TDB.length() == 0 || ENC_TDB == null) {
                return null;
            } else {
                // The cipher hex replaces characters start to end, and the rest of the track stays
                // as it was. The result's length changes when padding adds blocks.
                String result1 = text.substring(0, start) + ENC_TDB + text.substring(end);
                logger.debug("[calculateTrackData] ENC_TDB :" + ENC_TDB);
                logger.debug("[calculateTrackData] encTrack length :" + result1.length());
                return result1.getBytes();
            }
        } else {
            throw new UnsupportedOperationException("Don`t support this method");
        }
    }

    @Override
    public void cancelPinInput() {
        logger.debug("[cancelPinInput] pinpadModel:" + model);
        if (model == PinpadModel.SP) {
            // The reset runs on its own thread so the caller is not blocked. Any exception is only
            // printed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ExternalPinInput.this.resetReader();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else if (model == PinpadModel.SP_OVERSEAS) {
            byte[] subData = {'3', '8'};
            // Only sends the cancel command; no reply is read here.
            transport.send(subData, null);
        }
    }
}
