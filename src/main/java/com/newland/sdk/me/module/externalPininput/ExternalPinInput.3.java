package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.mtype.DeviceInvokeException;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.AbstractDeviceModule;
import com.newland.sdk.utils.ISOUtils;
import java.util.Arrays;

public class ExternalPinInput extends AbstractDeviceModule implements ExtPinpadModule {

    private PinpadModel model = PinpadModel.SP;

    private DeviceLogger logger =
            DeviceLoggerFactory.getLogger("MEExternalPinInput");

    private PinpadSerialLink transport;

    private static int defaultSerialNo = 0;
    private static int defaultGroupNo = 1;

    private int currentIndex = -1;

    private int calcMode = 0;

    private Context context;

    /**
     * 一个字符串与一个整数的组合
     */
    private class NamedValue {
        private String name;
        private int value;

        public NamedValue(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }
    }

    public byte[] calcMacByPinpad(byte nCalcuMode, int derKeyType, int nGroupNo, int nSerialNo, byte[] srcData) {
        byte[] macSendSrc = new byte[srcData.length*2+3+2];
        macSendSrc[0] = 0x1B;
        macSendSrc[1] = 'T';
        macSendSrc[2] = nCalcuMode;
        byte[] srcMacData = transport.toHexAscii(srcData,srcData.length);
        System.arraycopy(srcMacData, 0, macSendSrc, 3, srcData.length*2);
        macSendSrc[srcData.length*2+3] = 0x0D;
        macSendSrc[srcData.length*2+4] = 0x0A;

        byte[] calMacByPinpadReply = transport.sendCommand(null, macSendSrc, 2000,true);
        if (calMacByPinpadReply == null) {
            logger.error("[calcMacByPinpad]calcMacX919--Serial port communication failure");
            return null;
        }
        byte[] reply2NdChar = transport.readReply(new byte[]{},2000);
        logger.debug("[calcMacByPinpad]calcMacX919 response code:"+(reply2NdChar == null? "null" : InnerUtils.hexString(reply2NdChar)));
        if (Arrays.equals(new byte[]{reply2NdChar[reply2NdChar.length-1]}, new byte[]{0x02})) {
            byte[] macLen = transport.readReply(new byte[]{},2000);
            byte macLenByte = macLen[macLen.length-1];
            byte[] textlen = PinpadSerialLink.lengthToBytes((byte)macLenByte);
            byte[] macRead = new byte[]{(byte)0xC0,0x02,0x00,0x3C,textlen[0],textlen[1]};
            byte[] macLast = transport.readReply(macRead, 2000);
            logger.debug("[calcMacByPinpad]calcMacX919 result:"+(macLast == null? "null" : InnerUtils.hexString(macLast)));
            byte[] macFinal = new byte[macLenByte];
            System.arraycopy(macLast, macLast.length-macLenByte, macFinal, 0, macLenByte);
            logger.debug("[calcMacByPinpad]The final mac："+(transport.fromHexAscii(macFinal,macLenByte) == null? "null" : InnerUtils.hexString(transport.fromHexAscii(macFinal,macLenByte))));
            return  transport.fromHexAscii(macFinal,macLenByte);
        }
        logger.error("[calcMacByPinpad]The format is wrong. Not end with 02");
        return null;
    }

    public byte[] desEncryptByPinpad(int derKeyType, int nGroupNo, int nSerialNo, byte[] srcData) {
        logger.debug("[proDesEncry] desMode:"+derKeyType+";nGroupNo:"+nGroupNo+";nSerialNo:"+nSerialNo+";srcValue:"+(srcData == null? null : ISOUtils.hexString(srcData)));

        byte[] desencr = new byte[srcData.length*2+4+2];
        desencr[0] = 0x1B;
        desencr[1] = 'H';
        desencr[2] = 0x31;
        desencr[3] = (byte) (srcData.length*2);

        byte[] desencrData = transport.toHexAscii(srcData,srcData.length);
        System.arraycopy(desencrData, 0, desencr, 4, srcData.length*2);
        desencr[srcData.length*2+4] = 0x0D;
        desencr[srcData.length*2+5] = 0x0A;

        byte[] desencryPinapadReply = null;

        desencryPinapadReply =  transport.sendCommand(null, desencr, 2000,true);

        if (desencryPinapadReply == null) {
            logger.error("[proDesEncry]Serial port communication failure");
            return null;
        }

        byte[] reply2NdChar = transport.readReply(new byte[]{},2000);

        if (Arrays.equals(new byte[]{reply2NdChar[reply2NdChar.length-1]}, new byte[]{0x02})) {
            byte[] derTextlen = transport.readReply(new byte[]{},2000);
            byte lenResult = derTextlen[derTextlen.length-1];
            byte[] derlen = PinpadSerialLink.lengthToBytes((byte)lenResult);
            byte[] encryData = new byte[]{(byte)0xC0,0x02,0x00,0x3C,derlen[0],derlen[1]};
            byte[] derResult = transport.readReply(encryData,2000);
            byte[] derEncryResult = new byte[lenResult];
            System.arraycopy(derResult, derResult.length-lenResult, derEncryResult, 0, lenResult);

            logger.debug("[proDesEncry]the result："+(transport.fromHexAscii(derEncryResult,lenResult) == null? "null" : InnerUtils.hexString(transport.fromHexAscii(derEncryResult,lenResult))));
            return transport.fromHexAscii(derEncryResult,lenResult);
        }
        logger.error("[proDesEncry]The format is wrong. Not end with 02");
        return null;
    }

    /**
     * 计算MAC。
     * @param desMode    待进行的DES模式。
     * @param nSKeyNo    主密钥索引：取值范围为[0,167]。
     * @param src        待加密数据。
     * @param algorithm  MAC算法。
     */
    public byte[] calculateMac(int desMode, int nSKeyNo, byte[] src, int algorithm) {

        byte[] sourceBlocks = src;

        if (!activateAndLoadWorkingKey(desMode, nSKeyNo, defaultGroupNo)) {
            logger.error("[calMac]activeAndLoadWK failed");
            return null;
        }

        if (nSKeyNo < 0 || nSKeyNo > 167) {
           logger.error("[calMac]Parameter error, master key is beyond the scope of 0-167.");
           throw new DeviceInvokeException("The master key index is not in the 0-167.");
        }

        if (algorithm == 5){

            String srcStr;
            srcStr = transport.toBlocks16(src)==null?null:InnerUtils.hexString(transport.toBlocks16(src));
            logger.debug("[calMac]cursorSourceBytessrc"+srcStr);
            sourceBlocks = InnerUtils.hex2byte(srcStr);
            int mode = calcMode;
            if(mode==0){
                byte[] tempBytes = new byte[16];
                System.arraycopy(sourceBlocks,0,tempBytes,0,16);
                byte[] desByte = desEncryptByPinpad(desMode,nSKeyNo,defaultGroupNo,tempBytes);
                if(desByte == null){
                    return null;
                }
                logger.debug("[calMac]cursorSourceBytes-des"+InnerUtils.hexString(desByte)+sourceBlocks.length);

                if (sourceBlocks.length > 16) {
                    for (int i = 0; i < (sourceBlocks.length / 16 - 1); i++) {
                        tempBytes = new byte[16];
                        System.arraycopy(sourceBlocks, (16 + 16 * i), tempBytes, 0, 16);
                        byte[] mergData = transport.xor(desByte, tempBytes);

                        logger.debug("[calMac]cursorSourceBytes-xor"+InnerUtils.hexString(mergData));
                        desByte = desEncryptByPinpad(desMode,nSKeyNo,defaultGroupNo,mergData);
                        if (desByte==null) {
                            logger.error("[calMac]proDesEncry return null");
                            return null;
                        }
                        logger.debug("[calMac]cursorSourceBytes"+InnerUtils.hexString(desByte));
                    }
                }
                logger.debug("[calMac]cursorSourceBytes"+(desByte == null? null : InnerUtils.hexString(desByte)));
                if(desByte!=null){
                    byte[] resultMac = new byte[16];
                    System.arraycopy(desByte,0,resultMac,0,16);
                    return resultMac;
                }
                return null;
            }else if(mode==1){
                byte[] tempBytes = new byte[16];
                System.arraycopy(sourceBlocks,0,tempBytes,0,16);
                logger.debug("[calMac]cursorSourceBytes"+InnerUtils.hexString(tempBytes)+sourceBlocks.length);
                if (sourceBlocks.length>16) {
                    for (int i = 0; i < (sourceBlocks.length / 16 - 1); i++) {
                        byte[] tempBytes2 = new byte[16];
                        System.arraycopy(sourceBlocks,(16+16*i),tempBytes2,0,16);
                        tempBytes = transport.xor(tempBytes, tempBytes2);
                        logger.debug("[calMac]cursorSourceBytes-xor"+InnerUtils.hexString(tempBytes));
                    }
                }
                logger.debug("[calMac]cursorSourceBytes"+(tempBytes == null? null : InnerUtils.hexString(tempBytes)));

                byte[] tempBytes3 = InnerUtils.hexString(tempBytes).getBytes();
                logger.debug("[calMac]cursorSourceBytes 32hex:"+(tempBytes3 == null? null : InnerUtils.hexString(tempBytes3)));
                byte[] tempBytes4 = new byte[16];
                byte[] sourceBlocksEnd = new byte[16];
                System.arraycopy(tempBytes3,0,tempBytes4,0,16);
                System.arraycopy(tempBytes3,16,sourceBlocksEnd,0,16);
                logger.debug(""+InnerUtils.hexString(tempBytes4));
                logger.debug(""+InnerUtils.hexString(sourceBlocksEnd));
                byte[] tempBytes5 = desEncryptByPinpad(desMode,nSKeyNo,defaultGroupNo,tempBytes4);
                if(tempBytes5==null){
                    logger.error("[calMac]encBlock return null");
                    return null;
                }
                logger.debug(""+(tempBytes5 == null? null : InnerUtils.hexString(tempBytes5)));
                byte[] tempBytes6 = transport.xor(tempBytes5, sourceBlocksEnd);
                logger.debug("[calMac]tempBlock"+(tempBytes6 == null? null : InnerUtils.hexString(tempBytes6)));

                byte[] tempBytes7 = desEncryptByPinpad(desMode,nSKeyNo,defaultGroupNo,tempBytes6);
                logger.debug(""+(tempBytes7 == null? null : InnerUtils.hexString(tempBytes7)));

                if (tempBytes7==null) {
                    return null;
                }
                byte[] tempBytes8 = InnerUtils.hexString(tempBytes7).getBytes();
                byte[] tempBytes9 = new byte[16];
                System.arraycopy(tempBytes8,0,tempBytes9,0,16);
                return tempBytes9;
            }

        }

        String srcStr;
        srcStr = transport.toBlocks8(sourceBlocks)==null?null:InnerUtils.hexString(transport.toBlocks8(sourceBlocks));
        logger.debug("[calMac]cursorSourceBytessrc"+srcStr);
        if(srcStr!=null){

            sourceBlocks = InnerUtils.hex2byte(srcStr);
            byte[] tempBytes = new byte[8];
            System.arraycopy(sourceBlocks, 0, tempBytes, 0, 8);

            if (algorithm == 1) {
                if (sourceBlocks.length > 8) {
                    byte[] tempBytes2 = new byte[8];
                    byte[] tempBytes3 = new byte[sourceBlocks.length-8];

                    System.arraycopy(sourceBlocks, sourceBlocks.length - 8, tempBytes2, 0, 8);
                    System.arraycopy(sourceBlocks, 0, tempBytes3, 0, sourceBlocks.length-8);

                    logger.debug("[calMac]cursorSourceBytes, the end 8 bytes data:"+InnerUtils.hexString(tempBytes2));
                    logger.debug("[calMac]cursorSourceBytes the begin data"+InnerUtils.hexString(tempBytes3));
                    logger.debug("[calMac]cursorSourceBytes"+InnerUtils.hexString(tempBytes));

                    byte[] desByte = desEncryptByPinpad(0x30,nSKeyNo,defaultGroupNo,tempBytes);
                    if(desByte == null){
                        logger.error("[calMac]X919-cursorSourceBytes return null");
                        return null;
                    }
                    logger.debug("[calMac]cursorSourceBytes----des--"+ InnerUtils.hexString(desByte));

                    for (int i = 0; i < (tempBytes3.length / 8 - 1); i++) {
                        tempBytes = new byte[8];
                        System.arraycopy(tempBytes3,(8+8*i),tempBytes,0,8);
                        logger.debug("[calMac]cursorSourceBytes-tempBytes--"+InnerUtils.hexString(tempBytes));
                        byte[] mergData = transport.xor(desByte, tempBytes);

                        logger.debug("[calMac]cursorSourceBytes--xor-"+InnerUtils.hexString(mergData));
                        desByte = desEncryptByPinpad(0x30,nSKeyNo,defaultGroupNo,mergData);
                        if(desByte == null) {
                            logger.error("[calMac]cursorSourceBytes return null");
                            return null;
                        }
                        logger.debug("[calMac]cursorSourceBytes----des--"+InnerUtils.hexString(desByte));
                    }

                    byte[] mergData = transport.xor(desByte, tempBytes2);

                    byte[] encrptData = desEncryptByPinpad(desMode,nSKeyNo,defaultGroupNo,mergData);
                    logger.debug("[calMac]the end 8 bytes encryption result:"+(encrptData == null? "null" : InnerUtils.hexString(encrptData)));

                    return encrptData;
                } else {
                    byte[] desByte = desEncryptByPinpad(desMode,nSKeyNo,defaultGroupNo,tempBytes);
                    return desByte;
                }
            } else if (algorithm == 0){
                if (sourceBlocks.length > 8) {
                    logger.debug("[calMac]cursorSourceBytes"+InnerUtils.hexString(tempBytes));
                    byte[] desByte = desEncryptByPinpad(desMode,nSKeyNo,defaultGroupNo,tempBytes);
                    if(desByte ==null) {
                        logger.error("[calMac]X99-cursorSourceBytes return null");
                        return null;
                    }
                    logger.debug("[calMac]cursorSourceBytes----des--"+InnerUtils.hexString(desByte));

                    for (int i = 0; i < (sourceBlocks.length / 8 - 1); i++) {
                        tempBytes = new byte[8];
                        System.arraycopy(sourceBlocks,(8+8*i),tempBytes,0,8);
                        logger.debug("[calMac]cursorSourceBytes-tempBytes--"+InnerUtils.hexString(tempBytes));

                        byte[] tempBytes2 = transport.xor(desByte, tempBytes);
                        logger.debug("[calMac]cursorSourceBytes--xor-"+InnerUtils.hexString(tempBytes2));
                        desByte = desEncryptByPinpad(desMode,nSKeyNo,defaultGroupNo,tempBytes2);
                        if (desByte==null) {
                            logger.error("[calMac]proDesEncry--cursorSourceBytes return null");
                            return null;
                        }
                        logger.debug("[calMac]cursorSourceBytes----des--"+InnerUtils.hexString(desByte));
                    }
                    return desByte;
                } else {
                    byte[] desByte = desEncryptByPinpad(desMode,nSKeyNo,defaultGroupNo,tempBytes);
                    return desByte;
                }
            } else {
                if (sourceBlocks.length > 8) {
                    for (int i = 0; i < (sourceBlocks.length / 8 - 1); i++) {
                        byte[] tempBytes2 = new byte[8];
                        System.arraycopy(sourceBlocks,(8+8*i),tempBytes2,0,8);
                        tempBytes = transport.xor(tempBytes, tempBytes2);
                    }
                }

                logger.debug("[calMac]cursorSourceBytes"+InnerUtils.hexString(tempBytes)+"cursorSourceByteslen"+tempBytes.length);

                if (algorithm == 0x03) {
                    return desEncryptByPinpad(desMode,nSKeyNo,defaultGroupNo,tempBytes);
                } else {
                    byte[] tempBytes3 = InnerUtils.hexString(tempBytes).getBytes();

                    logger.debug("[calMac]cursorSourceBytes"+InnerUtils.hexString(tempBytes3));
                    byte[] tempBytes4 = new byte[8];
                    byte[] sourceBlocksEnd = new byte[8];
                    System.arraycopy(tempBytes3,0,tempBytes4,0,8);
                    System.arraycopy(tempBytes3,8,sourceBlocksEnd,0,8);
                    logger.debug(""+InnerUtils.hexString(tempBytes4));
                    logger.debug(""+InnerUtils.hexString(sourceBlocksEnd));
                    byte[] tempBytes5 = desEncryptByPinpad(desMode,nSKeyNo,defaultGroupNo,tempBytes4);
                    if (tempBytes5== null) {
                        logger.error("[calMac]proDesEncry--encBlock return null");
                        return null;
                    }
                    logger.debug(""+(tempBytes5 == null? null : InnerUtils.hexString(tempBytes5)));
                    byte[] tempBytes6 = transport.xor(tempBytes5, sourceBlocksEnd);
                    logger.debug("[calMac]tempBlock"+(tempBytes6 == null? null : InnerUtils.hexString(tempBytes6)));

                    byte[] tempBytes7 = desEncryptByPinpad(desMode,nSKeyNo,defaultGroupNo,tempBytes6);
                    logger.debug(""+(tempBytes7 == null? null : InnerUtils.hexString(tempBytes7)));

                    if (tempBytes7==null) {
                        return null;
                    }

                    byte[] tempBytes8 = InnerUtils.hexString(tempBytes7).getBytes();
                    byte[] tempBytes9 = new byte[8];
                    System.arraycopy(tempBytes8,0,tempBytes9,0,8);
                    return tempBytes9;
                }
            }
        }
        return null;
    }

    /**
     * 根据解密密钥将待解密密文解密。
     * */
    public byte[] desDecryptByPinpad(AlgorithmMode desMode, int  nSKeyNo, byte[] src) {
        byte[] srcDate = transport.toHexAscii(src,src.length);

        byte[] decryRequstData = new byte[srcDate.length+6];
        decryRequstData[0] = 0x1B;
        if (desMode==AlgorithmMode.DES) {
            decryRequstData[1] = 'k';
        } else if (desMode== AlgorithmMode.SM4) {
            decryRequstData[1] = 'a';
        }

        decryRequstData[2] = (byte) nSKeyNo;
        decryRequstData[3] = (byte) defaultSerialNo;
        System.arraycopy(srcDate, 0, decryRequstData, 4, srcDate.length);
        decryRequstData[srcDate.length+4] = 0x0D;
        decryRequstData[srcDate.length+5] = 0x0A;
        logger.debug("[proDesdecrypt]payload:"+InnerUtils.hexString(decryRequstData));

        byte[] decryReply = transport.sendCommand(null, decryRequstData, 2000,true);
        if (decryReply == null || decryReply.length < 1) {
            logger.error("[proDesdecrypt] decrypt() Serial port communication failure");
            return null;
        }

        byte[] reply2NdChar = transport.readReply(new byte[]{},2000);
        logger.debug("[proDesdecrypt] rspDecryKeyCode:"+(decryReply == null? null : InnerUtils.hexString(reply2NdChar)));
        if (Arrays.equals(new byte[]{reply2NdChar[reply2NdChar.length-1]}, new byte[]{0x02})) {
            byte[] datalenBytes = transport.readReply(new byte[]{},2000);
            byte dataLenByte = datalenBytes[datalenBytes.length-1];
            logger.debug("[proDesdecrypt] Decryption len:"+dataLenByte);

            byte[] textlen = PinpadSerialLink.lengthToBytes((byte)dataLenByte);
            byte[] decryRead = new byte[]{(byte)0xC0,0x02,0x00,0x3C,textlen[0],textlen[1]};
            byte[] decryptlast = transport.readReply(decryRead, 2000);
            logger.debug("[proDesdecrypt]Decryption result:"+(decryptlast == null? "null" : InnerUtils.hexString(decryptlast)));

            byte[] decryptfinal = new byte[dataLenByte];
            System.arraycopy(decryptlast, decryptlast.length-dataLenByte, decryptfinal, 0, dataLenByte);
            logger.debug("[proDesdecrypt] Decryption result2:"+InnerUtils.hexString(decryptfinal));
            logger.debug("[proDesdecrypt] Decryption result3:"+(transport.fromHexAscii(decryptfinal,dataLenByte) == null? "null" : InnerUtils.hexString(transport.fromHexAscii(decryptfinal,dataLenByte))));
            return transport.fromHexAscii(decryptfinal,dataLenByte);
        }
        logger.error("The format is wrong. Not end with 02");
        return null;
    }

    /**
     * SP型号时复位串口链路，其他型号时发送取消读卡指令
     */
    public boolean resetReader() {
        if (model == PinpadModel.SP) {
            logger.debug("[reset]");
            transport.write(null, new byte[]{});
        } else {
            try {
                logger.debug("[cancelCardReader]");
                transport.write(new byte[]{66, 70}, null );
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public byte[] encryptByPinpad(int derKeyType, int nGroupNo, int nSerialNo, byte[] srcValue) {
        logger.debug("[proEncry] desMode:"+derKeyType+";nGroupNo:"+nGroupNo+";nSerialNo:"+nSerialNo);
        byte[] cmdBytes = new byte[srcValue.length+5+2];
        cmdBytes[0] = 0x02;

        byte[] dataLen = InnerUtils.intToBytes(srcValue.length+2, 2, true);
        logger.error("[proEncry] len:"+(dataLen == null? "null" : ISOUtils.hexString(dataLen)));
        cmdBytes[1] = dataLen[0];
        cmdBytes[2] = dataLen[1];
        cmdBytes[3] = 0x36;
        cmdBytes[4] = 0x01;
        System.arraycopy(srcValue, 0, cmdBytes, 5, srcValue.length);
        cmdBytes[cmdBytes.length-2] = xorChecksum(cmdBytes, 3, cmdBytes.length-3);
        cmdBytes[cmdBytes.length-1] = 0x03;
        logger.debug("[proEncry] reqData[reqData.length-1]:"+cmdBytes[cmdBytes.length-1]);
        logger.debug("[proEncry] reqData[reqData.length-2]:"+cmdBytes[cmdBytes.length-2]);
        logger.debug("[proEncry] reqData[reqData.length-3]:"+cmdBytes[cmdBytes.length-3]);
        logger.debug("[proEncry] reqData:"+cmdBytes.length);
        byte[] rspData = transport.sendFrame(null, cmdBytes, 2000);

        if (rspData == null) {
            logger.error("[proEncry] Serial port communication failure");
            return null;
        }
        byte sof = rspData[0];
        byte[] dataLenBytes = new byte[]{rspData[1], rspData[2]};
        logger.debug("[proEncry] dataLen:"+ISOUtils.hexString(dataLenBytes));

        int receiveLen = InnerUtils.bytesToInt(dataLenBytes, 0, 2, true);
        logger.debug("[proEncry] receiveLen:"+receiveLen);
        byte[] rspCodes = new byte[]{rspData[3],rspData[4]};
        logger.info("[proEncry] repCode:"+ISOUtils.hexString(rspCodes));

        byte[] rspData_i;
        if (Arrays.equals(rspCodes, new byte[]{0x00, (byte) 0x00})) {
            rspData_i = new byte[receiveLen-2];
            System.arraycopy(rspData, 5, rspData_i, 0, receiveLen-2);
            logger.info("[proEncry] data:"+ISOUtils.hexString(rspData_i));
            return rspData_i;
        }

        if (Arrays.equals(rspCodes, new byte[]{0x00, 0x01})) {

            logger.error("[proEncry] encrypt failed.");
            return null;
        }

        if (Arrays.equals(rspCodes, new byte[]{0x00, 0x06})) {
            logger.error("[proEncry] params error.");
            return null;

        }
        return null;
    }


}
