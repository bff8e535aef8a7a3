package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.WorkingKeyType;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.mtype.DeviceRTException;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.AbstractDeviceModule;
import com.newland.sdk.utils.ISOUtils;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ExternalPinInput extends AbstractDeviceModule implements ExtPinpadModule {

    private static final int DEFAULT_GROUP_NO = 1;

    private static int defaultGroupNo = DEFAULT_GROUP_NO;

    private PinpadModel model = PinpadModel.SP;

    private Context context;

    private DeviceLogger logger = DeviceLoggerFactory.getLogger("MEExternalPinInput");

    private PinpadSerialLink transport;

    private int currentIndex = -1;

    private int lastMasterIndex = -1;

    private int groupIndex = -1;

    private WorkingKeyType workingKeyType = null;

    /**
     * Download work key
     * @param wkType workingKeyType
     * @param algorithmMode AlgorithmMode
     * @param masterKeyIndex Master key index group no
     * @param workingKeyIndex Work Key index
     * @param inputData Working key data
     * @param checkBuf Check value appended to the key data
     * @return true if the working key was loaded
     */
    @Override
    public boolean loadWorkingKey(WorkingKeyType wkType, AlgorithmMode algorithmMode,
                                  int masterKeyIndex, int workingKeyIndex, byte[] inputData,
                                  byte[] checkBuf) {
        logger.debug("[loadWorkingKey] wkType:" + wkType + "; algorithmMode:"
                + algorithmMode + ";masterKeyIndex:" + masterKeyIndex + ";workingKeyIndex:"
                + workingKeyIndex);
        boolean result = false;
        if (model == PinpadModel.SP) {
            String decryKeyName = null;
            String decryKeyValue = null;
            if (masterKeyIndex < 0 || masterKeyIndex > 167) {
                logger.error("[loadWorkingKey] Parameter error, master key is beyond the scope of 0-167.");
                return false;
            }
            currentIndex = -1;
            lastMasterIndex = -1;
            groupIndex = -1;
            workingKeyType = null;
            switch (wkType) {
                case PIN:
                    switch (algorithmMode) {
                        case DES:
                            decryKeyValue = InnerUtils.hexString(inputData);
                            decryKeyName = "PIN";
                            break;
                        case SM4:
                            decryKeyValue = InnerUtils.hexString(inputData);
                            decryKeyName = "PIN_SM4";
                            break;
                        default:
                            throw new UnsupportedOperationException("Don`t support the algorithmMode");
                    }
                    break;
                case MAC:
                    switch (algorithmMode) {
                        case DES:
                            result = loadWorkingKey2(49, masterKeyIndex,
                                    defaultGroupNo, inputData, WorkingKeyType.MAC);
                            decryKeyValue = InnerUtils.hexString(inputData);
                            decryKeyName = "MAC";
                            break;
                        case SM4:
                            result = loadWorkingKey2(50, masterKeyIndex,
                                    defaultGroupNo, inputData, WorkingKeyType.MAC);
                            decryKeyValue = InnerUtils.hexString(inputData);
                            decryKeyName = "MAC_SM4";
                            break;
                        default:
                            throw new UnsupportedOperationException("Don`t support the algorithmMode");
                    }
                    writeWorkingKey(masterKeyIndex, decryKeyName, decryKeyValue);

                    if (!result) {
                        logger.error("[loadWorkingKey] Load working key failure.");
                        return result;
                    }
                    return true;
                case TRACK:
                    switch (algorithmMode) {
                        case DES:
                            if (workingKeyIndex == 199) {
                                decryKeyValue = InnerUtils.hexString(inputData);
                                decryKeyName = "DATAENCRY";
                                break;
                            }
                            decryKeyValue = InnerUtils.hexString(inputData);
                            decryKeyName = "TRACK";
                            break;
                        case SM4:
                            if (workingKeyIndex == 199) {
                                decryKeyValue = InnerUtils.hexString(inputData);
                                decryKeyName = "DATAENCRY_SM4";
                                break;
                            }
                            decryKeyValue = InnerUtils.hexString(inputData);
                            decryKeyName = "TRACK_SM4";
                            break;
                        default:
                            throw new UnsupportedOperationException("Don`t support the algorithmMode");
                    }
                    break;
                default:
                    logger.error("[loadWorkingKey] Load working key failure.");
                    return false;
            }
            result = writeWorkingKey(masterKeyIndex, decryKeyName, decryKeyValue);

            if (!result) {
                logger.error("[loadWorkingKey] Load working key failure.");
                return result;
            }
        } else if (model == PinpadModel.SP_OVERSEAS) {
            /*
             * Request: master key index(1), algorithm tag(1), key type tag(1),
             * working key index(1), key length(2), key data, optional 3-byte check value
             */
            byte[] controlMessage = {0x35, 0x30};
            byte[] data = new byte[inputData.length + 6];
            if (checkBuf != null && checkBuf.length >= 3) {
                data = new byte[inputData.length + 6 + 3];
            }
            //主密钥索引
            data[0] = (byte) masterKeyIndex;

            switch (algorithmMode) {
                case AES:
                    data[1] = (byte) 1;
                    break;
                case SM4:
                    data[1] = (byte) 3;
                    break;
                default:
                    data[1] = (byte) 2;
            }

            //工作密钥类型
            switch (wkType) {
                case PIN:
                    data[2] = (byte) 0;
                    break;
                case MAC:
                    data[2] = (byte) 1;
                    break;
                case TRACK:
                    data[2] = (byte) 2;
                    break;
                default:
                    throw new UnsupportedOperationException("The overseas  of sp100 does not support this workingkey type");
            }
            //工作密钥索引
            data[3] = (byte) workingKeyIndex;
            //工作密钥长度
            byte[] keyLenBytes = InnerUtils.intToBytes(inputData.length, 2, true);
            System.arraycopy(keyLenBytes, 0, data, 4, keyLenBytes.length);
            //工作密钥
            System.arraycopy(inputData, 0, data, 6, inputData.length);
            //校验数据
            if (checkBuf != null && checkBuf.length >= 3) {
                System.arraycopy(checkBuf, 0, data, inputData.length + 6, 3);
            }
            byte[] rspCode = this.transport.sendAndReceive(controlMessage, data, 2000, true);

            if ((null == rspCode) || (rspCode[0] == 21)) {
                logger.error("[loadWorkingKey]load working key failed,res="
                        + (rspCode != null ? InnerUtils.hexString(rspCode) : "null"));
                return false;
            }
            transport.reset();
            if (!java.util.Arrays.equals(new byte[]{rspCode[0], rspCode[1]}, new byte[]{})) {
                logger.error("[loadWorkingKey] load working key failed,res="
                        + (rspCode != null ? InnerUtils.hexString(rspCode) : "null"));
                return false;
            }
            if (!java.util.Arrays.equals(new byte[]{rspCode[3], rspCode[4]},
                    new byte[]{0x30, 0x30,})) {

                logger.error("Load workingkey failure.");
                String errorCode = new String(new byte[]{rspCode[3], rspCode[4]});

                String errorInfo = "Error";
                if ("02".equals(errorCode)) {
                    errorInfo = "General error";
                } else if ("42".equals(errorCode)) {
                    errorInfo = "bad key tag";
                } else if ("43".equals(errorCode)) {
                    errorInfo = "bad key index";
                } else if ("45".equals(errorCode)) {
                    errorInfo = "bad data length ";
                } else if ("46".equals(errorCode)) {
                    errorInfo = "Invalid block";
                }
                logger.error("[loadWorkingKey] load working key failed: AnswerCode = " + errorCode + "ERROR = "
                        + errorInfo + ",res=" + (rspCode != null ? InnerUtils.hexString(rspCode) : "null"));
                return false;
            }
            logger.debug("[loadWorkingKey] Load workingkey success.");
        }
        return true;
    }

    @Override
    public byte[] rsaEncryDecry(int mode, byte[] inputData) {
        logger.debug("[rsaEncryDecry] index:" + mode
                + ";data:" + (inputData == null ? null : ISOUtils.hexString(inputData)));
        if (model == PinpadModel.SP) {
            if (inputData == null || inputData.length < 1) {
                logger.error("[rsaEncryDecry] input data shouldn't be null");
                return null;
            }
            logger.debug("[rsaEncryDecry] data.length:" + inputData.length);
            byte[] sendData1 = new byte[5 + inputData.length + 2];
            sendData1[0] = 0x1b;
            sendData1[1] = 0x69;
            sendData1[2] = (byte) mode;
            byte[] lenBytes = InnerUtils.intToBytes(inputData.length, 2, true);
            System.arraycopy(lenBytes, 0, sendData1, 3, 2);
            System.arraycopy(inputData, 0, sendData1, 5, inputData.length);
            byte[] snData = new byte[]{};
            System.arraycopy(snData, 0, sendData1, 5 + inputData.length, 2);
            logger.debug("[rsaEncryDecry] sendData:" + ISOUtils.hexString(sendData1));
            byte[] rspCode = this.transport.sendAndReceive(null, sendData1, 2000, true);
            if (rspCode == null) {
                logger.error("[rsaEncryDecry] Serial port communication failure");
                return null;
            }
            logger.debug("[rsaEncryDecry] rsa-respData1:" + ISOUtils.hexString(rspCode));
            byte[] sn = new byte[]{};
            rspCode = this.transport.receive(sn, 2000);
            logger.debug("[rsaEncryDecry] rsa-respData2:" + ISOUtils.hexString(rspCode));
            logger.debug("[rsaEncryDecry] the result：" + (rspCode != null ? InnerUtils.hexString(rspCode) : "null"));
            if (rspCode != null) {
                //RSrspEncryDecryCode
                byte[] status = new byte[2];
                System.arraycopy(rspCode, 0, status, 0, 2);
                if (java.util.Arrays.equals(status, new byte[]{(byte) 0xc0, 002})) {
                    byte[] statusLenBytes = new byte[2];
                    System.arraycopy(rspCode, 2, statusLenBytes, 0, 2);
                    if (!java.util.Arrays.equals(statusLenBytes, new byte[]{0, 0})) {
                        logger.error("[rsaEncryDecry]  failed,status:" + ISOUtils.hexString(status));
                        return null;
                    }
                    //encryDecry data length
                    byte[] len = new byte[2];
                    System.arraycopy(rspCode, 4, len, 0, 2);
                    int dataLen = InnerUtils.bytesToInt(len, 0, 2, true);
                    //encryDecry data
                    byte[] data = new byte[dataLen];
                    if (rspCode.length - 2 - 2 - 2 != dataLen) {
                        logger.error("[rsaEncryDecry] RSrspEncryDecryCode.lengthAEncryDecry "
                                + "failed,encrypt data length error,expected:" + dataLen + ", but received:" + (rspCode.length - 6));
                        return null;
                    }
                    System.arraycopy(rspCode, 6, data, 0, dataLen);
                    logger.debug("[rsaEncryDecry] the result：" + InnerUtils.hexString(data));
                    if (dataLen == 1) {
                        byte[] reg = new byte[]{
                                (byte) 0x55};
                        if (java.util.Arrays.equals(data, reg)) {
                            data = null;
                        }
                    }
                    byte[] realDataLen = new byte[2];
                    System.arraycopy(data, 1, realDataLen, 0, 2);
                    int realDataLength = InnerUtils.bytesToInt(realDataLen, 0, 2, true);
                    if (data.length - 3 != realDataLength) {
                        logger.error("[rsaEncryDecry] RSrspEncryDecryCode.lengthAEncryDecry failed, expected:" + realDataLength + ", but received:" + (rspCode.length - 6));
                        return null;
                    }
                    byte[] realData = new byte[realDataLength];
                    System.arraycopy(data, 3, realData, 0, realDataLength);
                    logger.debug("[rsaEncryDecry] the result：" + InnerUtils.hexString(realData));
                    return realData;
                }
            }
            return null;
        } else {
            byte[] controlMessage = {0x37, 0x6b};
            byte[] data = new byte[inputData.length + 3];
            //密钥索引
            data[0] = (byte) mode;
            byte[] lenBytes = InnerUtils.intToBytes(inputData.length, 2, true);
            System.arraycopy(lenBytes, 0, data, 1, 2);
            System.arraycopy(inputData, 0, data, 3, inputData.length);

            logger.debug("[rsaEncryDecry] rsa encry reqData:" + ISOUtils.hexString(data));
            byte[] rspCode = this.transport.sendAndReceive(controlMessage, data, 2000, true);

            logger.debug("[rsaEncryDecry] rsa encry rspCode:" + (rspCode == null ? null : ISOUtils.hexString(rspCode)));
            if ((null == rspCode) || (rspCode[0] == 21)) {
                throw new DeviceRTException(-103,
                        "RSA Encryption data failure,res="
                                + (rspCode != null ? InnerUtils.hexString(rspCode) : "null"));
            }
            transport.reset();
            if (java.util.Arrays.equals(new byte[]{rspCode[0], rspCode[1]},
                    new byte[]{0x37, 0x6c})) {
                if (java.util.Arrays.equals(new byte[]{rspCode[3], rspCode[4]},
                        new byte[]{0x30, 0x30})) {
                    byte[] dataLen = new byte[]{rspCode[5], rspCode[6]};
                    int field61Len = InnerUtils.bytesToInt(dataLen, 0, dataLen.length, true);
                    logger.debug("[rsaEncryDecry] rsa len :" + field61Len);
                    byte[] encryDecryData = new byte[field61Len];
                    System.arraycopy(rspCode, 7, encryDecryData, 0, field61Len);
                    logger.debug("[rsaEncryDecry] rsa encry/decry result:" + ISOUtils.hexString(encryDecryData));
                    return encryDecryData;
                } else {
                    logger.error("[rsaEncryDecry] error code" + ":" + ISOUtils.hexString(new byte[]{rspCode[3], rspCode[4]}));
                    return null;
                }

            }
            logger.error("[rsaEncryDecry] message type error---");
            return null;
        }
    }

    @Override
    public boolean showMessage(List<byte[]> msgPackets) {
        try {
            if (msgPackets == null || msgPackets.size() < 1) {
                logger.error("[showMessage] inputData should not be null");
                return false;
            }
            if (model == PinpadModel.SP) {
                int grpIndex = 0x01;
                for (byte[] strings : msgPackets) {
                    if (strings == null || strings.length <= 0) {
                        continue;
                    }
                    byte[] reqData = new byte[3 + strings.length + 2];
                    reqData[0] = 0x1b;
                    reqData[1] = 0x44;
                    String strIndex = "" + grpIndex++;
                    byte[] sIndex = strIndex.getBytes("");
                    reqData[2] = sIndex[0];
                    System.arraycopy(strings, 0, reqData, 3, strings.length);
                    reqData[reqData.length - 2] = 0x0d;
                    reqData[reqData.length - 1] = 0x0a;
                    byte[] rspCode = this.transport.sendAndReceive(null, reqData, 2000, true);
                    if (rspCode == null) {
                        logger.error("[showMessage] Serial port communication failure");
                        return false;
                    }
                    byte[] status = new byte[]{};
                    rspCode = this.transport.receive(status, 2000);
                    logger.debug("[showMessage] rspShowMsgCode="
                            + (rspCode == null ? null : InnerUtils.hexString(rspCode)));
                    if (rspCode == null) {
                        continue;
                    }
                    byte[] data = new byte[]{rspCode[rspCode.length - 1]};
                    byte[] readE = new byte[]{(byte) 0xaa};
                    if (!java.util.Arrays.equals(data, readE)) {
                        return false;
                    }
                }
                return true;
            } else if (model == PinpadModel.SP_OVERSEAS) {
                byte[] controlMessage = null;
                byte[] reqData = null;
                byte[] rspCode = null;
                if (Locale.getDefault().getCountry().equalsIgnoreCase("")) {
                    controlMessage = new byte[]{(byte) 0x38, (byte) 0x34};
                    if (msgPackets == null) {
                        return false;
                    }
                    if (msgPackets.size() == 1) {
                        if (msgPackets.get(0) == null || msgPackets.get(0).length < 0) {
                            return false;
                        }
                        reqData = new byte[5 + msgPackets.get(0).length];
                        reqData[0] = (byte) 0x01;
                        reqData[1] = (byte) 0x00;
                        reqData[2] = (byte) 0x00;
                        byte[] temp = InnerUtils.intToBytes(msgPackets.get(0).length, 2, true);
                        System.arraycopy(temp, 0, reqData, 3, 2);
                        System.arraycopy(msgPackets.get(0), 0, reqData, 5, reqData.length - 5);
                        rspCode = transport.sendAndReceive(controlMessage, reqData, 2000, true);
                        if (rspCode == null || rspCode[0] != 6) {
                            logger.error("[showMessage] failure, the result:"
                                    + (rspCode != null ? InnerUtils.hexString(rspCode) : "null"));
                            return false;
                        }
                        return true;
                    } else if (msgPackets.size() == 2) {
                        if (msgPackets.get(0) != null && msgPackets.get(0).length >= 0) {
                            int dataLen = 0;
                            if (msgPackets.get(1) != null && msgPackets.get(1).length >= 0) {
                                dataLen = dataLen + msgPackets.get(1).length;
                                reqData = new byte[5 + msgPackets.get(0).length + msgPackets.get(1).length + 1];
                                reqData[0] = (byte) 0x01;
                                reqData[1] = (byte) 0x00;
                                reqData[2] = (byte) 0x00;
                                dataLen = dataLen + msgPackets.get(0).length + 1;
                                byte[] temp = InnerUtils.intToBytes(dataLen, 2, true);
                                System.arraycopy(temp, 0, reqData, 3, 2);
                                System.arraycopy(msgPackets.get(0), 0, reqData, 5, msgPackets.get(0).length);
                                reqData[5 + msgPackets.get(0).length] = (byte) 0x1c;
                                System.arraycopy(msgPackets.get(1), 0, reqData, 5 + msgPackets.get(0).length + 1, msgPackets.get(1).length);
                            } else {
                                reqData = new byte[5 + msgPackets.get(0).length];
                                reqData[0] = (byte) 0x01;
                                reqData[1] = (byte) 0x00;
                                reqData[2] = (byte) 0x00;
                                byte[] temp = InnerUtils.intToBytes(msgPackets.get(0).length, 2, true);
                                System.arraycopy(temp, 0, reqData, 3, 2);
                                System.arraycopy(msgPackets.get(0), 0, reqData, 5, reqData.length - 5);
                            }
                        } else {
                            if (msgPackets.get(1) == null || msgPackets.get(1).length < 0) {
                                return false;
                            }
                            reqData = new byte[5 + 1 + msgPackets.get(1).length];
                            reqData[0] = (byte) 0x01;
                            reqData[1] = (byte) 0x00;
                            reqData[2] = (byte) 0x00;
                            byte[] temp = InnerUtils.intToBytes(msgPackets.get(1).length + 1, 2, true);
                            System.arraycopy(temp, 0, reqData, 3, 2);
                            reqData[5] = (byte) 0x1c;
                            System.arraycopy(msgPackets.get(1), 0, reqData, 5 + 1, msgPackets.get(1).length);
                        }
                        rspCode = transport.sendAndReceive(controlMessage, reqData, 2000, true);
                        if (rspCode == null || rspCode[0] != 6) {
                            logger.error("[showMessage] failure, the result:"
                                    + (rspCode != null ? InnerUtils.hexString(rspCode) : "null"));
                            return false;
                        }
                        return true;
                    } else {
                        return false;
                    }

                } else {
                    controlMessage = new byte[]{(byte) 0x33, (byte) 0x43};
                    reqData = null;
                    int len = 0;
                    for (byte[] msgPacket : msgPackets) {

                        byte[] xx = null;
                        if (msgPacket != null && msgPacket.length > 0) {
                            xx = new byte[msgPacket.length + 1];
                            System.arraycopy(msgPacket, 0, xx, 0, msgPacket.length);
                            len = len + msgPacket.length;
                            // field separator
                            byte[] data = {0x1c};
                            System.arraycopy(data, 0, xx, msgPacket.length, 1);
                            len = len + 1;
                        } else {
                            xx = new byte[]{(byte) 0x1c};
                            len = len + 1;
                        }

                        if (reqData != null && reqData.length > 0) {
                            logger.debug("[showMessage] offset2======" + len);
                            byte[] lastData = new byte[reqData.length];
                            System.arraycopy(reqData, 0, lastData, 0, reqData.length);
                            logger.debug("[showMessage] lastData=" + InnerUtils.hexString(lastData));
                            reqData = new byte[len];
                            System.arraycopy(lastData, 0, reqData, 0, lastData.length);
                            logger.debug("[showMessage] finalReqData1=" + InnerUtils.hexString(reqData));
                            System.arraycopy(xx, 0, reqData, lastData.length, xx.length);
                            logger.debug("[showMessage] finalReqData2=" + InnerUtils.hexString(reqData));
                        } else {
                            logger.debug("[showMessage] offset2======" + len);
                            reqData = new byte[len];
                            System.arraycopy(xx, 0, reqData, 0, xx.length);
                            logger.debug("[showMessage] finalReqData=" + InnerUtils.hexString(reqData));
                        }
                    }
                    rspCode = transport.sendAndReceive(controlMessage, reqData, 2000, true);
                    if (rspCode == null || rspCode[0] != 6) {
                        logger.error("[showMessage] Show message failure, the result:"
                                + (rspCode != null ? InnerUtils.hexString(rspCode) : "null"));
                        return false;
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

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
}
