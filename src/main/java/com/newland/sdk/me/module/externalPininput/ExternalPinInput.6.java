package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.externalPin.PinpadInitExtParams;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.CipherExtParams;
import com.newland.sdk.module.pin.CipherMode;
import com.newland.sdk.module.pin.CipherResult;
import com.newland.sdk.module.pin.KeyManagement;
import com.newland.sdk.module.pin.KeyType;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.mtype.DeviceRTException;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.AbstractDeviceModule;
import com.newland.sdk.utils.ISOUtils;
import java.util.Arrays;

/**
 * Drives an external pinpad over a serial link; every operation branches on model, and SP and
 * SP_OVERSEAS use different command sets and key-index rules.
 */
public class ExternalPinInput extends AbstractDeviceModule implements ExtPinpadModule {

    /**
     * Static, so it is shared by all instances; the shown code only reads it, so it stays 0 and
     * the SP path always uses working key index 0 unless 0xC7 is requested.
     */
    private static int defaultSerialNo = 0;
    /**
     * Starts as SP, so deleteDukpt throws until model is set to another value.
     */
    private PinpadModel model = PinpadModel.SP;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger("MEExternalPinInput");
    private PinpadSerialLink transport;
    private Context context;

    /**
     * Holds the version string read by getVersion, despite its name.
     */
    private String cachedPinData;
    private PinpadInitExtParams initParams;
    private int currentIndex = -1;

    /**
     * Deletes a DUKPT key. SP throws; an index outside 1..250 or a mode without an overseas index
     * returns false; no response or a first byte of 0x15 throws DeviceRTException(-103); a reply
     * header other than 424B throws UnsupportedOperationException; true only when reply bytes 3..4
     * are 3030.
     */
    @Override
    public boolean deleteDukpt(AlgorithmMode algorithmMode, int keyIndex) {
        logger.debug("[deleteDukpt] keyIndex: " +keyIndex + ", AlgorithmMode: " + algorithmMode);
        if (model == PinpadModel.SP){
            throw new UnsupportedOperationException("Don't support this method");
        }

        if(keyIndex < 1 || keyIndex > 250) {
            logger.debug("unsupport this keyIndex");
            return false;
        }

        if(algorithmMode == null || algorithmMode.getOverseaIndex() == -1) {
            logger.debug("unsupport this algorithmMode");
            return false;
        }
        byte[] cmdData = ISOUtils.hex2byte("424A");
        byte[] bodyData = new byte[3];
        // The index is already limited to 1..250, so the byte cast keeps its bit pattern: 250
        // becomes (byte)-6, which is still 0xFA on the wire.
        bodyData[0] = (byte)keyIndex;
        // This delete frame uses a fixed 0x04 in the slot where deleteKey sends the key type's
        // overseas index.
        bodyData[1] = 0x04;
        bodyData[2] = (byte)algorithmMode.getOverseaIndex();
        byte[] res = transport.sendCommand(cmdData, bodyData, 2000, true);
        logger.debug("[deleteDukpt] rspCode:"+(res == null?null:ISOUtils.hexString(res)));
        if(res == null || res[0] == 0x15) {
            throw new DeviceRTException(-103,
                    "deleteDukpt failure,res="+(res == null?"null":InnerUtils.hexString(res)));
        }

        // Runs only after a response passes the null/0x15 check; the throw paths above skip it.
        transport.finishCommand();
        // Reads res[0..1] and then res[3..4], so the reply must be at least five bytes long, or an
        // ArrayIndexOutOfBoundsException escapes.
        if(!Arrays.equals(new byte[]{res[0],res[1]}, ISOUtils.hex2byte("424B"))) {
            throw new UnsupportedOperationException("Don't support this method");
        }

        if(Arrays.equals(new byte[]{res[3],res[4]}, ISOUtils.hex2byte("3030"))) {//返回码
            return true;
        }
        return false;
    }

    /**
     * On SP, only MASTER_KEY with an index of 1..250 can be deleted, through clearMainKey, and
     * algorithmMode is ignored. Other models send the same frame as deleteDukpt, carrying the key
     * type's overseas index, and follow the same throw and return rules.
     */
    @Override
    public boolean deleteKey(KeyType keyType, AlgorithmMode algorithmMode, int index){
        logger.debug("[deleteKey] keyType:"+keyType + ",keyIndex: " + index + ", AlgorithmMode: " + algorithmMode);
        if (model == PinpadModel.SP){
            if (index < 1 || index> 250){
                logger.debug("unsupport this keyIndex");
                return false;
            }else if (KeyType.MASTER_KEY == keyType){
                return this.clearMainKey(index);
            }else {
                logger.debug("unsupport this keyType");
                return false;
            }
        }
        if(index < 1 || index > 250) {
            logger.debug("unsupport this keyIndex");
            return false;
        }
        if(keyType == null || keyType.getOverseaIndex() == -1) {
            logger.debug("unsupport this keyType");
            return false;
        }
        if(algorithmMode == null || algorithmMode.getOverseaIndex() == -1) {
            logger.debug("unsupport this algorithmMode");
            return false;
        }
        byte[] cmdData = ISOUtils.hex2byte("424A");
        byte[] bodyData = new byte[3];
        bodyData[0] = (byte)index;
        bodyData[1] = (byte)keyType.getOverseaIndex();
        bodyData[2] = (byte)algorithmMode.getOverseaIndex();
        byte[] res = transport.sendCommand(cmdData, bodyData, 2000, true);
        logger.debug("[deleteKey] rspCode:"+(res == null?null:ISOUtils.hexString(res)));
        if(res == null || res[0] == 0x15) {
            throw new DeviceRTException(-103,
                    "deleteKey failure,res="+(res == null?"null":InnerUtils.hexString(res)));
        }

        transport.finishCommand();
        if(!Arrays.equals(new byte[]{res[0],res[1]}, ISOUtils.hex2byte("424B"))) {
            throw new UnsupportedOperationException("Don't support this method");
        }

        if(Arrays.equals(new byte[]{res[3],res[4]}, ISOUtils.hex2byte("3030"))) {//返回码
            return true;
        }
        return false;
    }

    /**
     * 获取密码键盘版本
     */
    public String getVersion(){
        // Both null and "" count as not cached, so an empty reply is queried again on the next
        // call.
        if(cachedPinData == null || "".equals(cachedPinData)) {//如果为空
            cachedPinData = getInfo("VERSION");//获取密码键盘的基本信息
        }

        return cachedPinData;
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

    /**
     * Returns null on any pinpad failure and for any model, algorithm or mode combination not
     * handled below. AES, for example, is only handled by the SP_OVERSEAS CBC path when it reaches
     * the single-packet code.
     */
    @Override
    public CipherResult encrypt(KeyManagement keyMgt, AlgorithmMode algorithms, CipherMode cipherMode,
                                int masterKeyIndex, int workingKeyIndex, byte[] input,
                                CipherExtParams params) {
        logger.debug("[encrypt] keyManagement:"+keyMgt + ";algorithms:" + algorithms+ ";cipherMode:" + cipherMode
                + ";masterKeyIndex:" + masterKeyIndex + ";workingKeyIndex:" + workingKeyIndex);

        logger.debug("[encrypt] params:" + params + ";input:" + (input == null?null:ISOUtils.hexString(input)));
        // 0x31 covers DES and the default; only SM4 gets 0x32. The value goes to
        // activateAndLoadWorkingKey and encryptCbcByPinpad as the algorithm index.
        int algorithmsIndex = 0x31;
        if(algorithms == AlgorithmMode.SM4) {
            algorithmsIndex = 0x32;//sm4
        }

        // When there is no IV, a new CipherExtParams replaces the caller's object, so any other
        // fields the caller set are dropped. The zero IV is 16 bytes for AES and SM4 and 8 bytes
        // for DES.
        if (params == null || params.getCbcInit() == null) {// 没传IV向量的话， 需要专门生成一个全零的CBCInit
            params = new CipherExtParams();
            switch (algorithms) {
                case AES:
                case SM4:
                    params.setCbcInit(new byte[16]);
                    break;
                case DES:
                    params.setCbcInit(new byte[8]);
                    break;
            }
        }


        if (model == PinpadModel.SP) {
            // 0xC7 passes through unchanged; any other working key index is replaced by
            // defaultSerialNo before the key is activated.
            int internalWorkingKeyIndex = workingKeyIndex == 0xC7 ? 0xC7 : defaultSerialNo;
            if (!this.activateAndLoadWorkingKey(algorithmsIndex, masterKeyIndex, internalWorkingKeyIndex)){
                logger.error("[encrypt]activeAndLoadWK failed");
                return null;
            }

            String out = null;

            // prepareData is called twice, once for the null test and once for the value, so it
            // must return the same result for the same input.
            String   hexdata =  transport.prepareData(input) == null ? null : InnerUtils.hexString(transport.prepareData(input));
            if (hexdata == null)
                return null;
            int i = 0;
            switch (cipherMode) {
                case CBC:
                    byte[] cbcInit = params.getCbcInit();
                    switch (algorithms) {
                        case SM4: {

                            String version = getVersion();
                            logger.debug("[encrypt] version= " +version);
                            // String.compareTo is lexicographic, not numeric: "V3.2.9" counts as
                            // newer than "V3.2.18" because '9' > '1', and "V3.10.0" counts as
                            // older. A null version always uses the host-side chaining below.
                            if(version != null && "V3.2.18".compareTo(version) <= 0) {
                                // 新版本密码键盘直接由设备完成CBC加密
                                return encryptCbcByPinpad(algorithmsIndex, masterKeyIndex, workingKeyIndex, input, params);
                            }

                            out = "";
                            // An SM4 block is 16 bytes, which is 32 hex characters. The loop runs
                            // length/32 times, so trailing characters short of a full block are
                            // not encrypted.
                            byte[] inData = new byte[16];
                            byte[] outTmp = null;
                            //遍历待加密数据
                            for (i = 0; i < hexdata.length() / 32; i++) {
                                // 1.把上一轮的结果与inData用异或算法计算一遍
                                byte[] pin = InnerUtils.hex2byte(hexdata.substring(i * 32, (i + 1) * 32));
                                for (int j = 0; j < 16; j++) {
                                    // This is CBC chaining done on the host: the plaintext is
                                    // XORed with the IV for the first block and with the previous
                                    // ciphertext after that, and then the pinpad encrypts each
                                    // single block.
                                    inData[j] = (byte) (pin[j]^cbcInit[j]);
                                }
                                // 2.用上一轮的结果inData，加密inData
                                outTmp = desEncryptByPinpad(0x32, masterKeyIndex, defaultSerialNo, inData);
                                if (outTmp == null) {
                                    logger.error("[encrypt] CBC--proDesEncry 0x32 return null");
                                    return null;
                                }
                                out += InnerUtils.hexString(outTmp);
                                // Reassigning the local cbcInit moves the chain forward without
                                // writing into the IV array held by params.
                                cbcInit = outTmp;
                            }

                            //遍历完成后的结果
                            if (out == null || out == "") {
                                return null;
                            }
                            return  new CipherResult(InnerUtils.hex2byte(out), null);
                        }
                        case DES:
                            out = "";
                            byte[] inData = new byte[8];
                            // A DES block is 8 bytes; BLEN is its length in hex characters, 16.
                            byte[] outTmp = inData;
                            int BLEN = 16;
                            //遍历待加密数据
                            for (i = 0; i < hexdata.length() / BLEN; i++) {
                                // 1.把上一轮的结果与inData用异或算法计算一遍
                                byte[] pin = InnerUtils.hex2byte(hexdata.substring(i* BLEN,(i+1)* BLEN));
                                for(int j=0;j<8;j++) {
                                    inData[j] = (byte) (pin[j]^cbcInit[j]);
                                }
                                // 2.用上一轮的结果inData，加密inData
                                outTmp = desEncryptByPinpad(0x31, masterKeyIndex, defaultSerialNo, inData);
                                if (outTmp == null) {
                                    logger.error("[encrypt] CBC--proDesEncry 0x31 return null");
                                    return null;
                                }
                                out += InnerUtils.hexString(outTmp);
                                cbcInit = outTmp;

                            }

                            if (out == null || out == "") {
                                return null;
                            }
                            return  new CipherResult(InnerUtils.hex2byte(out), null);
                    }
                    // Reached for CBC with any algorithm other than SM4 or DES; the method then
                    // ends at the final return null.
                    break;
                case ECB:
                    // ECB encrypts each block on its own with no chaining: 16 hex characters per
                    // DES block and 32 per SM4 block, with any partial tail dropped.
                    if (algorithms == AlgorithmMode.DES) {
                        out = "";
                        //遍历待加密数据
                        for (i = 0; i < hexdata.length() / 16; i++) {
                            byte[] inputUnit = InnerUtils.hex2byte(hexdata.substring(i * 16, (i + 1) * 16));
                            byte[] outUnit = desEncryptByPinpad(0x31, masterKeyIndex, defaultSerialNo, inputUnit);
                            if (outUnit == null) {
                                logger.error("[encrypt] ECB proDesEncry 0x31 return null");
                                return null;
                            }
                            out += InnerUtils.hexString(outUnit);
                        }
                        if (out == null || out == "") {
                            return null;
                        }
                        return  new CipherResult(InnerUtils.hex2byte(out), null);
                    } else if (algorithms == AlgorithmMode.SM4) {

                        out = "";
                        //遍历待加密数据
                        for (i = 0; i < hexdata.length() / 32; i++) {
                            byte[] inputUnit = InnerUtils.hex2byte(hexdata.substring(i * 32, (i + 1) * 32));
                            byte[] outUnit = desEncryptByPinpad(0x32, masterKeyIndex, defaultSerialNo, inputUnit);
                            if (outUnit == null) {
                                logger.error("[encrypt] ECB proDesEncry 0x32 return null");
                                return null;
                            }
                            out += InnerUtils.hexString(outUnit);
                        }
                        if (out == null || out == "") {
                            return null;
                        }
                        return  new CipherResult(InnerUtils.hex2byte(out), null);
                    }
                    break;
            }
        }else if (model == PinpadModel.SP_OVERSEAS) {

            // Holds the prepareData output for every algorithm except SM4, which is replaced by
            // the prepareSm4Data output just below.
            String hexdata = transport.prepareData(input) == null ? null : InnerUtils.hexString(transport.prepareData(input));//byte[]转换Hex十六进制字符串
            byte[] data = null;
            switch (algorithms){
                case SM4:
                    hexdata = transport.prepareSm4Data(input) == null ? null : InnerUtils.hexString(transport.prepareSm4Data(input));//byte[]转换Hex十六进制字符串
                    break;
                default:
                    break;
            }
            logger.debug("[encrypt] keyManagement:" + keyMgt +"Encryption data:" + hexdata);
            if (hexdata == null){
                return  null;
            }else{
                data = InnerUtils.hex2byte(hexdata);// 加密数据都是字节
            }
            // Non-null here, because params was replaced earlier whenever it was null.
            byte[] ivdata = params.getCbcInit();

            String out;
            int i;
            if (cipherMode == CipherMode.CBC) {
                switch (algorithms) {
                    case SM4: {
                        // 数据超过7968个十六进制字符时分包加密
                        if (hexdata.length() > 7968) {
                            logger.debug("[encrypt] 4000--len：" + hexdata.length());
                            logger.debug("[encrypt] 4000--len：" + hexdata.length() / 7968);
                            // Packets are 7968 hex characters, which is 3984 bytes, a whole number
                            // of both 16-byte (249) and 8-byte (498) blocks. For example, 20000
                            // characters give two full packets plus a 4064-character tail.
                            out = "";
                            //遍历待加密数据
                            for (i = 0; i < hexdata.length() / 7968; i++) {
                                logger.debug("[encrypt] CBC---");
                                byte[] inin = InnerUtils.hex2byte(hexdata.substring(i * 7968, (i + 1) * 7968));
                                logger.debug("[encrypt] 4000--len：" + inin.length);
                                logger.debug("[encrypt] cbcInit：" + ISOUtils.hexString(ivdata));
                                byte[] outdata = encryptSm4(workingKeyIndex, inin, ivdata, true);
                                if (outdata == null) {
                                    logger.debug("[encrypt] ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                out += InnerUtils.hexString(outdata);
                                // 下一包以本包最后一个分组作为向量
                                System.arraycopy(outdata, outdata.length - 16, ivdata, 0, ivdata.length);
                                logger.debug("[encrypt] outData:" + out.length());
                            }

                            // The tail packet is chained from the IV left by the last full packet.
                            if (hexdata.length() / 7968 * 7968 != hexdata.length()) {
                                byte[] in = InnerUtils.hex2byte(hexdata.substring(hexdata.length() / 7968 * 7968, hexdata.length()));
                                logger.debug("[encrypt] ECB---" + in.length);
                                logger.debug("[encrypt] cbcInit：" + ISOUtils.hexString(ivdata));
                                byte[] outdata = encryptSm4(workingKeyIndex, in, ivdata, true);
                                if (outdata == null) {
                                    logger.debug("[encrypt] ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                logger.debug("[encrypt] outData:" + out.length());
                                out += InnerUtils.hexString(outdata);
                                logger.debug("[encrypt] outData:" + out.length());
                            }

                            // Any failure has already returned null, so a non-empty out means
                            // every packet succeeded.
                            if(out != null && out != ""){
                                logger.debug("[encrypt] outData:" + out);
                                return  new CipherResult(InnerUtils.hex2byte(out), null);
                            }
                            return  null;
                        }

                        // Data of 7968 hex characters or fewer is sent as one packet.
                        byte[] outdata = encryptSm4(workingKeyIndex, data, ivdata, true);
                        if (outdata == null) {
                            logger.error("[encrypt]ECB proDesEncry 0x31 return null");
                            return null;
                        }
                        return  new CipherResult(outdata, null);
                    }
                    case DES: {
                        // 数据超过7968个十六进制字符时分包加密
                        if (hexdata.length() > 7968) {
                            logger.debug("[encrypt] 4000--len：" + hexdata.length());
                            logger.debug("[encrypt] 4000--len：" + hexdata.length() / 7968);
                            out = "";
                            //遍历待加密数据
                            for (i = 0; i < hexdata.length() / 7968; i++) {
                                logger.debug("[encrypt] CBC---");
                                byte[] inUnit = InnerUtils.hex2byte(hexdata.substring(i * 7968, (i + 1) * 7968));
                                byte[] outUnit;
                                // DUKPT keys use encryptDukpt; every other key management type
                                // uses encryptOverseas with the same packet and IV handling.
                                if (keyMgt == KeyManagement.DUKPT)
                                    outUnit  = encryptDukpt(workingKeyIndex, inUnit, ivdata, true);
                                else
                                    outUnit = encryptOverseas(workingKeyIndex, inUnit, ivdata, true);
                                if (outUnit == null) {
                                    logger.debug("[encrypt] ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                out += InnerUtils.hexString(outUnit);
                                logger.debug("[encrypt] outData:" + out.length());
                                // 下一包以本包最后一个分组作为向量
                                ivdata = new byte[8];
                                System.arraycopy(outUnit, outUnit.length - 8, ivdata, 0, 8);
                                logger.debug("[encrypt] i:" + i + "--cbcInit:" + ISOUtils.hexString(ivdata));
                            }

                            if (hexdata.length() / 7968 * 7968 != hexdata.length()) {
                                byte[] in = InnerUtils.hex2byte(hexdata.substring(hexdata.length() / 7968 * 7968, hexdata.length()));
                                logger.debug("[encrypt] ECB input.length" + in.length);
                                byte[] outUnit;
                                if (keyMgt == KeyManagement.DUKPT)
                                    outUnit  = encryptDukpt(workingKeyIndex, in, ivdata, true);
                                else
                                    outUnit = encryptOverseas(workingKeyIndex, in, ivdata, true);
                                if (outUnit == null) {
                                    logger.debug("[encrypt] ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                logger.debug("[encrypt] outData:" + out.length());
                                out += InnerUtils.hexString(outUnit);
                                logger.debug("[encrypt] outData:" + out.length());
                            }

                            if (out == null || out == "") {
                                return null;
                            }
                            logger.debug("[encrypt] outData:" + out);
                            return  new CipherResult(InnerUtils.hex2byte(out), null);
                        }

                        byte[] outUnit;
                        if (keyMgt == KeyManagement.DUKPT)
                            outUnit  = encryptDukpt(workingKeyIndex, data, ivdata, true);
                        else
                            outUnit = encryptOverseas(workingKeyIndex, data, ivdata, true);
                        if (outUnit == null) {
                            logger.error("[encrypt] ECB proDesEncry 0x31 return null");
                            return null;
                        }
                        return  new CipherResult(outUnit, null);
                    }
                }
            } else {
                switch (algorithms) {
                    case SM4: {
                        // 数据超过7968个十六进制字符时分包加密
                        if (hexdata.length() > 7968) {
                            logger.debug("[encrypt] 4000--len：" + hexdata.length());
                            logger.debug("[encrypt] 4000--len：" + hexdata.length() / 7968);
                            out = "";
                            //遍历待加密数据
                            for (i = 0; i < hexdata.length() / 7968; i++) {
                                logger.debug("[encrypt] ECB---");
                                byte[] inin = InnerUtils.hex2byte(hexdata.substring(i * 7968, (i + 1) * 7968));
                                logger.debug("[encrypt] 4000--len：" + inin.length);
                                // ECB sends no IV; each packet is encrypted on its own, so the
                                // packets need no ordering state.
                                byte[] outdata = encryptSm4(workingKeyIndex, inin, null, true);
                                if (outdata == null) {
                                    logger.debug("[encrypt] ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                out += InnerUtils.hexString(outdata);
                                logger.debug("[encrypt] outData:" + out.length());
                            }

                            if (hexdata.length() / 7968 * 7968 != hexdata.length()) {
                                byte[] in = InnerUtils.hex2byte(hexdata.substring(hexdata.length() / 7968 * 7968, hexdata.length()));
                                logger.debug("[encrypt] ECB---" + in.length);
                                byte[] outdata = encryptSm4(workingKeyIndex, in, null, true);
                                if (outdata == null) {
                                    logger.debug("[encrypt] ECB proDesEncry 0x31 return null");
                                    // This break leaves the switch, and the method ends at the
                                    // final return null, so a failed tail packet also yields null
                                    // rather than partial output.
                                    break;
                                }
                                logger.debug("[encrypt] outData:" + out.length());
                                out += InnerUtils.hexString(outdata);
                                logger.debug("[encrypt] outData:" + out.length());
                            }

                            if (out == null || out == "") {
                                return null;
                            }
                            logger.debug("[encrypt] outData:" + out);
                            return  new CipherResult(InnerUtils.hex2byte(out), null);
                        }

                        byte[] outdata = encryptSm4(workingKeyIndex, data, null, true);
                        if (outdata == null) {
                            logger.error("[encrypt]ECB proDesEncry 0x31 return null");
                            return null;
                        }
                        return  new CipherResult(outdata, null);
                    }

                    case DES: {
                        // 数据超过7968个十六进制字符时分包加密
                        if (hexdata.length() > 7968) {
                            logger.debug("[encrypt]4000--len：" + hexdata.length());
                            logger.debug("[encrypt]4000--len：" + hexdata.length() / 7968);
                            out = "";
                            //遍历待加密数据
                            for (i = 0; i < hexdata.length() / 7968; i++) {
                                logger.debug("[encrypt] ECB---");
                                byte[] inUnit = InnerUtils.hex2byte(hexdata.substring(i * 7968, (i + 1) * 7968));
                                byte[] outUnit;
                                if (keyMgt == KeyManagement.DUKPT)
                                  outUnit  = encryptDukpt(workingKeyIndex, inUnit, ivdata, true);
                                else
                                   outUnit = encryptOverseas(workingKeyIndex, inUnit, null, true);
                                if (outUnit == null) {
                                    logger.debug("[encrypt] ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                out += InnerUtils.hexString(outUnit);
                                logger.debug("[encrypt] outData:" + out.length());
                            }

                            if (hexdata.length() / 7968 * 7968 != hexdata.length()) {
                                byte[] in = InnerUtils.hex2byte(hexdata.substring(hexdata.length() / 7968 * 7968, hexdata.length()));
                                logger.debug("[encrypt] ECB---" + in.length);
                                byte[] outUnit;
                                if (keyMgt == KeyManagement.DUKPT)
                                    outUnit  = encryptDukpt(workingKeyIndex, in, ivdata, true);
                                else
                                    outUnit = encryptOverseas(workingKeyIndex, in, null, true);
                                if (outUnit == null) {
                                    logger.debug("[encrypt] ECB proDesEncry 0x31 return null");
                                    break;
                                }
                                logger.debug("[encrypt] outData:" + out.length());
                                out += InnerUtils.hexString(outUnit);
                                logger.debug("[encrypt] outData:" + out.length());
                            }

                            if (out == null || out == "") {
                                return null;
                            }
                            logger.debug("[encrypt] outData:" + out);
                            return  new CipherResult(InnerUtils.hex2byte(out), null);
                        }

                        byte[] outUnit;
                        if (keyMgt == KeyManagement.DUKPT)
                            outUnit  = encryptDukpt(workingKeyIndex, data, ivdata, true);
                        else
                            outUnit = encryptOverseas(workingKeyIndex, data, null, true);
                        if (outUnit == null) {
                            logger.error("[encrypt] ECB proDesEncry 0x31 return null");
                            return null;
                        }
                        return  new CipherResult(outUnit, null);
                    }
                    // AES and any other algorithm have no ECB path for SP_OVERSEAS.
                    default:
                        return null;
                }
            }

        }
        // Reached by any model other than SP or SP_OVERSEAS, and by combinations the switches do
        // not handle.
        return null;
    }

    /**
     * Returns true when no init params have been set; otherwise it returns the value from the
     * params.
     */
    public  boolean isRestructureCommand(){
        logger.info("[isRestructureCommand]pinpadInitExtParams:" + initParams);
        if(initParams != null){//初始化密码键盘拓展参数可以设置是否启用重构指令
            boolean is = initParams.isRestructureCommand();
            logger.debug("[isRestructureCommand]isRestructureCommand:" + is);
            return  is;
        }
        return  true;//如果该参数为空就调用重构指令
    }


}
