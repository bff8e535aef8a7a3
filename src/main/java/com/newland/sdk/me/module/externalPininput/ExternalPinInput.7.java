package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import com.newland.sdk.me.utils.PropertiesUtils;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.externalPin.PinpadInitExtParams;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.LoadDuktpExtParams;
import com.newland.sdk.module.pin.LoadKeyMode;
import com.newland.sdk.module.pin.LoadMKExtParams;
import com.newland.sdk.module.pin.WorkingKeyType;
import com.newland.sdk.module.serialport.Baudrate;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.mtype.DeviceRTException;
import com.newland.sdk.mtype.ModuleType;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.AbstractDeviceModule;
import com.newland.sdk.utils.ISOUtils;
import java.util.Arrays;

public class ExternalPinInput extends AbstractDeviceModule implements ExtPinpadModule {

    private PinpadSerialLink transport;//传输层
    private PinpadModel model = PinpadModel.SP;//外接设备型号 默认为SP
    private DeviceLogger logger = DeviceLoggerFactory.getLogger("MEExternalPinInput");
    private Context context;
    private PinpadInitExtParams initParams;
    private int currentIndex = -1;
    private int lastMasterIndex = -1;
    private int groupIndex = -1;
    /**
     * 当前工作密钥类型
     */
    private WorkingKeyType workingKeyType = null;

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
    public String getExModuleType() {
        return "EXTERNAL_PINPAD";
    }

    @Override
    public String getInfo(String key) {
        logger.debug("[getInfo] key:" + key);

        String upper = key.toUpperCase();
        if ("VERSION".equals(upper)) {
            return transport.getVersion();
        } else if ("".equals(upper)) {
            return getSn();
        } else if ("BAUDRATE".equals(upper)) {
            try {
                PropertiesUtils propertiesUtils = PropertiesUtils.getInstance("", "/data/share/SDK_EXT_PINPAD/COMMParam.properties");
                String extParam = propertiesUtils.getValue("EXT_PARAM");
                return extParam != null ? String.valueOf(Baudrate.valueOf(extParam.split("\\|")[0]).toValue()) : "";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        } else if ("PORTTYPE".equals(upper)) {
            // portType
            PropertiesUtils propertiesUtils = PropertiesUtils.getInstance("", "/data/share/SDK_EXT_PINPAD/COMMParam.properties");
            String extParam = propertiesUtils.getValue("EXT_PARAM");
            return extParam != null ? extParam.split("\\|")[1] : null;
        }
        return null;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return null;
    }

    @Override
    public boolean init(PinpadInitExtParams extParams) {
        logger.debug("[init] params:" + extParams);
        currentIndex = -1;
        lastMasterIndex = -1;
        groupIndex = -1;
        workingKeyType = null;
        this.initParams = extParams;
        boolean res = transport.init(extParams, false);
        model = transport.getPinpadModel();
        return res;
    }

    @Override
    public boolean isStandardModule() {
        return false;
    }


    @Override
    public byte[] getDukptKsn(int dukptIndex) {
        logger.debug(dukptIndex + "");
        if (model == PinpadModel.SP) {
            throw new UnsupportedOperationException("Don't support this method");
        } else {

            try {

                byte[] cmd = new byte[]{'3','4'};
                byte[] data = new byte[1];
                data[0] = (byte) dukptIndex;
                byte[] rsp = transport.sendCommand(cmd, data, 2000, true);

                logger.debug("" + (rsp == null ? null : ISOUtils.hexString(rsp)));

                if (rsp == null || rsp[0] == 0x15) { //not 0x15
                    throw new DeviceRTException(-103, "getDukptKsn failure,res="+(rsp==null?"null":InnerUtils.hexString(rsp)));
                }else{
                    transport.acknowledge();

                    if (!Arrays.equals(new byte[]{rsp[0], rsp[1]} ,new byte[]{'3','5'})){
                        logger.error("[getDukptKsn] message type error-------");
                        return null;
                    }
                    if (Arrays.equals(new byte[]{rsp[3], rsp[4]} ,new byte[]{'0','0'})) {
                        byte[] ksn = new byte[10];
                        System.arraycopy(rsp ,5 ,ksn ,0 ,10);
                        logger.debug("" + ISOUtils.hexString(ksn));
                        return ksn;
                    } else {
                        logger.error("[getDukptKsn] error code:" + InnerUtils.hexString(new byte[]{rsp[3], rsp[4]}));
                        return null;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public boolean ksnIncrease(int dukptIndex) {
        logger.debug("[ksnIncrease] dukptKeyIndex:" + dukptIndex);
        if (model == PinpadModel.SP) {
            throw new UnsupportedOperationException("Don't support this method");
        } else {
            try {

                byte[] cmd = new byte[]{'7','g'};
                byte[] pid = new byte[1];
                pid[0] = (byte)dukptIndex;
                byte[] rsp = transport.sendCommand(cmd, pid, 2000, true);

                logger.debug("[ksnIncrease] rspCode:" + (rsp == null ? null : ISOUtils.hexString(rsp)));

                if (rsp == null || rsp[0] == 0x15) { //not 0x15
                    throw new DeviceRTException(-103, "ksnIncrease failure,res="+(rsp==null?"null":InnerUtils.hexString(rsp)));
                }else{
                    transport.acknowledge();

                    if (Arrays.equals(new byte[]{rsp[0], rsp[1]} ,new byte[]{'7','h'})) {
                        if (Arrays.equals(new byte[]{rsp[3], rsp[4]} ,new byte[]{'0','0'})) {
                            return true;
                        } else {
                            logger.error("[ksnIncrease] error code:" + InnerUtils.hexString(new byte[]{rsp[3], rsp[4]}));
                            return false;
                        }
                    }else{
                        logger.error("[ksnIncrease] message type error-------");
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
                return false;
        }
    }

    @Override
    public boolean loadIPEK(LoadKeyMode loadKeyMode, int isnIndex, byte[] ipekText, byte[] ipekEncrypt, LoadDuktpExtParams loadDuktpExtParams) {
        logger.debug("[loadIPEK] loadKeyMode:" + loadKeyMode + ";ipekIndex:" + isnIndex + ";ipekTextLength:" + (ipekText == null ? null : ipekText.length) + ";encryptedIPEKLength:" + (ipekEncrypt == null ? null : ipekEncrypt.length));
        if (model == PinpadModel.SP) {
            throw new UnsupportedOperationException("Don't support this method");
        } else {

            try {

                byte[] cmd = new byte[]{'7','c'};

                byte[] reqData = new byte[5 + ipekEncrypt.length + ipekText.length];
                if(loadKeyMode== LoadKeyMode.PLAIN){
                    reqData[0] = 0x00;
                }else{
                    reqData[0] = (byte) loadDuktpExtParams.getKekIndex();
                }
                reqData[1] = (byte) isnIndex;
                reqData[2] = 0x01;
                System.arraycopy(InnerUtils.intToBytes(ipekEncrypt.length, 2, true), 0, reqData, 3, 2);
                System.arraycopy(ipekEncrypt, 0, reqData, 5, ipekEncrypt.length);
                System.arraycopy(ipekText, 0, reqData, 5 + ipekEncrypt.length, ipekText.length);
                logger.debug("[loadIPEK]," + "reqDataLength:" + reqData.length);
                byte[] rsp = transport.sendCommand(cmd, reqData, 2000, true);
                logger.debug("[loadIPEK] rspCode:" + (rsp == null ? null : ISOUtils.hexString(rsp)));
                if (rsp == null || rsp[0] == 0x15) { //not 0x15
                    throw new DeviceRTException(-103, "loadIPEK failure,res="+(rsp==null?"null":InnerUtils.hexString(rsp)));
                }else{
                    transport.acknowledge();
                    if (Arrays.equals(new byte[]{rsp[0], rsp[1]} ,new byte[]{'7','d'})) {
                        if (Arrays.equals(new byte[]{rsp[3], rsp[4]} ,new byte[]{'0','0'})) {
                            return true;
                        } else {
                            logger.error("[loadIPEK]error code:" + InnerUtils.hexString(new byte[]{rsp[3], rsp[4]}));
                            return false;
                        }
                    }else{
                        logger.error("[loadIPEK] message type error-------");
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    @Override
    public boolean loadMasterKey(LoadKeyMode loadKeyMode, AlgorithmMode algorithmMode, int masterIndex, byte[] inputData, byte[] checkValue, LoadMKExtParams loadMKExtParams) {
        logger.debug("[loadMasterKey] pinpadModel:" + model + ";mkMode:" + loadKeyMode + "; algorithmMode:" + algorithmMode + ";loadMKExtParams:" + loadMKExtParams);
        logger.debug("[loadMasterKey] masterIndex:" + masterIndex + ";inputDataLength:" + (inputData == null ? null : inputData.length) + "; checkValue:" + (checkValue == null ? null : ISOUtils.hexString(checkValue)));
        if (model == PinpadModel.SP) {
            if (masterIndex < 0 || masterIndex > 167) {
                logger.error("[loadMasterKey] Parameter error, master key is beyond the scope of 0-167.");
                return false;
            }
            if (inputData == null) {
                logger.error("[loadMasterKey] Parameter error, master key is null.");
                return false;
            }
            currentIndex = -1;
            lastMasterIndex = -1;
            groupIndex = -1;
            workingKeyType = null;
            switch (loadKeyMode) {
                case PLAIN:
                    if (!loadMasterKey2(inputData, masterIndex)) {
                        logger.error("[loadMasterKey] load PLAIN master key failure.");
                        return false;
                    }
                    return true;
                case CUSTOM_ENCRYPT: {
                    int kekIndex = loadMKExtParams != null ? loadMKExtParams.getKekIndex() : 1;
                    if (!loadMasterKey3(algorithmMode == null ? AlgorithmMode.DES : algorithmMode, inputData, masterIndex, kekIndex)) {
                        logger.error("[loadMasterKey]load CUSTOM_ENCRYPT master key failure.");
                        return false;
                    }
                    return true;
                }
                default:
                    throw new UnsupportedOperationException("Don`t support the loadkey mode");
            }
        } else if (model == PinpadModel.SP_OVERSEAS) {
            switch (loadKeyMode) {
                case PLAIN: {
                    byte[] cmd = new byte[]{'5','0'};
                    byte[] reqData = new byte[inputData.length + 6];
                    // the first 3 bytes of the check value are appended when present
                    if (checkValue != null && checkValue.length >= 3) {
                        reqData = new byte[inputData.length + 6 + 3];
                    }
                    reqData[0] = 0x00;
                    // algorithm flag: SM4=3, AES=1, others=2
                    int algorithm;
                    if (algorithmMode != null) {
                        switch (algorithmMode) {
                            case SM4:
                                algorithm = 3;
                                break;
                            case AES:
                                algorithm = 1;
                                break;
                            default:
                                algorithm = 2;
                                break;
                        }
                    } else {
                        algorithm = 2;
                    }
                    reqData[1] = (byte) algorithm;
                    reqData[2] = 0x03;
                    reqData[3] = (byte) masterIndex;
                    byte[] keyLen = InnerUtils.intToBytes(inputData.length, 2, true);
                    System.arraycopy(keyLen, 0, reqData, 4, keyLen.length);
                    System.arraycopy(inputData, 0, reqData, 6, inputData.length);
                    if (checkValue != null && checkValue.length >= 3) {
                        System.arraycopy(checkValue, 0, reqData, inputData.length + 6, 3);
                    }
                    byte[] rsp = transport.sendCommand(cmd, reqData, 2000, true);
                    if (rsp != null && rsp[0] != 0x15) { //not 0x15
                        transport.acknowledge();
                        if (Arrays.equals(new byte[]{rsp[0], rsp[1]}, new byte[]{})) {
                            if (Arrays.equals(new byte[]{rsp[3], rsp[4]}, new byte[]{'0','0'})) {
                                logger.debug("[loadMasterKey] load master key success");
                                return true;
                            }
                            String answerCode = new String(new byte[]{rsp[3], rsp[4]});
                            String error = "02".equals(answerCode) ? "General error"
                                    : "42".equals(answerCode) ? "bad key tag"
                                    : "43".equals(answerCode) ? "bad key index"
                                    : "45".equals(answerCode) ? "bad data length "
                                    : "46".equals(answerCode) ? "Invalid block" : "Error";
                            logger.error("[loadMasterKey]load master key failure: AnswerCode = " + answerCode + "ERROR = " + error + ",res=" + (rsp == null ? "null" : InnerUtils.hexString(rsp)));
                            return false;
                        }
                        logger.error("[loadMasterKey]load master key failure,res=" + (rsp == null ? "null" : InnerUtils.hexString(rsp)));
                    } else {
                        logger.error("[loadMasterKey]load master key failed,res=" + (rsp == null ? "null" : InnerUtils.hexString(rsp)));
                    }
                    return false;
                }
                case CUSTOM_ENCRYPT: {
                    byte[] cmd = new byte[]{'5','0'};
                    byte[] reqData = new byte[inputData.length + 6];
                    // the first 3 bytes of the check value are appended when present
                    if (checkValue != null && checkValue.length >= 3) {
                        reqData = new byte[inputData.length + 6 + 3];
                    }
                    // algorithm flag: SM4=3, AES=1, others=2
                    int algorithm;
                    switch (algorithmMode) {
                        case SM4:
                            algorithm = 3;
                            break;
                        case AES:
                            algorithm = 1;
                            break;
                        default:
                            algorithm = 2;
                            break;
                    }
                    reqData[0] = (byte) (loadMKExtParams != null ? loadMKExtParams.getKekIndex() : 1);
                    reqData[1] = (byte) algorithm;
                    reqData[2] = 0x03;
                    reqData[3] = (byte) masterIndex;
                    byte[] keyLen = InnerUtils.intToBytes(inputData.length, 2, true);
                    System.arraycopy(keyLen, 0, reqData, 4, keyLen.length);
                    System.arraycopy(inputData, 0, reqData, 6, inputData.length);
                    if (checkValue != null && checkValue.length >= 3) {
                        System.arraycopy(checkValue, 0, reqData, inputData.length + 6, 3);
                    }
                    byte[] rsp = transport.sendCommand(cmd, reqData, 2000, true);
                    if (rsp != null && rsp[0] != 0x15) { //not 0x15
                        transport.acknowledge();
                        if (Arrays.equals(new byte[]{rsp[0], rsp[1]}, new byte[]{})) {
                            if (Arrays.equals(new byte[]{rsp[3], rsp[4]}, new byte[]{'0','0'})) {
                                logger.debug("[loadMasterKey]load master key success");
                                return true;
                            }
                            String answerCode = new String(new byte[]{rsp[3], rsp[4]});
                            String error = "02".equals(answerCode) ? "General error"
                                    : "42".equals(answerCode) ? "bad key tag"
                                    : "43".equals(answerCode) ? "bad key index"
                                    : "45".equals(answerCode) ? "bad data length "
                                    : "46".equals(answerCode) ? "Invalid block" : "Error";
                            logger.error("[loadMasterKey]load master key failure: AnswerCode = " + answerCode + "ERROR = " + error + ",res=" + (rsp == null ? "null" : InnerUtils.hexString(rsp)));
                        } else {
                            logger.error("[loadMasterKey]load master key failure,res=" + (rsp == null ? "null" : InnerUtils.hexString(rsp)));
                        }
                    } else {
                        logger.error("[loadMasterKey]load encry master key failed,res=" + (rsp == null ? "null" : InnerUtils.hexString(rsp)));
                    }
                    return false;
                }
                default:
                    throw new UnsupportedOperationException("Don`t support the loadkey mode");
            }
        }
        return true;
    }

    @Override
    public boolean loadRSA(int rsaIndex, int plainLen, byte[] mod, byte[] exp) {
        byte rsaIdx = (byte) rsaIndex;
        byte[] plainLenData = InnerUtils.intToBytes(plainLen, 2, true);
        logger.debug("[loadRSA] keyLength:" + (plainLenData == null ? null : ISOUtils.hexString(plainLenData)));
        byte[] modLen = InnerUtils.intToBytes(mod.length, 2, true);
        logger.debug("[loadRSA] moduleLen:" + (modLen == null ? null : ISOUtils.hexString(modLen)));
        byte[] expLen = InnerUtils.intToBytes(exp.length, 2, true);
        logger.debug("[loadRSA] exponentLen:" + (expLen == null ? null : ISOUtils.hexString(expLen)));


        if (model == PinpadModel.SP) {

            try {
//				byte: pkidx
//				2byte： keylen
//				2byte： modlen
//				modlen byte：mod
//				2byte:explen
//				explen byte：exp
//				4byte: expireDate
//				2byte: checklen
                byte[] temp = new byte[2 + 1 + 2 + 2 + mod.length + 2 + exp.length + 4 + 2];
                temp[0] = (byte) 0x1b;
                temp[1] = (byte) 0x67;
                temp[2] = rsaIdx;
                System.arraycopy(plainLenData, 0, temp, 3, 2);
                System.arraycopy(modLen, 0, temp, 5, 2);
                logger.debug("[loadRSA] sendData:" + ISOUtils.hexString(temp));
                //modlen byte：mod
                System.arraycopy(mod, 0, temp, 7, mod.length);
                logger.debug("[loadRSA] sendData:" + ISOUtils.hexString(temp));
                System.arraycopy(expLen, 0, temp, 7 + mod.length, 2);
                logger.debug("[loadRSA] sendData:" + ISOUtils.hexString(temp));
                System.arraycopy(exp, 0, temp, 7 + mod.length + 2, exp.length);
                logger.debug("[loadRSA] sendData:" + ISOUtils.hexString(temp));
                System.arraycopy(new byte[]{0x00, 0x00, 0x00, 0x00}, 0, temp, 7 + mod.length + 2 + exp.length, 4);
                //size =0
                System.arraycopy(new byte[]{}, 0, temp, 7 + mod.length + 2 + exp.length + 4, 2);
                logger.debug("[loadRSA] sendData:" + ISOUtils.hexString(temp));
                byte[] bytes = transport.sendCommand(null, temp, 2000, true);
                if (bytes == null) {
                    logger.error("[loadRSA] oversea sp100 loadRSA()---Serial port communication failure");
                    return false;
                }

                bytes = transport.receive(new byte[]{}, 2000);
                if (Arrays.equals(new byte[]{bytes[bytes.length - 1]} ,new byte[]{(byte) 0xAA})) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;

        } else {

            byte[] cmd = new byte[]{'7','i'};
            byte[] reqData = new byte[3 + mod.length + 2 + exp.length + 2 + 4];
            reqData[0] = rsaIdx;
            System.arraycopy(plainLenData, 0, reqData, 1, 2);
            System.arraycopy(modLen, 0, reqData, 3, 2);
            logger.debug("[loadRSA] reqData:" + ISOUtils.hexString(reqData));
            System.arraycopy(mod, 0, reqData, 5, mod.length);
            logger.debug("[loadRSA] reqData:" + ISOUtils.hexString(reqData));
            System.arraycopy(expLen, 0, reqData, 5 + mod.length, 2);
            logger.debug("[loadRSA] reqData:" + ISOUtils.hexString(reqData));
            System.arraycopy(exp, 0, reqData, 7 + mod.length, exp.length);
            logger.debug("[loadRSA] reqData:" + ISOUtils.hexString(reqData));
            System.arraycopy(new byte[]{0x00,0x00,0x00,0x00}, 0, reqData, 7 + mod.length + exp.length, 4);
            byte[] rsp = transport.sendCommand(cmd, reqData, 2000, true);
            logger.debug("[loadRSA] load rsa rspCode:" + (rsp == null ? null : ISOUtils.hexString(rsp)));
            if (rsp == null) {
                logger.error("[loadRSA] load RSA failure,response code:" + (rsp == null ? "null" : InnerUtils.hexString(rsp)));
                return false;
            } else {
                transport.acknowledge();
                return true;
            }
        }
    }

}
