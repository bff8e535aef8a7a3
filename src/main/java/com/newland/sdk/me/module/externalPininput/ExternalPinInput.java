package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.externalPin.PinpadExtParams;
import com.newland.sdk.module.externalPin.PinpadInitExtParams;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.CipherExtParams;
import com.newland.sdk.module.pin.CipherResult;
import com.newland.sdk.module.pin.PinInputListener;
import com.newland.sdk.module.pin.WorkingKeyType;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.mtype.DeviceInvokeException;
import com.newland.sdk.mtype.DeviceRTException;
import com.newland.sdk.mtype.ProcessTimeoutException;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.AbstractDeviceModule;
import com.newland.sdk.mtypex.DeviceHandle;
import com.newland.sdk.utils.ISOUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

public class ExternalPinInput extends AbstractDeviceModule implements ExtPinpadModule {

    // 截取后的显示内容及其显示宽度
    private class DisplayLine {
        private String text;
        private int width;

        public DisplayLine(String text, int width) {
            this.text = text;
            this.width = width;
        }

        public String getText() {
            return text;
        }

        public int getWidth() {
            return width;
        }
    }

    private static final byte TYPE_TWO = 2;
    private static final byte TYPE_THREE = 3;
    // 应答异常
    private static final byte ERROR_RESPONSE = 21;
    private static final byte DEFAULT_PIN_MAX_LEN = 6;
    private static final int KEY_TYPE_PIN = 0;
    private static final int DEFAULT_FLAG = 1;
    private static final int KEY_TYPE_MAC = 2;
    private static final int BUFFER_SIZE=1024;
    //pin工作密钥
    private static final int WORK_KEY_PIN=0;
    //track工作密钥
    private static final int WORK_KEY_TRACK=1;
    //Data加解密密钥
    private static final int WORK_KEY_DATA=2;
    //mac工作密钥
    private static final int WORK_KEY_MAC=3;
    private static final int PROCESS_TIMEOUT_MS=7968;
    //密码键盘通过串口控制，可能涉及底层数据操作
    private PinpadSerialLink transport;
    //密码键盘类型
    private PinpadModel model = PinpadModel.SP;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger("MEExternalPinInput");
    private static final String PARAMETER_FILE_DIR = "data" + File.separator + "share" + File.separator + "ParameterFile" + File.separator;
    private PinpadInitExtParams initParams;
    private PinpadExtParams pinpadParams;

    private Context context;
    private static int defaultGroupNo=1;
    private static int defaultSerialNo=0;
    //current main key index
    private int currentIndex=-1;
    //History main key index
    private int lastMasterIndex=-1;
    //current working key group No
    private int groupIndex=-1;
    // current working key type;
    private WorkingKeyType workingKeyType=null;
    private int calcMode=0;

    private String cachedPinData;
    private String cachedKeyData;

    public ExternalPinInput(DeviceHandle deviceHandle) {
        super(deviceHandle);
    }

    public ExternalPinInput(DeviceHandle deviceHandle, Context context) {
        super(deviceHandle);
        this.context=context;
        transport =PinpadSerialLink.create(deviceHandle,context);
        model= transport.getModel();
    }


    private static final byte xorChecksum(byte[] data, int from, int to) {
        byte result = data[from];
        for (int i = from + 1; i <= to; i++) {
            result = (byte) ((result ^ data[i]) & 0xff);
        }
        return result;
    }

    /**
     *
     * 显示内容根据屏幕最大显示字符宽度截取
     * 中文宽度 2, 其他/数字宽度=1
     * @param oDispStr 显示内容
     * @return 截取后的内容及其显示宽度
     */

    private DisplayLine fitToDisplayWidth(String oDispStr) {
        //最大屏幕宽度
        final int DISP_SCREEN_WIDTH = 16;
        //最大除最后宽度
        final int DISP_NOTLAST_MAX_WIDTH = 15;
        //剩余可显示宽度
        int left = DISP_SCREEN_WIDTH;
        //当前位置
        int pos = 0;
        char[] sss = oDispStr.toCharArray();
        for (int i = 0; i < sss.length; i++) {
            if ((Integer.toBinaryString(sss[i]).length() > 8)) {
                //中文不是最后一个
                if (DISP_SCREEN_WIDTH - left >= DISP_NOTLAST_MAX_WIDTH) {
                    break;
                }
                left -= 2;
            } else {
                if (left <= 0) {
                    break;
                }
                left -= 1;
            }
            pos++;
        }
        oDispStr = oDispStr.substring(0, pos);
        return new DisplayLine(oDispStr, DISP_SCREEN_WIDTH - left);
    }

    /**
     * CBC方式加密，数据按4000字节分包送密码键盘加密
     * @param desMode 算法类型
     * @param groudId 主密钥索引
     * @param indexNo 不使用，固定取默认工作密钥序号
     * @param pSrc 待加密数据
     * @param cipherParams 加密参数，提供CBC初始向量
     * @return 密文，失败返回null
     */
    private CipherResult encryptWithCbc(int desMode, int groudId, int indexNo, byte[] pSrc, CipherExtParams cipherParams) {
        indexNo=defaultSerialNo;
        if(!activateAndLoadWorkingKey(desMode, groudId, indexNo)) {
            logger.error("[encryptSm4WithCBC] activeAndLoadWK failed");
            return null;
        }
        if(transport.wrap(pSrc) == null || InnerUtils.hexString(transport.wrap(pSrc)) == null){
            return null;
        }
        //CBC算法
        //SM4加密一块数据的时候，输入数据是要加密的密文的长度，一般为16的倍数
        //没有分包的话，加密的第一个初始向量从外界取得
        byte[] cbcIv = cipherParams.getCbcInit();
        int conLen = 16;
        int len = pSrc.length;
        int abLen = (len + conLen - 1) / conLen * conLen;
        int reqDataLen = abLen;
        int splitLen = 4000;
        //SUM4算法加密时是一组数据，所以需要把数据长度变为16的倍数，未加密时的最大数据
        int quotientNum = reqDataLen / splitLen;
        int remainder = reqDataLen % splitLen;
        logger.debug(quotientNum+"");
        long l = System.currentTimeMillis();
        int i;
        byte[] iStatus2 = null;
        byte[] den2 = null;
        if (quotientNum >= 1) {

            iStatus2 = new byte[splitLen + cbcIv.length];
            den2 = new byte[reqDataLen];
            byte[] xx = new byte[abLen];
            Arrays.fill(den2, (byte) 0x00);
            System.arraycopy(pSrc, 0, den2, 0, pSrc.length);
            for (i = 0; i < quotientNum; i++) {
                logger.debug(i + "1");
                System.arraycopy(cbcIv, 0, iStatus2, 0, cbcIv.length);
                System.arraycopy(den2, i * splitLen, iStatus2, cbcIv.length, splitLen);
                byte[] resPongSM4 = encryptByPinpad(50, groudId, indexNo, iStatus2);
                System.arraycopy(resPongSM4, 0, xx, i * splitLen, splitLen);
                cbcIv = new byte[16];
                System.arraycopy(resPongSM4, resPongSM4.length - cbcIv.length, cbcIv, 0, cbcIv.length);
                logger.debug(ISOUtils.hexString(cbcIv) + "");
            }
            if (remainder != 0) {
                logger.debug(i+"");
                iStatus2 = new byte[cbcIv.length + remainder];
                System.arraycopy(cbcIv, 0, iStatus2, 0, cbcIv.length);
                System.arraycopy(den2, i * splitLen, iStatus2, cbcIv.length, remainder);
                byte[] resPongSM4 = encryptByPinpad(50, groudId, indexNo, iStatus2);
                System.arraycopy(resPongSM4, 0, xx, i * splitLen, remainder);
            }
            long l1 = System.currentTimeMillis();
            logger.debug((l1 - l)+""+ISOUtils.hexString(xx));
            return new CipherResult(xx, null);
        } else {
            byte[] finalLen = new byte[reqDataLen + cbcIv.length];
            Arrays.fill(finalLen, (byte) 0x00);
            int cbcIvLen = cbcIv.length;
            System.arraycopy(cbcIv, 0, finalLen, 0, cbcIvLen);
            System.arraycopy(pSrc, 0, finalLen, cbcIvLen, pSrc.length);
            byte[] resPongSM4 = encryptByPinpad(50, groudId, indexNo, finalLen);
            long l1 = System.currentTimeMillis();
            logger.debug((l1 - l)+""+ISOUtils.hexString(resPongSM4));
            return new CipherResult(resPongSM4, null);
        }
    }
    /**
     * 根据主密钥获取密钥文件中对应可以
     * @param masterKeyIndex
     * @param wkType
     * @return
     */
    private String readWorkingKey(int masterKeyIndex, String wkType){
        logger.debug("[keyFileRead] masterKeyIndex"+masterKeyIndex+"wkType:"+wkType+"context:"+context.getPackageName());
        //转换成String用来搜索hashmap，因为key是String
        String masterIndex = String.valueOf(masterKeyIndex);

        //读取密钥文件，保存成map
        KeyFileStore keyFileStore = new KeyFileStore(context);
        Map<String, WorkingKeyRecord> recordMap = keyFileStore.load();
        //读取密钥文件
        WorkingKeyRecord wkRecord = recordMap.get(masterIndex);
        //key值若为空，直接返回null
        if(wkRecord == null){
            return null;
        }
        //key值非空，需要根据不同key类型调用相应get方法获取
        String wk = null;
        if (wkType.equals("PIN")) {
            wk = wkRecord.getPinKey();
        } else if (wkType.equals("PIN_SM4")) {
            wk = wkRecord.getPinSm4Key();
        } else if (wkType.equals("TRACK")) {
            wk = wkRecord.getTrackKey();
        }  else if (wkType.equals("TRACK_SM4")) {
            wk = wkRecord.getTrackSm4Key();
        } else if (wkType.equals("DATAENCRY")) {
            wk = wkRecord.getDataKey();
        }   else if (wkType.equals("DATAENCRY_SM4")) {
            wk = wkRecord.getDataSm4Key();
        }
        return wk;
    }
    private void startPlainPinInput2(int timeout,final PinInputListener listener,PinpadExtParams pinpadExtParams){
        PinpadExtParams pinpadParams;
        if (pinpadExtParams == null){
            pinpadParams =new PinpadExtParams(0,DEFAULT_PIN_MAX_LEN);
        }else {
            pinpadParams = pinpadExtParams;
        }
        if(model != PinpadModel.SP){
            throw new UnsupportedOperationException("The overseas of sp100 does not support this method");
        }
        if (!setPinLen(pinpadParams.getInputMinLen(),pinpadParams.getInputMaxLen())){
            logger.error("[startExternalPlainPinInput]Set pin length failure");
            listener.onError(-1, "Set pin length failure.");
            return;
        }
        //获取明文密码 AA
        byte[] cmd = new byte[] { };
        int waitTime = timeout * 1000 + 1000;
        byte[] response=transport.exchange(null, cmd,waitTime,true);
        if(response==null){
            listener.onError(-1,"Serial port communication failure");
            return;
        }
        try {
            byte[] receivePack = new byte[]{};
            byte[]response2=transport.receive(receivePack,waitTime);
            //AA表示正常
            if (Arrays.equals(new byte[] {response2[response2.length-1]}, new byte[] {(byte)0xAA})) {
                byte[] cmd2 = new byte[] { };
                response=transport.exchange(null, cmd2,2000,true);
                if(response==null){
                    listener.onError(-1,"Serial port communication failure");
                    return;
                }
                byte[]randomNumber = PinpadSerialLink.randomBytes(5000);
                byte[]response3=transport.receive(new byte[]{},2000);
                //返回02说明初始化成功，可以从PINPad中获取明文密码
                if (Arrays.equals(new byte[] {response3[response3.length-1]}, new byte[] {0x02})) {
                    byte[] response4 = transport.receive(new byte[]{}, 2000);
                    byte len = response4[response4.length - 1];
                    logger.debug("[startExternalPlainPinInput]Password length:"+len);
                    byte[]randomNum2 = PinpadSerialLink.randomBytes(len);
                    byte[]response5=transport.receive(new byte[]{(byte) 0xC0,(byte)0x02, randomNumber[0], randomNumber[1], randomNum2[0], randomNum2[1]},2000);
                    logger.debug("[startExternalPlainPinInput]Get plain pin ，result length:"+(response5==null ? "null": String.valueOf(response5.length)));
                    //callback plain
                    //select right bytes according the pin length
                    byte[]pinByte = new byte[len];
                    System.arraycopy(response5,response5.length-len,pinByte,0,len);
                    listener.onFinish(len / 2, transport.derivePin(pinByte, len), null);
                    logger.debug("[startExternalPlainPinInput]Plain pin："+(transport.derivePin(pinByte, len)==null?"null":"***"));
                    return;
                }
                else{
                    listener.onError(-1,"The format is wrong.");
                    return;
                }
            }
            //pinpad响应85 代表外接取消了
            else if(Arrays.equals(new byte[] {response2[response2.length-1]}, new byte[] {(byte)0x55})) {
                logger.debug("[startExternalPlainPinInput]Press cancal key");

                listener.onCancel();
                return;
            }
            else if(Arrays.equals(new byte[] {response2[response2.length-1]}, new byte[] {(byte)0x00})) {
                logger.debug("[startExternalPlainPinInput]Invoke cancel interface");
                listener.onCancel();
                return;
            }
            else {
                listener.onError(-1,"Input pin failure.");
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
            boolean b= e.fillInStackTrace() instanceof ProcessTimeoutException;
            resetReader();
            if(b){
                listener.onTimeout();
            }else {
                listener.onError(-1,"Input pin failure:"+e.getMessage());
            }
            return;
        }
    }
    /**
     * 密钥文件写，工作密钥
     * @param masterKeyIndex
     * @param wkType
     * @param data
     * @return
     */
    private boolean writeWorkingKey(int masterKeyIndex, String wkType,String data){
        logger.debug("[keyFileWriter] masterKeyIndex:"+masterKeyIndex+";wkType:"+wkType+";data"+(data==null?"null":"***"));
        //读取密钥文件，保存成map
        KeyFileStore keyFileStore = new KeyFileStore(context);
        Map<String,WorkingKeyRecord> recordMap = keyFileStore.load();
        //读取该主密钥对应的密钥集合
        WorkingKeyRecord    wkRecord = (WorkingKeyRecord)recordMap.get(String.valueOf(masterKeyIndex));
        if(wkRecord == null){
            wkRecord = new WorkingKeyRecord();
        }
        //根据密钥类型写入密钥
        if (wkType.equals("PIN")){
            wkRecord.setPinKey(data);
        }else if (wkType.equals("PIN_SM4")){
            wkRecord.setPinSm4Key(data);
        }else if (wkType.equals("TRACK")){
            wkRecord.setTrackKey(data);
        }else if (wkType.equals("TRACK_SM4")){
            wkRecord.setTrackSm4Key(data);
        }else if (wkType.equals("MAC")){
            wkRecord.setMacKey(data);
        }else if (wkType.equals("MAC_SM4")){
            wkRecord.setMacSm4Key(data);
        }else if (wkType.equals("DATAENCRY")){
            wkRecord.setDataKey(data);
        }else if (wkType.equals("DATAENCRY_SM4")){
            wkRecord.setDataSm4Key(data);
        }

        wkRecord.setIndex(String.valueOf(masterKeyIndex));
        recordMap.put(String.valueOf(masterKeyIndex),wkRecord);
        return keyFileStore.save(recordMap);
    }

    /**
     * 以秘文方式装载主密钥
     * @param type  SM4算法  默认为DES 默认 DES
     * @param key 密钥信息密文
     * @param mkIndex 密钥索引 索引号0-167
     * @param mainKeyType 主密钥类型
     * 3des、sm4
     * @return true成功，false失败
     */
    private boolean loadMasterKey3(AlgorithmMode type, byte[] key, int mkIndex, int mainKeyType){
        if(mkIndex < 0 || mkIndex>167){
            logger.error("[loadMasterKeyByMk]key index error,not 0-167");
            throw new DeviceInvokeException("[loadMasterKeyByMk]key index error");
        }
        //判断算法类型：AES不支持
        if(type == AlgorithmMode.AES){
            throw new DeviceInvokeException("unsupport AES algorithm mode");
        }
        //先清除主密钥,试图清除该索引对应的主密钥
        if(!clearMainKey(mkIndex)){
            logger.error("[loadMasterKeyByMk]clearMainKey failed----");
            return false;
        }
        //激活 SM4/DES 主密钥索引
        if(!activeWorkingKey(type == AlgorithmMode.SM4 ? 50 : 49, mkIndex,0)){
            logger.error("[loadMasterKeyByMk]active failed");
            return false;
        }
        //外购密码键盘装载主密钥
        //首先填充校验值，默认校验值16个0x38，然后填充密钥

        byte[] cmd = new byte[key.length*2+36+2];
        cmd[0] = 0x1B;
        cmd[1] = 0x6D;
        //存储还是使用类型
        cmd[2] = (byte)mainKeyType;
        //index
        cmd[3] = (byte)mkIndex;

        byte[] compleChk = transport.padData(new byte[]{0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38}, 16);
        System.arraycopy(compleChk,0,cmd,4,compleChk.length);

        byte[] compleKey = transport.padData(key, key.length);
        System.arraycopy(compleKey,0,cmd,4+compleChk.length,compleKey.length);
        System.arraycopy(new byte[]{},0,cmd,4+compleChk.length+compleKey.length,2);


        byte[]res = transport.exchange(null, cmd,2000,true);
        if (res == null) {
            logger.error("");
            return false;
        }
        byte[]response=transport.receive(new byte[]{},2000);
        if (Arrays.equals(new byte[] {response[response.length-1]}, new byte[] {(byte)0xAA})) {
            logger.debug("[loadMasterKeyByMk]装载秘文主密钥成功");
            return true;

        }
        else{
            logger.error(""+(response==null ?"null":ISOUtils.hexString(response)));
            return false;
        }
    }

    //针对海外版本
    private byte[]encryptOverseas(int mode, byte[] data,byte[]keyByte,boolean isEncry){
        byte[]total = new byte[]{0x38,0x30 };
        byte[]configurable = new byte[(keyByte==null?data.length+6:data.length+keyByte.length+6)];
        //正向加密
        configurable[0] = (byte)mode;
        if (isEncry){
            //M,SMK SMM
            if(keyByte == null) {
                configurable[1] = 2;
            }
            else{
                configurable[1] = 1;
            }
        }
        //反向解密
        else {
            //S,SMK
            if(keyByte != null) {
                configurable[1] = 3;
            }
            //S,SMM
            else{
                configurable[1] = 4;
            }
        }
        byte[]len = InnerUtils.intToBytes(data.length,2,true);
        System.arraycopy(len,0,configurable,2,len.length);
        System.arraycopy(data,0,configurable,4,data.length);
        configurable[4+data.length] = (byte)(keyByte==null?1:0);
        System.arraycopy(new byte[]{00},0,configurable,4+data.length+1,1);
        if(keyByte != null) {
            System.arraycopy(keyByte, 0, configurable, 6 + data.length, keyByte.length);
        }
        byte[]enctryResult = transport.exchange(total,configurable,4000,true);
        if (enctryResult == null||enctryResult[0] == ERROR_RESPONSE){
            throw new DeviceRTException(-103,"Encryption data failure,res="+(enctryResult==null?"null":InnerUtils.hexString(enctryResult)));
        }

        transport.reset();
        if (!Arrays.equals(new byte[]{enctryResult[0],enctryResult[1]},new byte[]{})) {
            throw new DeviceRTException(-103,"Encrypt data failure,res="+(enctryResult==null?"null":InnerUtils.hexString(enctryResult)));
        }
        if (Arrays.equals(new byte[]{enctryResult[4],enctryResult[5]},new byte[]{0x30,0x30})){
            byte[] enctryLen = new byte[2];
            System.arraycopy(enctryResult,6,enctryLen,0,2);
            byte[] enctryFinalLen = new byte[InnerUtils.bytesToInt(enctryLen, 0,2,true)];
            System.arraycopy(enctryResult,8,enctryFinalLen,0,InnerUtils.bytesToInt(enctryLen, 0,2,true));
            return enctryFinalLen;
        }else {
            logger.error("encryptOverseas Enctyption data error.");
            String answerCode = new String(new byte[]{enctryResult[4], enctryResult[5]});
            String errorInfo = null;
            if ("02".equals(answerCode)) {
                errorInfo = "General error";
            } else if ("42".equals(answerCode)) {
                errorInfo = "bad key tag";
            } else if ("43".equals(answerCode)) {
                errorInfo = "bad key index";
            } else if ("45".equals(answerCode)) {
                errorInfo = "bad data length ";
            }else {
                errorInfo="Error";
            }
            logger.error("[encryptOverseas] errorInfo:" + errorInfo);
            throw new DeviceRTException(-103, "Encrypt data failure: AnswerCode = " + answerCode + "ERROR = " + errorInfo
                    + ",res=" + (enctryResult == null ? "null" : InnerUtils.hexString(enctryResult)));
        }

    }
    //激活密钥
    private boolean activateAndLoadWorkingKey(int desMode, int groudId, int indexNo){
        logger.debug("[activeAndLoadWK] desMode:"+desMode+";nGroupNo:"+groudId+";nSerialNo:"+indexNo);

        if(desMode==49){
            if(indexNo==0XC7){
                activeWorkingKey(49,groudId,this.defaultSerialNo);
            }
            else
                activeWorkingKey(49,groudId,indexNo);
        }
        else if(desMode==50){
            if(indexNo==0XC7){
                activeWorkingKey(50,groudId,this.defaultSerialNo);
            }
            else
                activeWorkingKey(50,groudId,indexNo);
        }
        if(indexNo==0XC7){
            logger.debug("[activeAndLoadWK] load DATAENCRY Workingkey begin");

            String dataWK =this.readWorkingKey(groudId,desMode==49 ? "DATAENCRY":"DATAENCRY_SM4");
            if (dataWK == null||dataWK.length()==0) {
                logger.error("Don`t exist the workingkey");
                return false;
            }
            if(!this.loadWorkingKey2(desMode, groudId, this.defaultSerialNo, InnerUtils.hex2byte(dataWK), WorkingKeyType.TRACK)){
                logger.error("[activeAndLoadWK] Encryption failure. Don`t exist the workingkey");
                return false;
            }
            logger.debug("[activeAndLoadWK] loadWorkingkey end");
        }
        else if(indexNo==this.defaultSerialNo){
            logger.debug("[activeAndLoadWK] loadWorkingkey begin");
            //装载工作密钥,根据算法类型读取对应的track密钥
            String pinWK =this.readWorkingKey(groudId,desMode==49 ? "TRACK":"TRACK_SM4");
            if (pinWK == null||pinWK.length()==0) {
                logger.error("[activeAndLoadWK] Don`t exist the workingkey");
                return false;
            }
            if(!this.loadWorkingKey2(desMode, groudId, this.defaultSerialNo, InnerUtils.hex2byte(pinWK), WorkingKeyType.TRACK)){
                logger.error("[activeAndLoadWK] Encryption failure. Don`t exist the workingkey");
                return false;
            }
            logger.debug("[activeAndLoadWK] loadWorkingkey end");
        }

        //激活工作密钥
        if(indexNo==0XC7){
            indexNo=this.defaultSerialNo;
        }
        return activeWorkingKey(desMode, groudId, indexNo);
    }

}
