package com.newland.sdk.me.module.externalPininput;

import android.content.Context;

import com.newland.ndk.NdkApiManager;
import com.newland.ndk.structs.ST_SEC_RSA_KEY;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.externalPin.PinpadExtParams;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.PinInputListener;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.mtype.DeviceRTException;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.AbstractDeviceModule;
import com.newland.sdk.utils.ISOUtils;
import java.util.Arrays;

public class ExternalPinInput extends AbstractDeviceModule implements ExtPinpadModule {
    private static final int DEFAULT_FLAG = 1;
    private PinpadModel model = PinpadModel.SP;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger("MEExternalPinInput");
    private int currentIndex = -1;
    private PinpadSerialLink transport;// SPXXX 串口
    private Context context;

    /**
     * 进入脱机密码输入程序
     */
    @Override
    public void startOfflinePinInput(final int keyIndex,
                                     final AlgorithmMode algorithmMode,
                                     final int timeout, final byte[] modulus,
                                     final byte[] exponent,
                                     final PinInputListener listener,
                                     final PinpadExtParams extParams) {
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.debug("[startOfflinePinInput] algorithmMode:" + algorithmMode);
                    logger.debug("[startOfflinePinInput],"
                            + "keyIndex:" + keyIndex + ";timeout:" + timeout + ";pinInputListener:" + listener + ";pinpadExtParams:" + extParams +
                            ";modulus:" + (modulus == null ? null : ISOUtils.hexString(modulus) + ";exponent:" + (exponent == null ? null : ISOUtils.hexString(exponent))));
                    if (model == PinpadModel.SP) {
                        logger.error("[startOfflinePinInput] unsupport this operation");
                        throw new UnsupportedOperationException("unsupport this operation");
                    } else if (model == PinpadModel.SP_OVERSEAS) {
                        String version = ExternalPinInput.this.getVersion();
                        if (version != null && "".compareTo(version) <= 0) {
                            //直接对应的接口模式
                            logger.debug("[startOfflinePinInput]version:" + version);
                            byte[] reqType = new byte[]{(byte) 0x64, (byte) 0x41};
                            byte[] reqData = null;
                            byte[] tipMsg = null;
                            if (extParams != null) {
                                if (extParams.getTipMsg() != null) {
                                    tipMsg = extParams.getTipMsg();
                                }
                            }
                            reqData = new byte[6 + (tipMsg == null ? 0 : tipMsg.length)];
                            byte pinLen1 = 0x0C;
                            if (extParams != null) {
                                if (extParams.getInputMaxLen() > 0) {//默认值12
                                    pinLen1 = (byte) extParams.getInputMaxLen();
                                }
                            }
                            byte[] timeOutBytes = InnerUtils.intToBytes(timeout, 2, true);
                            reqData[0] = pinLen1;
                            reqData[1] = timeOutBytes[0];
                            reqData[2] = timeOutBytes[1];
                            reqData[3] = (byte) 0x00;
                            reqData[4] = (byte) 0x00;
                            reqData[5] = (byte) 0x00;
                            logger.debug("[startOfflinePinInput] timeOutBytes:" + (timeOutBytes == null ? null : ISOUtils.hexString(timeOutBytes)));
                            logger.debug("[startOfflinePinInput] modulus:" + (modulus == null ? null : ISOUtils.hexString(modulus)) + "; exponent:" + (exponent == null ? null : ISOUtils.hexString(exponent)));
                            if (exponent != null && modulus != null) {
                                logger.debug("[startOfflinePinInput] modulus.length:" + modulus.length + "; exponent.length:" + exponent.length);
                                byte modulusLen = (byte) modulus.length;
                                byte exponentLen = (byte) exponent.length;
                                reqData = new byte[6 + (tipMsg == null ? 0 : tipMsg.length) + modulus.length + exponent.length];
                                reqData[0] = pinLen1;
                                reqData[1] = timeOutBytes[0];
                                reqData[2] = timeOutBytes[1];
                                reqData[3] = modulusLen;
                                System.arraycopy(modulus, 0, reqData, 4, modulus.length);
                                reqData[4 + modulus.length] = exponentLen;
                                System.arraycopy(exponent, 0, reqData, (5 + modulus.length), exponent.length);
                                if (tipMsg != null && tipMsg.length > 0) {
                                    reqData[(5 + modulus.length + exponent.length)] = (byte) tipMsg.length;
                                    System.arraycopy(tipMsg, 0, reqData, (6 + modulus.length + exponent.length), tipMsg.length);
                                } else {
                                    reqData[(5 + modulus.length + exponent.length)] = (byte) 0x00;
                                }
                            } else if (exponent != null && (modulus == null || modulus.length <= 0)) {
                                reqData = new byte[6 + (tipMsg == null ? 0 : tipMsg.length) + exponent.length];
                                logger.debug("[startOfflinePinInput] exponent.length:" + exponent.length);
                                byte exponentLen1 = (byte) exponent.length;
                                reqData[0] = pinLen1;
                                reqData[1] = timeOutBytes[0];
                                reqData[2] = timeOutBytes[1];
                                reqData[3] = (byte) 0x00;
                                reqData[4] = exponentLen1;
                                System.arraycopy(exponent, 0, reqData, 5, exponent.length);
                                if (tipMsg != null && tipMsg.length > 0) {
                                    reqData[(5 + exponent.length)] = (byte) tipMsg.length;
                                    System.arraycopy(tipMsg, 0, reqData, (6 + exponent.length), tipMsg.length);
                                } else {
                                    reqData[(5 + exponent.length)] = (byte) 0x00;
                                }
                            } else if (modulus != null && (exponent == null || exponent.length <= 0)) {
                                reqData = new byte[6 + (tipMsg == null ? 0 : tipMsg.length) + modulus.length];
                                logger.debug("[startOfflinePinInput] modulus.length:" + modulus.length);
                                byte modulusLen1 = (byte) modulus.length;
                                reqData[0] = pinLen1;
                                reqData[1] = timeOutBytes[0];
                                reqData[2] = timeOutBytes[1];
                                reqData[3] = modulusLen1;
                                System.arraycopy(modulus, 0, reqData, 4, modulus.length);
                                reqData[(4 + modulus.length)] = (byte) 0x00;
                                if (tipMsg != null && tipMsg.length > 0) {
                                    reqData[(5 + modulus.length)] = (byte) tipMsg.length;
                                    System.arraycopy(tipMsg, 0, reqData, (6 + modulus.length), tipMsg.length);
                                } else {
                                    reqData[(5 + modulus.length)] = (byte) 0x00;
                                }
                            }
                            logger.debug("[startOfflinePinInput] reqData :" + ISOUtils.hexString(reqData));
                            byte[] response = transport.sendAndReceive(reqType, reqData, timeout * 1000 + 1000, true);
                            // 输入密码失败
                            if (response == null || response[0] == (byte) 0x15) {
                                throw new DeviceRTException(-103, "Input pin failure,res=" + (response != null ? InnerUtils.hexString(response) : "null"));
                            }
                            transport.finishSession();
                            if (!Arrays.equals(new byte[]{response[0], response[1]}, new byte[]{})) {
                                listener.onError(-2, "input pin  failed,res=" + (response != null ? InnerUtils.hexString(response) : "null"));
                            } else {
                                //成功
                                if (Arrays.equals(new byte[]{response[3], response[4]}, new byte[]{0x30, 0x30})) {
                                    logger.debug("[startOfflinePinInput]Input pin successful，key value" + response[5]);
                                    // 取消键
                                    if (Arrays.equals(new byte[]{response[5]}, new byte[]{0x36})) {
                                        logger.info("[startOfflinePinInput]Press cancel key");
                                        listener.onCancel();
                                        // 确认键
                                    } else if (Arrays.equals(new byte[]{response[5]}, new byte[]{0x30}) && response[6] == 0x00) {
                                        logger.debug("[startOfflinePinInput]Press confirmation key");
                                        listener.onFinish(0, new byte[0], null);
                                        // 密文模式:
                                    } else {
                                        logger.debug("[startOfflinePinInput]Password length:" + 2);
                                        byte[] res = new byte[2];
                                        System.arraycopy(response, 5, res, 0, 2);
                                        logger.debug("[startOfflinePinInput]Get pin，response" + InnerUtils.hexString(res));
                                        listener.onFinish(2, res, null);
                                    }
                                } else {
                                    logger.debug("[startOfflinePinInput] Input pin failure");
                                    String errorCode = "Error";
                                    String code = new String(new byte[]{response[3], response[4]});
                                    if ("01".equals(code)) {
                                        errorCode = "Parameter Error";
                                    } else if ("03".equals(code)) {
                                        listener.onTimeout();
                                        return;
                                    } else if ("04".equals(code)) {
                                        errorCode = "Other Error";
                                    } else if ("05".equals(code)) {
                                        listener.onCancel();
                                        return;
                                    } else if ("42".equals(code)) {
                                        errorCode = " Bad Key Tag";
                                    } else if ("43".equals(code)) {
                                        errorCode = "Bad Key Index";
                                    } else if ("45".equals(code)) {
                                        errorCode = "Command Len Error";
                                    }
                                    logger.error("[startOfflinePinInput] errorInfo:" + errorCode);
                                    listener.onError(-2, errorCode);
                                }
                            }
                        } else {
                            byte[] clearPin = "1111111111111111111".getBytes();//数据处理
                            byte[] reqType = new byte[]{(byte) 0x64, (byte) 0x38};//费直对应的格式
                            byte[] reqData = new byte[14 + clearPin.length];//费直对应的格式
                            int pinAlgorithm = 0;
                            if (extParams != null && extParams.getUsePinKey()) {
                                reqData[0] = (byte) 0x00;//费直对应的格式
                            } else {
                                reqData[0] = (byte) 0x01;//费直对应的格式
                            }
                            reqData[1] = (byte) (keyIndex & 0xFF);//费直对应的格式
                            if (algorithmMode == AlgorithmMode.DES) {
                                reqData[2] = (byte) 0x00; // 加密算法标识：00：DES
                                pinAlgorithm = 0;
                            } else if (algorithmMode == AlgorithmMode.AES) {
                                reqData[2] = (byte) 0x01; // 加密算法标识：01: AES(16)
                                pinAlgorithm = 1;
                            } else if (algorithmMode == AlgorithmMode.SM4) {
                                reqData[2] = (byte) 0x02; // 加密算法标识：02: SM4(16)
                                pinAlgorithm = 2;
                            } else {
                                throw new UnsupportedOperationException("unsupport this AlgorithmMode");
                            }
                            reqData[3] = (byte) clearPin.length;
                            System.arraycopy(clearPin, 0, reqData, 4, clearPin.length);
                            byte pinLen = 0x0C;
                            if (extParams != null) {
                                if (extParams.getInputMaxLen() > 0) {//默认值12
                                    pinLen = (byte) extParams.getInputMaxLen();
                                }
                            }
                            reqData[4 + clearPin.length] = pinLen;//费直对应的格式
                            reqData[5 + clearPin.length] = 0x00;//费直对应的格式
                            reqData[6 + clearPin.length] = (byte) timeout;//费直对应的格式
                            reqData[7 + clearPin.length] = 0x00;//费直对应的格式
                            reqData[8 + clearPin.length] = 0x1C;//费直对应的格式
                            reqData[9 + clearPin.length] = 0x1C;//费直对应的格式
                            reqData[10 + clearPin.length] = 0x1C;//费直对应的格式
                            reqData[11 + clearPin.length] = 0x1C;//费直对应的格式
                            logger.debug("[startOfflinePinInput] reqData:" + ISOUtils.hexString(reqData));
                            byte[] response = transport.sendAndReceive(reqType, reqData, timeout * 1000 + 1000, true);
                            // 输入密码失败
                            if (response == null || response[0] == (byte) 0x15) {
                                throw new DeviceRTException(-103, "Input pin failure,res=" + (response != null ? InnerUtils.hexString(response) : "null"));
                            }
                            transport.finishSession();
                            if (!Arrays.equals(new byte[]{response[0], response[1]}, new byte[]{})) {
                                listener.onError(-2, "input pin  failed,res=" + (response != null ? InnerUtils.hexString(response) : "null"));
                            } else {
                                //成功
                                if (Arrays.equals(new byte[]{response[3], response[4]}, new byte[]{0x30, 0x30})) {
                                    logger.debug("[startOfflinePinInput]Input pin successful，key value" + response[5]);
                                    // 取消键
                                    if (Arrays.equals(new byte[]{response[5]}, new byte[]{0x36})) {
                                        logger.info("[startOfflinePinInput]Press cancel key");
                                        listener.onCancel();
                                        // 确认键
                                    } else if (Arrays.equals(new byte[]{response[5]}, new byte[]{0x30}) && response[6] == 0x00) {
                                        logger.debug("[startOfflinePinInput]Press confirmation key");
                                        listener.onFinish(0, new byte[0], null);
                                        // 密文模式:
                                    } else {
                                        byte pinLen2 = response[6];//费直对应的格式
                                        logger.debug("[startOfflinePinInput]Password length:" + pinLen2);
                                        byte[] pinBlock = new byte[8];//数据处理;算法标识为01：AES时，填分组密码结果16字节
                                        if (algorithmMode != null && (algorithmMode == AlgorithmMode.AES || algorithmMode == AlgorithmMode.SM4)) {
                                            pinBlock = new byte[16];
                                        }
                                        if (response.length < 8 + pinBlock.length) {
                                            throw new DeviceRTException(-103, "Input pin failure,response too short,res=" + InnerUtils.hexString(response));
                                        }
                                        System.arraycopy(response, 7, pinBlock, 0, pinBlock.length);//费直对应的格式
                                        logger.debug("[startOfflinePinInput]Get pin，response" + InnerUtils.hexString(pinBlock));
                                        int offlinePinType;
                                        ST_SEC_RSA_KEY nRsaKey;
                                        byte encryptedPinKeyLen = response[7 + pinBlock.length];//费直对应的格式
                                        logger.debug("encryptedPinKeyLen:" + encryptedPinKeyLen);
                                        if (encryptedPinKeyLen < 0 || encryptedPinKeyLen > response.length - 8 - pinBlock.length) {
                                            throw new DeviceRTException(-103, "Input pin failure,invalid encrypted pin key length:" + encryptedPinKeyLen);
                                        }
                                        byte[] encryptedPinKey = new byte[encryptedPinKeyLen];//数据处理
                                        System.arraycopy(response, 8 + pinBlock.length, encryptedPinKey, 0, encryptedPinKeyLen);//费直对应的格式
                                        logger.debug("[startOfflinePinInput]encryptedPinKey:" + ISOUtils.hexString(encryptedPinKey));
                                        if (exponent != null) {
                                            offlinePinType = 1;
                                            nRsaKey = new ST_SEC_RSA_KEY();
                                            nRsaKey.usBits = modulus.length * 8;
                                            nRsaKey.sExponent = exponent;
                                            nRsaKey.sModulus = modulus;
                                        } else {
                                            offlinePinType = 0;
                                            nRsaKey = null;
                                        }
                                        byte[] finalPinBlock = new byte[16];
                                        byte[] cipherPan = "".getBytes();//数据处理
                                        logger.debug("[startOfflinePinInput] cipherPan:" + ISOUtils.hexString(cipherPan) + ";offlinePinType:" + offlinePinType);
                                        logger.debug("[startOfflinePinInput] rsaKey:" + nRsaKey);
                                        int ret = NdkApiManager.getNdkApiManager().getSecN().NDK_SecVerifyPIN((byte) keyIndex, (byte) pinAlgorithm,
                                                encryptedPinKeyLen, encryptedPinKey,
                                                cipherPan, pinBlock.length, pinBlock, nRsaKey, finalPinBlock, (byte) offlinePinType);

                                        if (ret != 0) {
                                            logger.error("[startOfflinePinInput] NDK_SecVerifyPIN failed,ret=" + ret);
                                            listener.onError(-1, "NDK_SecVerifyPIN failed,ret=" + ret);
                                        } else {
                                            byte[] finalPinBlockNew = new byte[8];
                                            System.arraycopy(finalPinBlock, 0, finalPinBlockNew, 0, 8);
                                            logger.debug("[startOfflinePinInput] finalPinBlock:" + ISOUtils.hexString(finalPinBlockNew));
                                            // 只返回前8字节
                                            listener.onFinish(8, finalPinBlockNew, null);
                                        }
                                    }
                                } else {
                                    logger.debug("[startOfflinePinInput] Input pin failure");
                                    String errorCode = "Error";
                                    String code = new String(new byte[]{response[3], response[4]});
                                    if ("02".equals(code)) {
                                        errorCode = "General error";
                                    } else if ("04".equals(code)) {
                                        listener.onCancel();
                                        return;
                                    } else if ("42".equals(code)) {
                                        errorCode = " Bad Key Tag";
                                    } else if ("43".equals(code)) {
                                        errorCode = "Bad Key Index";
                                    }
                                    logger.error("[startOfflinePinInput] errorInfo:" + errorCode);
                                    listener.onError(-2, errorCode);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(-1, "" + e);
                }
            }
        });
        task.start();
    }

    /**
     * 进入明文密码输入程序
     */
    @Override
    public void startPlainPinInput(int timeout, PinInputListener listener, PinpadExtParams params) {
        logger.debug("[startPlainPinInput] pinpadModel:" + model + "; timeout:" + timeout + ";pinInputListener:" + listener + ";pinpadExtParams:" + params);
        if (model != PinpadModel.SP) {
            throw new UnsupportedOperationException("The overseas of sp100 does not support this method");
        }
        try {
            startPlainPinInput2(timeout, listener, params);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(-1, "Exception:" + e);
        }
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
