package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import android.util.Log;
import com.newland.ndk.NdkApiManager;
import com.newland.ndk.structs.ST_SEC_RSA_KEY;
import com.newland.sdk.me.utils.PropertiesUtils;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.externalPin.MacExtParams;
import com.newland.sdk.module.externalPin.MessageExtParams;
import com.newland.sdk.module.externalPin.PinpadExtParams;
import com.newland.sdk.module.externalPin.PinpadInitExtParams;
import com.newland.sdk.module.font.FontUtils;
import com.newland.sdk.module.pin.AccountInputType;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.CipherExtParams;
import com.newland.sdk.module.pin.CipherMode;
import com.newland.sdk.module.pin.CipherResult;
import com.newland.sdk.module.pin.KeyManagement;
import com.newland.sdk.module.pin.KeyType;
import com.newland.sdk.module.pin.LoadDuktpExtParams;
import com.newland.sdk.module.pin.LoadKeyMode;
import com.newland.sdk.module.pin.LoadMKExtParams;
import com.newland.sdk.module.pin.MacResult;
import com.newland.sdk.module.pin.PinInputListener;
import com.newland.sdk.module.pin.WorkingKeyType;
import com.newland.sdk.module.serialport.Baudrate;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.module.swiper.MSDAlgorithmType;
import com.newland.sdk.mtype.DeviceInvokeException;
import com.newland.sdk.mtype.DeviceRTException;
import com.newland.sdk.mtype.ModuleType;
import com.newland.sdk.mtype.ProcessTimeoutException;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.AbstractDeviceModule;
import com.newland.sdk.mtypex.DeviceHandle;
import com.newland.sdk.utils.ISOUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// External pinpad module driven over a serial link.
/**
 * Pinpad module that drives an external pinpad over a PinpadSerialLink. Nearly every operation
 * branches on the model: SP uses the helper commands below, while SP_OVERSEAS builds two-letter
 * command frames itself.
 * <p>
 * Drives an external pinpad over a serial link; every operation branches on model, and SP and
 * SP_OVERSEAS use different command sets and key-index rules.
 * <p>
 * Drives an external pinpad over a serial link. Only PinpadModel.SP_OVERSEAS builds its own
 * command frames here; showMessage rejects SP, and PIN entry on SP is delegated to startPinInput.
 */
public class ExternalPinInput extends AbstractDeviceModule implements ExtPinpadModule {

    // 截取后的显示内容及其显示宽度
    private class DisplayLine {
        /**
         * Result of fitToDisplayWidth: text is the cut string and code is the number of display
         * columns it takes, with wide characters counting 2. showMessage sends code as the line's
         * length byte, so it is a column count and not a character code or a byte count.
         */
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

    private class LabeledValue {
        private String label;
        private int value;

        public LabeledValue(String label, int value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public int getValue() {
            return value;
        }
    }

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

    private static final byte TYPE_TWO = 2;
    private static final byte TYPE_THREE = 3;
    // 应答异常
    private static final byte ERROR_RESPONSE = 21;
    /**
     * Default maximum PIN length used when no PinpadExtParams is given: startExternalPlainPinInput
     * and the worker thread in startExternalPinInput both build their defaults with a minimum of 0
     * and this maximum of 6.
     */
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
    private PinpadSerialLink transport;//传输层 SPXXX 串口
    //密码键盘类型
    private PinpadModel model = PinpadModel.SP;//外接设备型号 默认为SP (define Default model)
    private DeviceLogger logger = DeviceLoggerFactory.getLogger("MEExternalPinInput");
    private static final String PARAMETER_FILE_DIR = "data" + File.separator + "share" + File.separator + "ParameterFile" + File.separator;
    /**
     * Parameters passed to init; isRestructureCommand reads them and answers true whenever init
     * has not been called or was given null.
     */
    private PinpadInitExtParams initParams;
    /**
     * Parameters of the latest startExternalPinInput call, written before its worker thread starts
     * and read by that thread; the worker replaces null with defaults that depend on whether a PAN
     * was supplied, and stores the default back here.
     */
    private PinpadExtParams pinpadParams;

    /**
     * Used by KeyFileStore in readWorkingKey and writeWorkingKey and by FontUtils in the string
     * form of showMessage; only the two-argument constructor sets it, so with the one-argument
     * constructor those paths have no context to work with.
     */
    private Context context;
    private static final int DEFAULT_GROUP_NO = 1;
    /**
     * Serial number under which SP MAC keys are loaded by loadWorkingKey and activated by calcMac
     * and calculateMac. It starts at 1 and the shown code only reads it, so MAC work uses serial 1
     * while PIN, track and data keys use defaultSerialNo.
     */
    private static int defaultGroupNo = DEFAULT_GROUP_NO;
    /**
     * Serial number used for track-data encryption, and the usage tag unless the caller's flag is
     * 199.
     * <p>
     * Static, so it is shared by all instances; the shown code only reads it, so it stays 0 and
     * the SP path always uses working key index 0 unless 0xC7 is requested.
     */
    private static int defaultSerialNo=0;
    //current main key index
    private int currentIndex=-1;
    //History main key index
    private int lastMasterIndex=-1;
    //current working key group No
    private int groupIndex=-1;
    // current working key type;
    /**
     * 当前工作密钥类型
     */
    private WorkingKeyType workingKeyType=null;
    /**
     * Only read here. With 1, calcMac sends every algorithm through calculateMac and calculateMac
     * takes the XOR-and-split branch for algorithm 5; with 0, algorithm 5 in calculateMac uses
     * plain chaining over 16-byte blocks.
     */
    private int calcMode=0;

    /**
     * Holds the version string read by getVersion.
     */
    private String cachedVersion;
    /**
     * PAN handed from startExternalPinInput to its worker thread; the SP_OVERSEAS branch replaces
     * null or empty with sixteen '0' characters and sends it as text inside the PIN request, while
     * the SP branch passes it to startPinInput unchanged.
     */
    private String cachedPan;

    /**
     * Leaves transport and context null and model at its SP default; any method that sends to the
     * pinpad or reads the key file needs the fields that the two-argument constructor sets.
     */
    public ExternalPinInput(DeviceHandle deviceHandle) {
        super(deviceHandle);
    }

    /**
     * Creates the serial link for this device and copies the model the link reports, so the
     * model-specific branches are chosen correctly even before init runs.
     */
    public ExternalPinInput(DeviceHandle deviceHandle, Context context) {
        super(deviceHandle);
        this.context=context;
        transport =PinpadSerialLink.create(deviceHandle,context);
        model= transport.getModel();
    }


    /**
     * XOR of data[from] through data[to], both ends included; encryptByPinpad runs it over the
     * command bytes and payload of its frame. For {0x36, 0x01, 0xFF} the result is 0x36 ^ 0x01 =
     * 0x37, then 0x37 ^ 0xFF = 0xC8. With from equal to to the result is that single byte.
     */
    private static final byte xorChecksum(byte[] data, int from, int to) {
        byte result = data[from];
        for (int i = from + 1; i <= to; i++) {
            result = (byte) ((result ^ data[i]) & 0xff);
        }
        return result;
    }

    /**
     * Whether version is reference or later, their numbers compared in turn: "V3.2.9" comes before
     * "V3.2.18" and "V3.10.0" after it. False for a null version.
     */
    private static boolean isVersionAtLeast(String version, String reference) {
        if (version == null) {
            return false;
        }
        // Drops any leading non-digit prefix such as 'V' and splits on every run of non-digits, so
        // 'V3.2.18' gives ["3", "2", "18"] and 'V04.00.03' gives ["04", "00", "03"].
        String[] have = version.replaceFirst("^\\D+", "").split("\\D+");
        String[] need = reference.replaceFirst("^\\D+", "").split("\\D+");
        // Runs over the longer list; a part missing on one side counts as empty. 'V3.2' and
        // 'V3.2.0' therefore compare equal, because '0' also becomes empty once its leading zeros
        // are removed.
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            String a = i < have.length ? have[i].replaceFirst("^0+", "") : "";
            String b = i < need.length ? need[i].replaceFirst("^0+", "") : "";
            // With leading zeros gone, a longer digit run is the larger number, and runs of equal
            // length compare as text, which then matches numeric order: '9' against '18' gives 1 -
            // 2 < 0, so 'V3.2.9' is older than 'V3.2.18', and 'V04.00.03' equals 'V4.0.3'.
            int order = a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
            if (order != 0) {
                return order > 0;
            }
        }
        // Every part matched, so a version equal to the reference counts as at least the
        // reference.
        return true;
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
        // Walks the characters, subtracting each one's width from the 16 columns left, and stops
        // at the first character that does not fit; pos counts the characters taken and becomes
        // the cut point.
        char[] chars = oDispStr.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // A char whose binary form needs more than 8 bits, that is any value above 0xFF,
            // counts as wide and takes 2 columns; values up to 0xFF take 1.
            if ((Integer.toBinaryString(chars[i]).length() > 8)) {
                //中文不是最后一个
                if (DISP_SCREEN_WIDTH - left >= DISP_NOTLAST_MAX_WIDTH) {
                    // Once 15 or more columns are used a wide char cannot get the two it needs, so
                    // the cut happens before it; with 14 used it still fits and brings the total
                    // to 16.
                    break;
                }
                left -= 2;
            } else {
                // A narrow char still fits as long as at least one column is left.
                if (left <= 0) {
                    break;
                }
                left -= 1;
            }
            pos++;
        }
        // Example: 'AB' followed by eight wide chars uses 2 columns for A and B, then 2 more for
        // each of seven wide chars to reach 16; the eighth is refused, so the text keeps 9
        // characters and code is 16. Fifteen narrow chars followed by a wide one stop at 15
        // columns and 15 characters.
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
    private CipherResult encryptCbcByPinpad(int desMode, int groudId, int indexNo, byte[] pSrc, CipherExtParams cipherParams) {
        // Whatever the caller passes, the working key used is the one at defaultSerialNo, the
        // serial into which activateAndLoadWorkingKey loads the TRACK key from the key file.
        indexNo=defaultSerialNo;
        // For the 0x32 that encrypt passes, this reads TRACK_SM4 for the master index from the key
        // file, loads it into the pinpad and activates it; a missing key makes the method return
        // null before any data is sent.
        if(!activateAndLoadWorkingKey(desMode, groudId, indexNo)) {
            logger.error("[encryptSm4WithCBC] activeAndLoadWK failed");
            return null;
        }
        // A null from the link's wrap of the plain data, or from its hex form, ends the call with
        // null before any request goes out.
        if(transport.wrap(pSrc) == null || InnerUtils.hexString(transport.wrap(pSrc)) == null){
            return null;
        }
        //CBC算法
        //SM4加密一块数据的时候，输入数据是要加密的密文的长度，一般为16的倍数
        //没有分包的话，加密的第一个初始向量从外界取得
        byte[] cbcIv = cipherParams.getCbcInit();
        // Each request is the current IV followed by data, so the IV's length shifts every data
        // offset below; encrypt supplies 16 zero bytes when the caller gave no IV.
        int conLen = 16;
        int len = pSrc.length;
        // Rounds the length up to a whole number of 16-byte blocks: 33 bytes give (33 + 15) / 16 *
        // 16 = 48, while 32 stay 32.
        int abLen = (len + conLen - 1) / conLen * conLen;
        int reqDataLen = abLen;
        int splitLen = 4000;
        //SUM4算法加密时是一组数据，所以需要把数据长度变为16的倍数，未加密时的最大数据
        int quotientNum = reqDataLen / splitLen;
        // With the 4000-byte split, 8048 padded bytes give quotientNum 2 and remainder 48: two
        // full requests and one of 48 bytes. Exactly 4000 gives one full request and no tail.
        int remainder = reqDataLen % splitLen;
        logger.debug(quotientNum+"");
        long startTime = System.currentTimeMillis();
        int i;
        byte[] chunkRequest = null;
        byte[] paddedData = null;
        // Inputs of 4000 padded bytes or more are chained across several requests; anything
        // smaller goes in one request in the else branch.
        if (quotientNum >= 1) {

            chunkRequest = new byte[splitLen + cbcIv.length];
            paddedData = new byte[reqDataLen];
            byte[] encrypted = new byte[abLen];
            // Zero bytes fill the gap between the input end and the 16-byte boundary, e.g. bytes
            // 33 to 47 for a 33-byte input.
            Arrays.fill(paddedData, (byte) 0x00);
            System.arraycopy(pSrc, 0, paddedData, 0, pSrc.length);
            for (i = 0; i < quotientNum; i++) {
                logger.debug(i + "1");
                // Each chunk request is the current IV then 4000 data bytes, sent with algorithm
                // byte 50 to encryptByPinpad, which adds the frame header, checksum and end byte.
                System.arraycopy(cbcIv, 0, chunkRequest, 0, cbcIv.length);
                System.arraycopy(paddedData, i * splitLen, chunkRequest, cbcIv.length, splitLen);
                byte[] resPongSM4 = encryptByPinpad(50, groudId, indexNo, chunkRequest);
                // Only the first 4000 bytes of each reply are kept, written at this chunk's
                // position in the output.
                System.arraycopy(resPongSM4, 0, encrypted, i * splitLen, splitLen);
                // The last 16 bytes of the reply become the IV of the next request, which
                // continues the CBC chain across request boundaries instead of restarting it.
                cbcIv = new byte[16];
                System.arraycopy(resPongSM4, resPongSM4.length - cbcIv.length, cbcIv, 0, cbcIv.length);
                logger.debug(ISOUtils.hexString(cbcIv) + "");
            }
            if (remainder != 0) {
                logger.debug(i+"");
                // The tail request carries the IV and only the remaining bytes, which are already
                // a multiple of 16 because the total was padded.
                chunkRequest = new byte[cbcIv.length + remainder];
                System.arraycopy(cbcIv, 0, chunkRequest, 0, cbcIv.length);
                System.arraycopy(paddedData, i * splitLen, chunkRequest, cbcIv.length, remainder);
                byte[] resPongSM4 = encryptByPinpad(50, groudId, indexNo, chunkRequest);
                System.arraycopy(resPongSM4, 0, encrypted, i * splitLen, remainder);
            }
            long endTime = System.currentTimeMillis();
            logger.debug((endTime - startTime)+""+ISOUtils.hexString(encrypted));
            return new CipherResult(encrypted, null);
        } else {
            // Single request: IV followed by the input, with the zero padding supplied by sizing
            // the array to the padded length; 20 input bytes with a 16-byte IV make 16 + 32 = 48
            // bytes.
            byte[] request = new byte[reqDataLen + cbcIv.length];
            Arrays.fill(request, (byte) 0x00);
            int cbcIvLen = cbcIv.length;
            System.arraycopy(cbcIv, 0, request, 0, cbcIvLen);
            System.arraycopy(pSrc, 0, request, cbcIvLen, pSrc.length);
            byte[] resPongSM4 = encryptByPinpad(50, groudId, indexNo, request);
            long endTime = System.currentTimeMillis();
            logger.debug((endTime - startTime)+""+ISOUtils.hexString(resPongSM4));
            // The whole reply of encryptByPinpad is returned as the cipher text, without trimming
            // it to the padded length as the chunked path does.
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
        // Looks up one stored working key as hex text for the given master index and key name; the
        // result is null when the file has no record for the index or the record holds nothing
        // under that name.
        logger.debug("[keyFileRead] masterKeyIndex"+masterKeyIndex+"wkType:"+wkType+"context:"+context.getPackageName());
        //转换成String用来搜索hashmap，因为key是String
        String masterIndex = String.valueOf(masterKeyIndex);

        //读取密钥文件，保存成map
        KeyFileStore keyFileStore = new KeyFileStore(context);
        // A new KeyFileStore loads the whole file on every call, so a key written by
        // writeWorkingKey is seen on the next read; records are keyed by the master index as
        // decimal text, e.g. 5 becomes "5".
        Map<String, WorkingKeyRecord> recordMap = keyFileStore.load();
        //读取密钥文件
        WorkingKeyRecord wkRecord = recordMap.get(masterIndex);
        //key值若为空，直接返回null
        if(wkRecord == null){
            return null;
        }
        //key值非空，需要根据不同key类型调用相应get方法获取
        String wk = null;
        // Six names are readable: PIN, PIN_SM4, TRACK, TRACK_SM4, DATAENCRY and DATAENCRY_SM4. MAC
        // and MAC_SM4, which writeWorkingKey stores, and any other name fall through and return
        // null.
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
    /**
     * Plain-text PIN entry on an SP pinpad, run in the calling thread: it sets the PIN length
     * limits, starts input, then reads a status byte, a length byte and the PIN bytes in turn,
     * reporting the outcome through the listener rather than by return value or exception.
     */
    private void startExternalPlainPinInput(int timeout,final PinInputListener listener,PinpadExtParams pinpadExtParams){
        PinpadExtParams pinpadParams;
        // Without params the limits are 0 to DEFAULT_PIN_MAX_LEN (6).
        if (pinpadExtParams == null){
            pinpadParams =new PinpadExtParams(0,DEFAULT_PIN_MAX_LEN);
        }else {
            pinpadParams = pinpadExtParams;
        }
        // Only SP is accepted; other models throw before any command is sent.
        if(model != PinpadModel.SP){
            throw new UnsupportedOperationException("The overseas of sp100 does not support this method");
        }
        // The length limits are set before input starts; a failure is reported through onError and
        // nothing else is sent.
        if (!setPinLen(pinpadParams.getInputMinLen(),pinpadParams.getInputMaxLen())){
            logger.error("[startExternalPlainPinInput]Set pin length failure");
            listener.onError(-1, "Set pin length failure.");
            return;
        }
        //获取明文密码 AA
        byte[] cmd = new byte[] { };
        // Wait time is the entry timeout in milliseconds plus one second of margin: a timeout of
        // 30 gives 31000 ms, used for the start command and for the first status read.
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
                // Only the first two bytes of timeBytes are used, placed in the final read request
                // next to the two length bytes.
                byte[]timeBytes = PinpadSerialLink.randomBytes(5000);
                byte[]response3=transport.receive(new byte[]{},2000);
                //返回02说明初始化成功，可以从PINPad中获取明文密码
                if (Arrays.equals(new byte[] {response3[response3.length-1]}, new byte[] {0x02})) {
                    byte[] response4 = transport.receive(new byte[]{}, 2000);
                    // The PIN length is the last byte of the next reply; it sizes the copy below,
                    // and onFinish receives len / 2 as the length, so 12 bytes are reported as 6.
                    byte len = response4[response4.length - 1];
                    logger.debug("[startExternalPlainPinInput]Password length:"+len);
                    byte[]lenBytes = PinpadSerialLink.randomBytes(len);
                    byte[]response5=transport.receive(new byte[]{(byte) 0xC0,(byte)0x02, timeBytes[0], timeBytes[1], lenBytes[0], lenBytes[1]},2000);
                    logger.debug("[startExternalPlainPinInput]Get plain pin ，result length:"+(response5==null ? "null": String.valueOf(response5.length)));
                    //callback plain
                    //select right bytes according the pin length
                    byte[]pinByte = new byte[len];
                    // The PIN is taken from the tail of the reply, the last len bytes whatever
                    // precedes them.
                    System.arraycopy(response5,response5.length-len,pinByte,0,len);
                    // derivePin is called twice, once for the callback and once for the log line,
                    // which shows only *** or null.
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
            // fillInStackTrace returns the exception itself, so this tests e's own class. The
            // reader is reset before any callback runs; a ProcessTimeoutException becomes
            // onTimeout and anything else onError with its message.
            boolean isTimeOut= e.fillInStackTrace() instanceof ProcessTimeoutException;
            resetReader();
            if(isTimeOut){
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
        // Stores one working key as hex text for a master index while keeping the other keys of
        // that index, and returns whether the store saved the file; the log shows the key only as
        // *** or null.
        logger.debug("[keyFileWriter] masterKeyIndex:"+masterKeyIndex+";wkType:"+wkType+";data"+(data==null?"null":"***"));
        //读取密钥文件，保存成map
        KeyFileStore keyFileStore = new KeyFileStore(context);
        // Read-modify-write of the whole file: the record for the index is fetched, one field
        // replaced and the full map saved back, so every other index is written out unchanged.
        Map<String,WorkingKeyRecord> recordMap = keyFileStore.load();
        //读取该主密钥对应的密钥集合
        WorkingKeyRecord    wkRecord = recordMap.get(String.valueOf(masterKeyIndex));
        // A master index with no record yet gets a fresh one.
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

        // The index is written into the record and used as its map key, both as decimal text,
        // matching the lookup in readWorkingKey.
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
    private boolean loadEncryptedMasterKey(AlgorithmMode type, byte[] key, int mkIndex, int mainKeyType){
        // Loads an encrypted master key on SP: clears the index, activates it, then sends the key
        // frame and reads a status. Indexes outside 0 to 167 and the AES mode throw
        // DeviceInvokeException; clear, activation and link failures return false.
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
        System.arraycopy(new byte[]{0x0D,0x0A},0,cmd,4+compleChk.length+compleKey.length,2);


        // exchange sends the frame, then receive reads the status reply; only a last byte of 0xAA
        // counts as stored, anything else is logged and returns false.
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
        // One SP_OVERSEAS encrypt or decrypt request with command bytes 0x38 0x30, returning the
        // data field of a 0x38 0x31 reply. Every failure throws DeviceRTException with code -103,
        // so callers never get null from it.
        byte[]total = new byte[]{0x38,0x30 };
        // Body size is 6 bytes plus data, plus keyByte when present: first byte (the caller's
        // working key index), operation, 2-byte length, data, a flag, a zero byte, then keyByte.
        byte[]configurable = new byte[(keyByte==null?data.length+6:data.length+keyByte.length+6)];
        //正向加密
        configurable[0] = (byte)mode;
        // Operation byte: encrypt with keyByte 1, encrypt without 2, decrypt with keyByte 3,
        // decrypt without 4. Callers here pass the CBC IV as keyByte for CBC and null for ECB, so
        // this choice is what separates the two modes.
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
        // The flag after the data is 1 when no keyByte follows and 0 when one does.
        configurable[4+data.length] = (byte)(keyByte==null?1:0);
        System.arraycopy(new byte[]{00},0,configurable,4+data.length+1,1);
        if(keyByte != null) {
            System.arraycopy(keyByte, 0, configurable, 6 + data.length, keyByte.length);
        }
        // 4000 ms timeout; a null reply or a first byte equal to ERROR_RESPONSE (21) throws at
        // once, before reset.
        byte[]enctryResult = transport.exchange(total,configurable,4000,true);
        if (enctryResult == null||enctryResult[0] == ERROR_RESPONSE){
            throw new DeviceRTException(-103,"Encryption data failure,res="+(enctryResult==null?"null":InnerUtils.hexString(enctryResult)));
        }

        // reset runs as soon as a usable reply is in, before any field is checked, so each exit
        // below, success or throw, follows it.
        transport.reset();
        // Layout of a valid reply: bytes 0-1 the reply code, bytes 4-5 the answer code where 0x30
        // 0x30 is success, bytes 6-7 the result length, and the result from byte 8.
        if (!Arrays.equals(new byte[]{enctryResult[0],enctryResult[1]},new byte[]{0x38,0x31})) {
            throw new DeviceRTException(-103,"Encrypt data failure,res="+(enctryResult==null?"null":InnerUtils.hexString(enctryResult)));
        }
        if (Arrays.equals(new byte[]{enctryResult[4],enctryResult[5]},new byte[]{0x30,0x30})){
            byte[] enctryLen = new byte[2];
            System.arraycopy(enctryResult,6,enctryLen,0,2);
            byte[] resultData = new byte[InnerUtils.bytesToInt(enctryLen, 0,2,true)];
            System.arraycopy(enctryResult,8,resultData,0,InnerUtils.bytesToInt(enctryLen, 0,2,true));
            return resultData;
        }else {
            logger.error("encryptOverseas Enctyption data error.");
            // Known answer codes get a text for the exception message; any answer other than
            // success throws, known or not.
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
        // Prepares the SP pinpad for an operation by indexNo: 0xC7 (199) loads the DATAENCRY key
        // from the key file, an indexNo equal to defaultSerialNo loads the TRACK key, and any
        // other value only activates. The result is that of the final activation, or false when
        // the key is missing or its load fails.
        logger.debug("[activeAndLoadWK] desMode:"+desMode+";nGroupNo:"+groudId+";nSerialNo:"+indexNo);

        // Only desMode 49 and 50 get this first activation, with 0xC7 mapped to defaultSerialNo;
        // its result is ignored, and loadWorkingKey2 activates again before sending the key.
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
        // Both branches load into serial defaultSerialNo with type TRACK. Names without the SM4
        // suffix are used only for desMode 49, so 0x32 and any other value read the SM4 names.
        if(indexNo==0XC7){
            logger.debug("[activeAndLoadWK] load DATAENCRY Workingkey begin");

            // An empty or missing DATAENCRY entry returns false before anything is loaded.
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
            // Same rule for the TRACK key: nothing stored for this master index means false.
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
            // The last activation addresses the serial the key was loaded into: (49, 3, 0xC7) ends
            // with activeWorkingKey(49, 3, 0), while (49, 3, 1), as calcMac uses, loads nothing
            // from the file and only activates serial 1.
            indexNo=this.defaultSerialNo;
        }
        return activeWorkingKey(desMode, groudId, indexNo);
    }

	
	//get data encrypted result by pinpad
	private byte[] encryptDukpt(int dukptIndex, byte[] encryptData, byte[] vectorData, boolean encrypt){
		// One SP_OVERSEAS DUKPT encrypt or decrypt request with command '7e', returning the data
		// field of a '7f' reply; every failure throws DeviceRTException -103, so the result is
		// never null.
		logger.debug("[encryptDukptOverseas] dukptIndex:"+dukptIndex + ";input:"+
				(encryptData == null ? null : ISOUtils.hexString(encryptData)) + ";cbcInit：" +
				(vectorData == null ? null : ISOUtils.hexString(vectorData)));
		byte[] reqData = null;
		byte mode = 0x00;
		if(vectorData != null) {
			// Body: key index, 0x04, mode, 2-byte length, data, then the IV if given: 5 bytes plus
			// data plus IV.
			reqData = new byte[5 + encryptData.length + vectorData.length];
		}else {
			reqData = new byte[5 + encryptData.length];
		}

		reqData[0] = (byte) dukptIndex;
		reqData[1] = 0x04;
		// Mode byte: encrypt with IV 0x01, encrypt without 0x02, decrypt with IV 0x03, decrypt
		// without 0x04, the same scheme as encryptOverseas.
		if (encrypt) {
			if(vectorData == null) {
				mode = 0x02;
			}else {
				mode = 0x01;
			}
		} else {
			if(vectorData != null) {
				mode = 0x03;
			}else {
				mode = 0x04;
			}
		}
		reqData[2] = mode;

		byte[] temp = InnerUtils.intToBytes(encryptData.length, 2, true);
		System.arraycopy(temp, 0, reqData, 3, temp.length);
		System.arraycopy(encryptData, 0, reqData, 5, encryptData.length);
		if(vectorData != null) {
			System.arraycopy(vectorData, 0, reqData, 5 + encryptData.length, vectorData.length);
		}

		 byte[] cmd = new byte[] { '7', 'e' };
		//invoke method by transport
		byte[]  rsp = transport.sendCommand(cmd, reqData, 4000, true);
		// A null reply or a first byte of 21 throws before sendAck; every other reply is
		// acknowledged, even one that then fails the checks below.
		if (rsp == null || rsp[0] == ERROR_RESPONSE) {
			throw new DeviceRTException(-103,
					"dukpt Encryption data failure,res=" + ((rsp != null) ? InnerUtils.hexString(rsp) : "null"));
		}
		//acknowledge the response
		transport.sendAck();
		logger.debug("[encryptDukptOverseas]dukpt encry/decry rspCode:" + ((rsp != null) ? ISOUtils.hexString(rsp) : null));
		// A valid reply has '7f' in bytes 0-1, the answer code in bytes 3-4, the result length in
		// bytes 5-6 and the result from byte 7.
		if (rsp.length >= 5 && Arrays.equals(new byte[] { rsp[0], rsp[1] }, new byte[] { '7', 'f' })) {
			if (Arrays.equals(new byte[] { rsp[3], rsp[4] }, new byte[] { '0', '0' })) {
				if (rsp.length < 7) {
					throw new DeviceRTException(-103,
							"Encrypt data failure,res=" + InnerUtils.hexString(rsp));
				}
				byte[] temp1 = new byte[2];
				System.arraycopy(rsp, 5, temp1, 0, temp1.length);
				int dataLen = InnerUtils.bytesToInt(temp1, 0, 2, true);
				// The declared length must fit in the bytes received: a 20-byte reply allows at
				// most 13 result bytes, and anything larger or negative throws instead of copying
				// past the end.
				if (dataLen < 0 || dataLen > rsp.length - 7) {
					throw new DeviceRTException(-103,
							"Encrypt data failure,res=" + InnerUtils.hexString(rsp));
				}
				byte[] result = new byte[dataLen];
				System.arraycopy(rsp, 7, result, 0, dataLen);
				return result;
			}else {
				logger.error("dukpt Enctyption data error.");
				//pinpad return error info
				String errorCode = new String(new byte[] { rsp[3], rsp[4] });
				String errorInfo = "Error";
				if("02".equals(errorCode)) {
					errorInfo = "General error";
				}else if("03".equals(errorCode)) {
					errorInfo = " Invalid param error";
				}else if("01".equals(errorCode)) {
					errorInfo = "bad key index";
				}else if("04".equals(errorCode)) {
					errorInfo = " Data len error";
				}else {
					errorInfo = "Error";
				}
				logger.error("[encryptDukptOverseas]errorInfo:"+errorInfo);
				throw new DeviceRTException(-103, "Encrypt data failure: AnswerCode = " + errorCode +
						"ERROR = " + errorInfo +
						",res=" + ((rsp != null) ? InnerUtils.hexString(rsp) : "null"));
			}
		} else {
			throw new DeviceRTException(-103,
					"Encrypt data failure,res=" + ((rsp != null) ? InnerUtils.hexString(rsp) : "null"));
		}
	}

	/**
	 * SP_OVERSEAS SM4 encrypt or decrypt with command '7m' and reply '7n'. The body is key index,
	 * mode, 2-byte length, data and optional IV, 4 bytes plus data plus IV, without the 0x04 byte
	 * encryptDukpt sends; the mode follows the same four values and the reply is checked the same
	 * way.
	 */
	private byte[] encryptSm4(int dukptIndex, byte[] encryptData, byte[] vectorData, boolean encrypt) {
		byte[] reqData = null;
		byte mode = 0x00;

		if(vectorData != null) {
			reqData = new byte[4 + encryptData.length + vectorData.length];
		}else {
			reqData = new byte[4 + encryptData.length];
		}

		reqData[0] = (byte) dukptIndex;
		if (encrypt) {
			if(vectorData == null) {
				mode = 0x02;
			}else {
				mode = 0x01;
			}
		} else {
			if(vectorData != null) {
				mode = 0x03;
			}else {
				mode = 0x04;
			}
		}
		reqData[1] = mode;

		byte[] temp = InnerUtils.intToBytes(encryptData.length, 2, true);
		System.arraycopy(temp, 0, reqData, 2, temp.length);
		System.arraycopy(encryptData, 0, reqData, 4, encryptData.length);
		if(vectorData != null) {
			System.arraycopy(vectorData, 0, reqData, 4 + encryptData.length, vectorData.length);
		}


		byte[] rsp = transport.sendCommand(new byte[] { '7', 'm' }, reqData, 4000, true);
		if (rsp == null || rsp[0] == ERROR_RESPONSE) {
			throw new DeviceRTException(-103,
					"Encryption data failure,res=" + ((rsp != null) ? InnerUtils.hexString(rsp) : "null"));
		}
		transport.sendAck();// acknowledge the response
		if (rsp.length >= 5 && Arrays.equals(new byte[] { rsp[0], rsp[1] }, new byte[] { '7', 'n' })) {
			if (Arrays.equals(new byte[] { rsp[3], rsp[4] }, new byte[] { '0', '0' })) {
				if (rsp.length < 7) {
					throw new DeviceRTException(-103,
							"Encrypt data failure,res=" + InnerUtils.hexString(rsp));
				}
				byte[] temp1 = new byte[2];
				System.arraycopy(rsp, 5, temp1, 0, temp1.length);
				int dataLen = InnerUtils.bytesToInt(temp1, 0, 2, true);
				// A 23-byte reply allows a declared length up to 16; larger or negative values
				// throw.
				if (dataLen < 0 || dataLen > rsp.length - 7) {
					throw new DeviceRTException(-103,
							"Encrypt data failure,res=" + InnerUtils.hexString(rsp));
				}
				byte[] result = new byte[dataLen];
				System.arraycopy(rsp, 7, result, 0, dataLen);
				return result;
			}else {
				logger.error("[encryptSm4Overseas]Enctyption data error.");
				//pinpad return error info
				String errorCode = new String(new byte[] { rsp[3], rsp[4] });
				String errorInfo = "Error";
				if("02".equals(errorCode)) {
					errorInfo = "General error";
				}else if("03".equals(errorCode)) {
					errorInfo = "Invalid param error tag";
				}else if("01".equals(errorCode)) {
					errorInfo = "bad key index";
				}else if("04".equals(errorCode)) {
					errorInfo = "bad data length ";
				}else {
					errorInfo = "Error";
				}
				logger.error("[encryptSm4Overseas] errorInfo:"+errorInfo);
				throw new DeviceRTException(-103, "Encrypt data failure: AnswerCode = " + errorCode +
						"ERROR = " + errorInfo +
						",res=" + ((rsp != null) ? InnerUtils.hexString(rsp) : "null"));
			}
		} else {
			throw new DeviceRTException(-103,
					"Encrypt data failure,res=" + ((rsp != null) ? InnerUtils.hexString(rsp) : "null"));
		}
	}
	
	/**以下为串口键盘方式*/
	
	
	/** 获取加密键盘SN
	 * 
	 * 失败返回null
	 */
	public String getSn() {
		// Runs the serial-number exchange for the current model; every exception is printed and
		// ends in null, as do the reply checks that fail.
		try {
			if (model == PinpadModel.SP) {
				byte[] request1st=new byte[] {};
				// SP: a command frame first, then a reply whose last byte must be 0x02 before the
				// length and the number are fetched.
				if (transport.sendCommand(null, request1st, 2000, true) == null) {
					logger.error("[getSn] Serial port communication failure");
					return null;
				}
				byte[] result=transport.exchange(new byte[] {}, 2000);
				if(Arrays.equals(new byte[] { result[result.length-1] }, new byte[] { 0x02 })){
					byte[] result1=transport.exchange(new byte[] {}, 2000);
					//获取sn号长度
					byte length1=result1[result1.length-1];
					byte[] snLenBytes=PinpadSerialLink.toTwoBytes(length1);
					byte[] snByte=transport.exchange(new byte[] {(byte) 0xC0,0x02,0x00,0x0A,snLenBytes[0],snLenBytes[1]}, 2000);
					// A length byte above 0x7F is negative here and, like one longer than the
					// reply, returns null rather than throwing.
					if (snByte == null || length1 < 0 || length1 > snByte.length) {
						logger.error("[getSn]The format is wrong. Bad sn length");
						return null;
					}
					byte[] sn=new byte[length1];
					System.arraycopy(snByte, snByte.length-length1, sn, 0, length1);
					byte[] finalSn=transport.hexAsciiToBytes(sn, length1);
					logger.debug("[getSn]finalSn:"+(finalSn == null ? null : InnerUtils.hexString(finalSn)));
					return finalSn == null ? "" : new String(finalSn, "");
				}
				logger.error("[getSn]The format is wrong. Not end with 02");
			} else if (model == PinpadModel.SP_OVERSEAS) {
				// SP_OVERSEAS: command '64' with no body; a null or error reply returns null, any
				// other reply is acknowledged first.
				byte[] rsp = transport.sendCommand(new byte[] { '6', '4' }, null, 2000, true);
				if (rsp == null || rsp[0] == ERROR_RESPONSE) {
					logger.error("[getSn] Serial port communication failure."
							+ "res=" + ((rsp == null) ? "null" : InnerUtils.hexString(rsp)));
					return null;
				}
				transport.sendAck();// acknowledge the response
				if (Arrays.equals(new byte[] { rsp[0], rsp[1] }, new byte[] { })) {
					byte[] temp = new byte[16];
					System.arraycopy(rsp, 3, temp, 0, 16);
					logger.debug("" + InnerUtils.hexString(temp));
					return new String(temp, "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	
	/**
	 * 密码键盘输入
	 * 上层应用调用
	 * 
	 * algorithm 加密算法（算法不同，加密前的明文密码数据也不一样）
	 * 0x31 - 3DES算法
	 * 其他 - SM4算法
	 * 
	 * minPinLen 最小密码长度
	 * 
	 * maxPinLen 最大密码长度
	 * 
	 * masterKeyIndex 主密钥使用区域（范围0~167）
	 * 
	 * pan 加密的PAN（卡号）特征字段
	 * 
	 * 
	 */
	public void startPinInput(int algorithm, int minPinLen, int maxPinLen, int masterKeyIndex, String pan,
			int timeout, PinInputListener listener) {
		// Indexes outside 0 to 167 fail through onError rather than by exception.
		if (masterKeyIndex >= 0 && masterKeyIndex <= 167) {
			
		} else {
			listener.onError(-1, "master key is beyond the scope of 0-167.");
			return;
		}
		String pinKeyName = "";
		// 0x31 selects the PIN key stored by loadWorkingKey, any other value the PIN_SM4 key; the
		// same value is then passed on as the algorithm byte for loading and activation.
		if (algorithm == 0x31) {
			pinKeyName = "PIN";
		} else {
			pinKeyName = "PIN_SM4";
		}
		String pinKey = readWorkingKey(masterKeyIndex,pinKeyName);
		if (pinKey == null || pinKey.length() == 0) {
			listener.onError(-1, "Don`t exist pin key");
			return;
		}
		// 密钥加载
		if (!loadWorkingKey2(algorithm,masterKeyIndex,defaultSerialNo,InnerUtils.hex2byte(pinKey), WorkingKeyType.PIN)) {
			listener.onError(-1, "Don`t exist pin key");
			return;
		}
		
		// The cache is cleared right after the load, so a later loadWorkingKey2 call sends its key
		// again instead of trusting this entry.
		currentIndex = -1;
		lastMasterIndex = -1;
		groupIndex=-1;
		workingKeyType = null;
		// 密钥激活
		boolean key_active=activeWorkingKey(algorithm,masterKeyIndex,defaultSerialNo);
		// 设置密码最大最小长度
		boolean pinLenRsp=setPinLen(minPinLen,maxPinLen);
		if(!key_active){
			listener.onError(-1, "Activation pin key failure.");
			return;
		}
		if(!pinLenRsp){
			listener.onError(-1, "Set pin length failure.");
			return;
		}
		
		// A null or empty PAN becomes sixteen '0' characters, long enough for the cut below.
		if (pan == null || "".equals(pan)) {
			logger.debug("[startExternalPinInput]Don't have pan.");
			pan = "0000000000000000";
		}
		logger.debug("[startExternalPinInput]All pan："+pan);

		// Keeps the 12 characters that end one before the last: for "1234567890123456" that is
		// substring(3, 15) = "456789012345". A PAN shorter than 13 characters makes substring
		// throw outside the try; startExternalPinInput turns that into onError.
		pan = pan.substring(pan.length() - 13, pan.length() - 1);
		logger.debug("[startExternalPinInput]The part of pan："+pan);
		// Frame: 0x1B 0x58 0x30, the 12 PAN characters, CR LF, 17 bytes in all.
		byte[] pan_cmd=new byte[17];
		pan_cmd[0]=0x1B;
		pan_cmd[1]=0x58;
		pan_cmd[2]=0x30;
		System.arraycopy(pan.getBytes(), 0, pan_cmd, 3, 12);
		pan_cmd[15]=0x0D;
		pan_cmd[16]=0x0A;
		//激活PIN功能
		byte[] panResp=transport.sendCommand(null, pan_cmd, timeout * 1000 + 1000, true);
		if(panResp==null){
			listener.onError(-1, "Serial port communication failure.");
			return;
		}
		
		// 设置时间
		byte[] time=PinpadSerialLink.toTwoBytes(timeout);
		try {
			byte[] resp=transport.exchange(new byte[]{(byte) 0xC0,0x02,time[0],time[1],0x00,0x01}, timeout * 1000 + 1000);
			logger.debug("[startExternalPinInput]Get pin，response:"+(resp == null ? "null" : InnerUtils.hexString(resp)));
			 
			// The last byte of the reply picks the outcome: 0x55 cancel key, 0x56 confirm with no
			// PIN, 0x02 PIN ready, 0x00 cancelled through the interface, anything else a format
			// error. A null reply falls into the cancel branch.
			if (resp != null && !Arrays.equals(new byte[] { resp[resp.length - 1] }, new byte[] { 0x55 })) {
				if (Arrays.equals(new byte[] { resp[resp.length - 1] }, new byte[] { 0x56 })) {
					logger.debug("[startExternalPinInput]Press confirmation key");
					listener.onFinish(0, new byte[0], null); // 按下多次没有输入密码 也确认
				} else {
					if (Arrays.equals(new byte[] { resp[resp.length - 1] }, new byte[] { 0x02 })) {
						// Reads the reply carrying the PIN length in its last byte, then sends a
						// read request with that length in its last two bytes.
						byte[] result=transport.exchange(new byte[]{(byte) 0xC0,0x02,time[0],time[1],0x00,0x01}, 2000);
						//获取pin长度
						byte pinLen=result[result.length-1];
						logger.debug("[startExternalPinInput]Password length"+pinLen);
						byte[] pinLen_byte=PinpadSerialLink.toTwoBytes(pinLen);
						
						resp=transport.exchange(new byte[]{(byte) 0xC0,0x02,time[0],time[1],pinLen_byte[0],pinLen_byte[1]}, 2000);
						logger.debug("[startExternalPinInput]Get pin，response:"+(resp == null ? "null" : InnerUtils.hexString(resp)));
						// No reply, or a negative or oversized length, is reported as a format
						// error before copying.
						if (resp == null || pinLen < 0 || pinLen > resp.length) {
							listener.onError(-1, "The format is wrong.");
							return;
						}
						byte[] pinByte=new byte[pinLen];
						// The PIN is the last pinLen bytes of the reply, turned into bytes by
						// hexAsciiToBytes; onFinish gets pinLen / 2 as the length.
						System.arraycopy(resp, resp.length-pinLen, pinByte, 0, pinLen);
						byte[] finalPin=transport.hexAsciiToBytes(pinByte, pinLen);
						listener.onFinish(pinLen/2, finalPin, null);
						logger.debug("[startExternalPinInput]Pin："+(transport.hexAsciiToBytes(pinByte, pinLen)==null ? "null" : InnerUtils.hexString(transport.hexAsciiToBytes(pinByte, pinLen))));
						
					} else {
						if (Arrays.equals(new byte[] { resp[resp.length - 1] }, new byte[] { 0x00 })) {
							logger.debug("[startExternalPinInput]Invoke cancel interface");
							listener.onCancel();
						}else{
							listener.onError(-1, "The format is wrong.");
						}
					}
				}
			} else {
				logger.debug("[startExternalPinInput]Press cancel key");
				listener.onCancel();
			}
		} catch (Exception e) {

			e.printStackTrace();
			e.getCause();
			// Same recovery as in startExternalPlainPinInput: reset first, then onTimeout for
			// ProcessTimeoutException and onError with the message otherwise.
			boolean isTimeOut = e.fillInStackTrace() instanceof ProcessTimeoutException;
			// 异常发生，复位 键盘MCU
			resetReader();
			if (isTimeOut) {
				listener.onTimeout();
			} else {
				listener.onError(-1, e.getMessage());
			}
		}

	}

	/**
	 * Clears a master key on SP and returns true when the status reply ends in 0xAA. A
	 * non-negative index is sent as 0x1B 0x52, the two bytes bytesToHexAscii gives for it, CR LF;
	 * a negative index sends an empty frame instead, which is how deleteAllKeys calls it with -1.
	 */
	public boolean clearMainKey(int mainkeyIndex) {
		byte[] cmd;
		byte[] result=null;
		if(mainkeyIndex >= 0) {
			cmd=new byte[6];
			cmd[0]=0x1B;
			cmd[1]=0x52;
			// The index is cast to one byte first, so values above 255 wrap.
			byte[] keyIndexAux=new byte[]{ (byte) mainkeyIndex };
			byte[] temp = transport.bytesToHexAscii(keyIndexAux, keyIndexAux.length);
			System.arraycopy(temp, 0, cmd, 2, 2);
			cmd[4]=0x0D;
			cmd[5]=0x0A;
		}else {
			cmd=new byte[0];
		}
		result=transport.sendCommand(null,cmd, 2000, true);
		if(result==null){
			logger.error("[clearMainKey]Serial port communication failure");
			return false;
		}
		// The status comes from a second read after the command's own reply; a null first reply
		// returns false before it.
		byte[] resp=transport.exchange(new byte[]{}, 2000);
		if(Arrays.equals(new byte[]{ resp[resp.length-1] }, new byte[]{ (byte) 0xAA })){
			return true;
		}else{
			logger.debug("[clearMainKey]clearMainKey failure，response:"+(resp == null ? "null" : InnerUtils.hexString(resp)));
		}
		return false;
	}

	/**
	 * Sets the SP pinpad's PIN length limits: maximum with 0x1B 0x4C n CR LF, then minimum with
	 * 0x1B 0x4E n CR LF. Both values must lie in 0 to 0x1E (30), and the minimum is sent only
	 * after the maximum was answered with 0xAA.
	 */
	public boolean setPinLen(int minPinLen, int maxPinLen) {
		logger.debug("[setPinLen] minPinLen:"+minPinLen+"; maxPinLen:"+maxPinLen);
		if(minPinLen<0x00||minPinLen>0x1E||maxPinLen<0x00||maxPinLen>0x1E) {
			logger.error("[setPinLen] Parameters failure，the length of pin between 0x00 to 0x1E");
			return false;
		}
 		//设置最大密码长度
		byte[] maxCmd=new byte[5];
		System.arraycopy(new byte[]{0x1B,0x4C}, 0, maxCmd, 0, 2);
		maxCmd[2]=(byte) maxPinLen;
		System.arraycopy(new byte[]{0x0D,0x0A}, 0, maxCmd, 3, 2);
		// Each setting needs two reads: the command's reply, then a status whose last byte must be
		// 0xAA.
		byte[] result=transport.sendCommand(null,maxCmd, 2000, true);
		if(result==null){
			logger.error("[setPinLen]Serial port communication failure");
			return false;
		}
		byte[] resp=transport.exchange(new byte[]{}, 2000);
		if(Arrays.equals(new byte[]{ resp[resp.length-1] }, new byte[]{ (byte) 0xAA })){
			//设置最小密码长度
			byte[] minCmd=new byte[5];
			System.arraycopy(new byte[]{0x1B,0x4E}, 0, minCmd, 0, 2);
			minCmd[2]=(byte)minPinLen;
			System.arraycopy(new byte[]{0x0D,0x0A}, 0, minCmd, 3, 2);
			result=transport.sendCommand(null,minCmd, 2000, true);
			if(result==null){
				logger.error("[setPinLen]Serial port communication failure");
				return false;
			}
			resp=transport.exchange(new byte[]{}, 2000);
			if(Arrays.equals(new byte[]{ resp[resp.length-1] }, new byte[]{ (byte) 0xAA })){
				return true;
			}else{
				logger.error("[setPinLen]Set pin min length failure，result"+((resp == null ) ? "null" :InnerUtils.hexString(resp)));
				return false;
			}
		}else{
			logger.error("[setPinLen]Set pin max length failure，result"+((resp == null ) ? "null" :InnerUtils.hexString(resp)));
			return false;
		}
	}

	/**
	 * Activates working key serialNo under master index mainkeyIndex with algorithm byte desMode,
	 * using 0x1B 0x41 index serial mode CR LF, and returns true only when the status reply ends in
	 * 0xAA. It leaves the load cache as it is, and each value is cast to one byte.
	 */
	public boolean activeWorkingKey(int desMode,int mainkeyIndex,int serialNo) {
		logger.debug("[activeWorkingKey]:"+currentIndex + "" + lastMasterIndex + "" + groupIndex + ":" + workingKeyType);
		//密钥激活
		byte[] cmd=new byte[7];
		cmd[0]=0x1B;
		cmd[1]=0x41;
		cmd[2]=(byte) mainkeyIndex;
		cmd[3]=(byte) serialNo;
		cmd[4]=(byte) desMode;
		System.arraycopy(new byte[]{0x0D,0x0A}, 0, cmd, 5, 2);
		byte[] result=transport.sendCommand(null,cmd, 2000, true);
		if(result==null){
			logger.error("[activeWorkingKey] Serial port communication failure");
			return false;
		}
		byte[] resp=transport.exchange(new byte[]{}, 2000);
		if(Arrays.equals(new byte[]{ resp[resp.length-1] }, new byte[]{ (byte) 0xAA })){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Loads a working key into the SP pinpad at mainkeyIndex and serialNo and activates it, unless
	 * the cache shows the same desMode, master index, serial and type were the last non-MAC key
	 * loaded, in which case it returns true at once.
	 */
	public boolean loadWorkingKey2(int desMode,int mainkeyIndex,int serialNo, byte[] key,WorkingKeyType keyType) {
		logger.debug(
				"[loadWorkingKey] loadWorkingKey:" + currentIndex + "" + mainkeyIndex + "" + serialNo + ":" + workingKeyType);
		
		// The key bytes are not part of the comparison: after a successful call with (49, 3, 0,
		// key, TRACK), a second call with the same values returns true without sending.
		if (desMode == currentIndex && mainkeyIndex == lastMasterIndex && serialNo == groupIndex && keyType.equals(workingKeyType)) {
			logger.debug("[loadWorkingKey]The workingkey has been loaded.");
			return true;
		} else {
			
			// Only 8- or 16-byte keys are accepted; others return false before any traffic.
			if (key.length == 8 || key.length == 16) {

			} else {
				logger.error("[loadWorkingKey] Parameter error,the length of key isn`t 8 or 16..");
				return false;
			}
			
			//密钥激活
			activeWorkingKey(desMode,mainkeyIndex,serialNo);
			// Frame: 0x1B 0x53, master index, serial, hex length, the key as hex ASCII, CR LF; a
			// 16-byte key gives length byte 32 and 5 + 32 + 2 = 39 bytes.
			byte[] cmd=new byte[5+key.length*2+2];
			cmd[0]=0x1B;
			cmd[1]=0x53;
			cmd[2]=(byte) mainkeyIndex;
			cmd[3]=(byte) serialNo;
			cmd[4]=(byte) (key.length*2);
			byte[] temp = transport.bytesToHexAscii(key, key.length);
			System.arraycopy(temp, 0, cmd, 5, temp.length);
			cmd[5+temp.length]=0x0D;
			cmd[5+temp.length+1]=0x0A;
			byte[] result=transport.sendCommand(null,cmd, 2000, true);
			if(result==null){
				logger.error("[loadWorkingKey] Serial port communication failure");
				return false;
			}
			byte[] resp=transport.exchange(new byte[]{}, 2000);
			if(Arrays.equals(new byte[]{ resp[resp.length-1] }, new byte[]{ (byte) 0xAA })){
				// MAC keys are never cached, so every MAC load reaches the pinpad and leaves the
				// cached non-MAC entry in place.
				if (keyType != WorkingKeyType.MAC) {
					currentIndex = desMode;
					lastMasterIndex = mainkeyIndex;
					groupIndex=serialNo;
					workingKeyType = keyType;
				}
				logger.debug("[loadWorkingKey]Load workingkey success.");
				return true;
			}else{
				return false;
			}
		}
	}
	
	/**
	 * Loads a plain master key on SP. The index is cleared first and a failed clear stops the
	 * load, so a key is written only after the old one is removed; success is a last reply byte of
	 * -86, the signed value of 0xAA.
	 */
	public boolean loadMasterKey2(byte[] key, int mainkeyIndex) {
			//为了保证导入与密钥下载需要确保清除主密钥是否成功
			if(!clearMainKey(mainkeyIndex)){
				return false;
			}
			// Size 35 covers 0x1B 0x4D, the index and the 16-character check value as 32 hex ASCII
			// bytes; a 16-byte key adds 32 and CR LF adds 2, giving 69.
			byte[] cmd=new byte[35+key.length*2+2];
			cmd[0]=0x1B;
			cmd[1]=0x4D;
			cmd[2]=(byte) mainkeyIndex;
			byte[] checkValue=new byte[]{ '8','8','8','8','8','8','8','8','8','8','8','8','8','8','8','8'};
			byte[] temp = transport.bytesToHexAscii(checkValue, checkValue.length);
			System.arraycopy(temp, 0, cmd, 3, temp.length);
			byte[] keyTemp = transport.bytesToHexAscii(key, key.length);
			System.arraycopy(keyTemp, 0, cmd, temp.length+3, keyTemp.length);
			System.arraycopy(new byte[]{0x0D,0x0A}, 0, cmd, temp.length+3+keyTemp.length, 2);
			byte[] result=transport.sendCommand(null,cmd, 2000, true);
			if(result==null){
				logger.error("[loadMasterKey()]Serial port communication failure");
				return false;
			}
			byte[] resp=transport.exchange(new byte[]{}, 2000); 
			if(Arrays.equals(new byte[]{ resp[resp.length-1] }, new byte[]{-86})){
				return true;
			}else{
				return false;
			}
	}


    /**
     * Computes a MAC in one SP command: 0x1B 'T', the mode byte, the data as hex ASCII, CR LF.
     * derKeyType, nGroupNo and nSerialNo are not in the frame, so the key used is whatever was
     * last activated; calcMac activates it first.
     */
    public byte[] calcMacByPinpad(byte nCalcuMode, int derKeyType, int nGroupNo, int nSerialNo, byte[] srcData) {
        // 3 header bytes, two per data byte and CR LF: 8 data bytes give 21.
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
        // Three reads follow: a status whose last byte must be 0x02, a length byte, then a read
        // request carrying that length whose reply ends with the MAC as hex ASCII.
        byte[] reply2NdChar = transport.readReply(new byte[]{},2000);
        logger.debug("[calcMacByPinpad]calcMacX919 response code:"+(reply2NdChar == null? "null" : InnerUtils.hexString(reply2NdChar)));
        if (reply2NdChar != null && reply2NdChar.length > 0 && Arrays.equals(new byte[]{reply2NdChar[reply2NdChar.length-1]}, new byte[]{0x02})) {
            byte[] macLen = transport.readReply(new byte[]{},2000);
            if (macLen == null || macLen.length == 0) {
                return null;
            }
            byte macLenByte = macLen[macLen.length-1];
            byte[] textlen = PinpadSerialLink.lengthToBytes(macLenByte);
            byte[] macRead = new byte[]{(byte)0xC0,0x02,0x00,0x3C,textlen[0],textlen[1]};
            byte[] macLast = transport.readReply(macRead, 2000);
            logger.debug("[calcMacByPinpad]calcMacX919 result:"+(macLast == null? "null" : InnerUtils.hexString(macLast)));
            if (macLast == null) {
                return null;
            }
            byte[] macFinal = new byte[macLenByte];
            // The MAC is the last macLenByte bytes of the reply, converted by fromHexAscii; a null
            // or empty reply at any step gives null.
            System.arraycopy(macLast, macLast.length-macLenByte, macFinal, 0, macLenByte);
            logger.debug("[calcMacByPinpad]The final mac："+(transport.fromHexAscii(macFinal,macLenByte) == null? "null" : InnerUtils.hexString(transport.fromHexAscii(macFinal,macLenByte))));
            return  transport.fromHexAscii(macFinal,macLenByte);
        }
        logger.error("[calcMacByPinpad]The format is wrong. Not end with 02");
        return null;
    }

    /**
     * Encrypts data with the SP pinpad's active working key: 0x1B 'H', the algorithm byte, the hex
     * length, the data as hex ASCII, CR LF, then the same three-step read as calcMacByPinpad.
     * nGroupNo and nSerialNo only appear in the log, so the caller must activate the key first.
     */
    public byte[] desEncryptByPinpad(int derKeyType, int nGroupNo, int nSerialNo, byte[] srcData) {
        logger.debug("[proDesEncry] desMode:"+derKeyType+";nGroupNo:"+nGroupNo+";nSerialNo:"+nSerialNo+";srcValue:"+(srcData == null? null : ISOUtils.hexString(srcData)));

        // 16 data bytes give length byte 32 and a frame of 16 * 2 + 4 + 2 = 38 bytes; 8 bytes give
        // length byte 16 and 22 bytes.
        byte[] desencr = new byte[srcData.length*2+4+2];
        desencr[0] = 0x1B;
        desencr[1] = 'H';
        desencr[2] = (byte) derKeyType;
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

        if (reply2NdChar != null && reply2NdChar.length > 0 && Arrays.equals(new byte[]{reply2NdChar[reply2NdChar.length-1]}, new byte[]{0x02})) {
            byte[] derTextlen = transport.readReply(new byte[]{},2000);
            if (derTextlen == null || derTextlen.length == 0) {
                return null;
            }
            byte lenResult = derTextlen[derTextlen.length-1];
            byte[] derlen = PinpadSerialLink.lengthToBytes(lenResult);
            byte[] encryData = new byte[]{(byte)0xC0,0x02,0x00,0x3C,derlen[0],derlen[1]};
            byte[] derResult = transport.readReply(encryData,2000);
            if (derResult == null) {
                return null;
            }
            byte[] derEncryResult = new byte[lenResult];
            // The result is the last lenResult bytes of the final reply, converted by
            // fromHexAscii.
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

        // Builds a MAC on the host from single-block pinpad encryptions. Algorithm 5 with calcMode
        // 0 or 1 works on 16-byte blocks; everything else uses 8-byte blocks, where 1 chains with
        // a final step under desMode, 0 chains plainly, 3 encrypts the XOR of all blocks, and
        // other values use the XOR-and-split scheme.
        byte[] sourceBlocks = src;

        // Indexes outside 0 to 167 throw DeviceInvokeException.
        if (nSKeyNo < 0 || nSKeyNo > 167) {
           logger.error("[calMac]Parameter error, master key is beyond the scope of 0-167.");
           throw new DeviceInvokeException("The master key index is not in the 0-167.");
        }

        // Passes defaultGroupNo (1) as the serial, which is neither 0xC7 nor defaultSerialNo, so
        // nothing is read from the key file and only serial 1 is activated, the serial where
        // loadWorkingKey puts MAC keys.
        if (!activateAndLoadWorkingKey(desMode, nSKeyNo, defaultGroupNo)) {
            logger.error("[calMac]activeAndLoadWK failed");
            return null;
        }

        if (algorithm == 5){

            String srcStr;
            // The output of toBlocks16, through a hex round trip, becomes the block array; a
            // calcMode other than 0 or 1 continues to the 8-byte path with these blocks.
            srcStr = transport.toBlocks16(src)==null?null:InnerUtils.hexString(transport.toBlocks16(src));
            logger.debug("[calMac]cursorSourceBytessrc"+srcStr);
            sourceBlocks = InnerUtils.hex2byte(srcStr);
            int mode = calcMode;
            // Mode 0 is plain CBC with no IV: E(B1), then E(previous XOR Bi) for each later block,
            // returning the last 16 encrypted bytes; 48 bytes need three encryptions.
            if(mode==0){
                byte[] tempBytes = new byte[16];
                System.arraycopy(sourceBlocks,0,tempBytes,0,16);
                byte[] desByte = desEncryptByPinpad(desMode,nSKeyNo,defaultGroupNo,tempBytes);
                if(desByte == null){
                    return null;
                }
                logger.debug("[calMac]cursorSourceBytes-des"+InnerUtils.hexString(desByte)+sourceBlocks.length);

                if (sourceBlocks.length > 16) {
                    // Runs length / 16 - 1 times over blocks 2 onward: 48 bytes give 2 passes at
                    // offsets 16 and 32.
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
                // Mode 1 XORs all 16-byte blocks together, encrypts the first half of that
                // result's hex text, XORs the result with the second half, encrypts again and
                // returns the first 16 hex characters of that as ASCII bytes.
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

                // The 16-byte XOR as hex text is 32 ASCII characters; its first 16 and last 16
                // become the two inputs.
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
                // The MAC is returned as ASCII hex characters, not raw bytes: the first 16
                // characters stand for the first 8 cipher bytes.
                byte[] tempBytes8 = InnerUtils.hexString(tempBytes7).getBytes();
                byte[] tempBytes9 = new byte[16];
                System.arraycopy(tempBytes8,0,tempBytes9,0,16);
                return tempBytes9;
            }

        }

        String srcStr;
        // The 8-byte path works on toBlocks8 output; if that is null the method returns null.
        srcStr = transport.toBlocks8(sourceBlocks)==null?null:InnerUtils.hexString(transport.toBlocks8(sourceBlocks));
        logger.debug("[calMac]cursorSourceBytessrc"+srcStr);
        if(srcStr!=null){

            sourceBlocks = InnerUtils.hex2byte(srcStr);
            byte[] tempBytes = new byte[8];
            System.arraycopy(sourceBlocks, 0, tempBytes, 0, 8);

            // Algorithm 1: all blocks but the last are chained with algorithm byte 0x30, and the
            // final block's XOR is encrypted with desMode.
            if (algorithm == 1) {
                if (sourceBlocks.length > 8) {
                    byte[] tempBytes2 = new byte[8];
                    byte[] tempBytes3 = new byte[sourceBlocks.length-8];

                    // tempBytes2 is the last block and tempBytes3 everything before it; tempBytes
                    // still holds the first block.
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

                    // Chains tempBytes3 from its second block: with 32 bytes, tempBytes3 has 24,
                    // so 24 / 8 - 1 = 2 passes at offsets 8 and 16.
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
                    // A single block is encrypted once with desMode.
                    return desEncryptByPinpad(desMode,nSKeyNo,defaultGroupNo,tempBytes);
                }
            } else if (algorithm == 0){
                // Algorithm 0: plain CBC with desMode over all 8-byte blocks; 24 bytes need three
                // encryptions and the last result is the MAC.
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
                    return desEncryptByPinpad(desMode,nSKeyNo,defaultGroupNo,tempBytes);
                }
            } else {
                // Remaining algorithms first XOR all 8-byte blocks into one; 24 bytes need two
                // XORs.
                if (sourceBlocks.length > 8) {
                    for (int i = 0; i < (sourceBlocks.length / 8 - 1); i++) {
                        byte[] tempBytes2 = new byte[8];
                        System.arraycopy(sourceBlocks,(8+8*i),tempBytes2,0,8);
                        tempBytes = transport.xor(tempBytes, tempBytes2);
                    }
                }

                logger.debug("[calMac]cursorSourceBytes"+InnerUtils.hexString(tempBytes)+"cursorSourceByteslen"+tempBytes.length);

                // Algorithm 3 encrypts that XOR once; others take its 16 hex characters, encrypt
                // the first 8, XOR with the last 8, encrypt again and return the first 8 hex
                // characters of the result as ASCII bytes.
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
        // Decrypts one block with the SP pinpad's key for nSKeyNo and defaultSerialNo: 0x1B, 'k'
        // for DES or 'a' for SM4, index, serial, the data as hex ASCII, CR LF, then the same
        // three-step read as the encryption helpers.
        byte[] srcDate = transport.toHexAscii(src,src.length);

        // Six bytes beyond the hex data: escape, command, index, serial and CR LF; an 8-byte block
        // gives 22.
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
        logger.debug("[proDesdecrypt] rspDecryKeyCode:"+(reply2NdChar == null? null : InnerUtils.hexString(reply2NdChar)));
        if (reply2NdChar != null && reply2NdChar.length > 0 && Arrays.equals(new byte[]{reply2NdChar[reply2NdChar.length-1]}, new byte[]{0x02})) {
            byte[] datalenBytes = transport.readReply(new byte[]{},2000);
            if (datalenBytes == null || datalenBytes.length == 0) {
                return null;
            }
            byte dataLenByte = datalenBytes[datalenBytes.length-1];
            logger.debug("[proDesdecrypt] Decryption len:"+dataLenByte);

            byte[] textlen = PinpadSerialLink.lengthToBytes(dataLenByte);
            byte[] decryRead = new byte[]{(byte)0xC0,0x02,0x00,0x3C,textlen[0],textlen[1]};
            byte[] decryptlast = transport.readReply(decryRead, 2000);
            // Decrypted data is logged only as *** or null.
            logger.debug("[proDesdecrypt]Decryption result:"+(decryptlast == null? "null" : "***"));
            if (decryptlast == null) {
                return null;
            }

            byte[] decryptfinal = new byte[dataLenByte];
            System.arraycopy(decryptlast, decryptlast.length-dataLenByte, decryptfinal, 0, dataLenByte);
            logger.debug("[proDesdecrypt] Decryption result2 length:"+decryptfinal.length);
            logger.debug("[proDesdecrypt] Decryption result3:"+(transport.fromHexAscii(decryptfinal,dataLenByte) == null? "null" : "***"));
            return transport.fromHexAscii(decryptfinal,dataLenByte);
        }
        logger.error("The format is wrong. Not end with 02");
        return null;
    }

    /**
     * SP型号时复位串口链路，其他型号时发送取消读卡指令
     */
    public boolean resetReader() {
        // Used after a failed SP PIN entry and by cancelPinInput; only the non-SP write is
        // guarded, and only its exception yields false.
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

    /**
     * Sends a binary frame rather than an escape command: start byte 0x02, 2-byte length of
     * payload plus 2, bytes 0x36 0x01, payload, XOR checksum, end byte 0x03. encryptCbcByPinpad
     * uses it with payloads of IV plus data.
     */
    public byte[] encryptByPinpad(int derKeyType, int nGroupNo, int nSerialNo, byte[] srcValue) {
        logger.debug("[proEncry] desMode:"+derKeyType+";nGroupNo:"+nGroupNo+";nSerialNo:"+nSerialNo);
        // The frame is the payload plus 7 bytes: 32 payload bytes give length field 34 and a
        // 39-byte frame.
        byte[] cmdBytes = new byte[srcValue.length+5+2];
        cmdBytes[0] = 0x02;

        byte[] dataLen = InnerUtils.intToBytes(srcValue.length+2, 2, true);
        logger.error("[proEncry] len:"+(dataLen == null? "null" : ISOUtils.hexString(dataLen)));
        cmdBytes[1] = dataLen[0];
        cmdBytes[2] = dataLen[1];
        cmdBytes[3] = 0x36;
        cmdBytes[4] = 0x01;
        System.arraycopy(srcValue, 0, cmdBytes, 5, srcValue.length);
        // The checksum covers bytes 3 through the payload end, so it includes 0x36 0x01 and the
        // payload but not the start byte or length.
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
        // Reply: start byte, 2-byte length, 2-byte result code, then length - 2 data bytes from
        // offset 5.
        byte sof = rspData[0];
        byte[] dataLenBytes = new byte[]{rspData[1], rspData[2]};
        logger.debug("[proEncry] dataLen:"+ISOUtils.hexString(dataLenBytes));

        int receiveLen = InnerUtils.bytesToInt(dataLenBytes, 0, 2, true);
        logger.debug("[proEncry] receiveLen:"+receiveLen);
        byte[] rspCodes = new byte[]{rspData[3],rspData[4]};
        logger.info("[proEncry] repCode:"+ISOUtils.hexString(rspCodes));

        byte[] rspData_i;
        // Code 00 00 returns the data; 00 01, 00 06 and any other code return null, the first two
        // after logging.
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



    /**
     * Only SP_OVERSEAS sends anything, command '88' without a body; SP returns without traffic. A
     * null or error reply throws DeviceInvokeException, otherwise the exchange is completed.
     */
    @Override
    public void backToMainScreen() {
        logger.debug("[backToMainScreen]");
        if (model == PinpadModel.SP_OVERSEAS) {
            byte[] data = {'8', '8'};
            byte[] res = transport.sendAndReceive(data, null, 2000, true);
            if (res == null || res[0] == ERROR_RESPONSE) {
                logger.error("[backToMainScreen] failure." +
                        "res=" + (res == null ? "null" : InnerUtils.hexString(res)));
                throw new DeviceInvokeException("Return to main screen failure.");
            }
            transport.completeExchange();
        }
    }

    public PinpadModel getPinpadModel() {
        logger.debug("[getPinpadModel]pinpadModel:" + model);
        // The link's model is used only when the field is null.
        return model == null ? transport.getPinpadModel() : model;
    }

    /**
     * Computes a MAC. On SP it chooses between host chaining in calculateMac and the pinpad's own
     * MAC command by algorithm and firmware version, splitting long input into 240-byte calls. On
     * SP_OVERSEAS it pads the data, sends it with command '8C' in one frame or in 1024-byte
     * packets, and returns the bytes after the reply header.
     */
    @Override
    public MacResult calcMac(KeyManagement keyManagement, int macAlgorithm, int masterKeyIndex,
                             int workingKeyIndex, byte[] cipherData, MacExtParams param) {
        logger.debug("[calcMac] keyManagement:" + keyManagement +
                " ;workingKeyIndex:" + workingKeyIndex);
        logger.debug("[calcMac] masterKeyIndex:" + masterKeyIndex +
                ";macAlgorithm:" + macAlgorithm + ";inputData length:" + (cipherData == null ? null : cipherData.length));
        if (model == PinpadModel.SP) {
            // Algorithms 2, 3 and 4, and calcMode 1, always use calculateMac with desMode 49,
            // whatever the version.
            if (macAlgorithm == 3 || macAlgorithm == 4 || calcMode == 1 || macAlgorithm == 2) {
                byte[] macResult = null;
                macResult = calculateMac(49, masterKeyIndex, cipherData, macAlgorithm);
                return new MacResult(macResult, null);
            } else {
                // macType is the mode byte sent by calcMacByPinpad and algoMod the algorithm byte
                // for activation: 0x31 for 0, 1 and 8, 0x32 for 5, 6 and 9, and 0x31 with type 1
                // for any other value.
                int macType = 2;
                int algoMod = 49;
                String version = getVersion();
                logger.debug("[calcMac]version= " + version);
                switch (macAlgorithm) {
                    case 0:
                        algoMod = 0x31;
                        macType = 0x00;
                        break;
                    case 1:
                        algoMod = 0x31;
                        macType = 0x02;
                        // This test is a plain String.compareTo against a fixed literal, character
                        // by character on the raw version text, unlike the number-wise
                        // isVersionAtLeast used below.
                        if (version != null && "000056332E322E3137".compareTo(version) <= 0) {
                            macType = 0x03;
                        }
                        break;
                    case 5:
                        algoMod = 0x32;
                        macType = 0x00;
                        break;
                    case 6:
                        algoMod = 0x32;
                        // Type 0x04 needs version "V3.2.18" or later; a null or earlier version
                        // gets 0x01.
                        if (isVersionAtLeast(version, "V3.2.18")) {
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
                // Activates serial defaultGroupNo (1) under algoMod; the MAC key loadWorkingKey
                // placed there is used and nothing is read from the key file.
                if (!activateAndLoadWorkingKey(algoMod, masterKeyIndex, defaultGroupNo)) {
                    logger.error("[calcMac] activeAndLoadWK failed");
                    return null;
                }
                byte[] macResult = null;
                // Versions "V3.2.15" and later send inputs under 1000 bytes in one pinpad call.
                // Longer inputs fall through to the 240-byte chaining below.
                if (isVersionAtLeast(version, "V3.2.15") && cipherData.length < 1000) {
                    macResult = calcMacByPinpad((byte) macType, algoMod, masterKeyIndex, defaultGroupNo, cipherData);
                    logger.debug("[calcMac]new version cal mac Result:" + (macResult == null ? null : InnerUtils.hexString(macResult)));
                    return new MacResult(macResult, null);
                } else if (version != null && !isVersionAtLeast(version, "V3.2.15") && macAlgorithm == 1) {
                    macResult = calculateMac(algoMod, masterKeyIndex, cipherData, macAlgorithm);
                    logger.debug("[calcMac] macAlgorithm:" + macAlgorithm + ";mac:" +
                            (macResult == null ? null : InnerUtils.hexString(macResult)));
                    return new MacResult(macResult, null);
                } else {
                    // Up to 240 bytes go to the pinpad in one call.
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
                            // Example with 600 bytes: bytes 0-239 first, count = 360 / 240 = 1
                            // middle block at 240-479, remainderCount 120 for the tail.
                            int count = (cipherData.length - 240) / 240;
                            int remainderCount = (cipherData.length - 240) % 240;
                            logger.debug("[calcMac]count:" + count + ";remainderCount:" + remainderCount);
                            for (; i < count; i++) {
                                // Only the first macResult.length bytes of the next block are
                                // XORed with the previous MAC; the rest of its 240 bytes are
                                // copied unchanged.
                                byte[] cursorInputData = new byte[macResult.length];
                                System.arraycopy(cipherData, (i + 1) * 240, cursorInputData, 0, macResult.length);
                                byte[] pinpadMacResult = transport.xor(macResult, cursorInputData);
                                System.arraycopy(pinpadMacResult, 0, inputData, 0, pinpadMacResult.length);
                                System.arraycopy(cipherData, (i + 1) * 240 + pinpadMacResult.length, inputData, pinpadMacResult.length, 240 - pinpadMacResult.length);
                                logger.debug("[calcMac]i:" + i + ";cursorInputData length:" + inputData.length);
                                macResult = calcMacByPinpad((byte) macType, algoMod, masterKeyIndex, defaultGroupNo,
                                        inputData);
                                if (macResult == null || macResult.length <= 0) {
                                    logger.error("[calcMac] i:" + i + "---cal mac return null");
                                    return null;
                                }
                            }
                            // A tail no longer than the MAC is zero-padded to MAC length and
                            // XORed; a longer tail has its first MAC-length bytes XORed and the
                            // rest appended, keeping the tail's length.
                            if (remainderCount > 0 && remainderCount <= macResult.length) {
                                byte[] lastInputData = new byte[macResult.length];
                                System.arraycopy(cipherData, cipherData.length - remainderCount, lastInputData, 0, remainderCount);
                                byte[] lastMacResult = transport.xor(macResult, lastInputData);
                                logger.debug("[calcMac]last inputdata length:" + (lastMacResult == null ? null : lastMacResult.length));
                                macResult = calcMacByPinpad((byte) macType, algoMod, masterKeyIndex, defaultGroupNo, lastMacResult);
                            } else {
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
            // Padding uses padForDes by default and padForSm4 for algorithms 5, 6 and 9; the
            // result goes through hex and back to bytes.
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
            // Header: working key index, key scheme byte, algorithm code.
            byte[] start = new byte[3];
            start[0] = (byte) workingKeyIndex;
            // MKSK uses scheme 0x00 with codes 0-3 for algorithms 0-3, 4 for 5 and 9, 6 for 6, and
            // scheme 0x02 with code 5 for algorithm 7; any other algorithm throws.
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
            // Up to 1024 bytes go in one frame: header, flag 0x03, 2-byte length, data and two
            // zero bytes, the data length plus 8.
            if (pinpadInput == null || pinpadInput.length <= 1024) {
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
                // Each pass sends the first 1024 bytes left and keeps the rest in data3: 2500
                // bytes go as 1024 (flag 0), 1024 (flag 1) and 452 (flag 2); 2048 go as 1024 (flag
                // 0) and 1024 (flag 2).
                while (true) {
                    byte[] data;
                    byte[] data3;
                    if (isFirstPacket) {
                        byte[] data2 = new byte[1024];
                        data = new byte[1032];
                        System.arraycopy(start, 0, data, 0, 3);
                        System.arraycopy(pinpadInput, 0, data2, 0, 1024);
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
                    // Each packet must be answered with '8D'; anything else throws before the next
                    // packet is sent.
                    if (pinpadRes == null || !Arrays.equals(new byte[]{pinpadRes[0], pinpadRes[1]}, new byte[]{'8', 'D'})) {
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
                    if (data3.length <= 0) {
                        break;
                    }
                    pinpadInput = data3;
                }
                // Marks that the loop already handled completeExchange, so it is not called a
                // second time below.
                isNeedCheck = true;
            }
            // A null or error reply throws; on the single-frame path the exchange is completed
            // just below.
            if (pinpadRes == null || pinpadRes[0] == ERROR_RESPONSE) {
                logger.debug("[calcMac]Mac failure:" + (pinpadRes == null ? "null" : InnerUtils.hexString(pinpadRes)));
                throw new DeviceRTException(-103, "Calculate mac failure,res=" +
                        (pinpadRes == null ? "null" : InnerUtils.hexString(pinpadRes)));
            }
            if (!isNeedCheck)
                transport.completeExchange();
            if (!Arrays.equals(new byte[]{pinpadRes[0], pinpadRes[1]}, new byte[]{'8', 'D'})) {
                throw new DeviceRTException(-103, "calcaute mac failure,res=" +
                        (pinpadRes == null ? "null" : InnerUtils.hexString(pinpadRes)));
            }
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
                // The MAC is everything after the 6-byte header; a reply of exactly 6 bytes gives
                // an empty array.
                byte[] macRes = new byte[0];
                if (pinpadRes.length > 6) {
                    macRes = new byte[pinpadRes.length - 6];
                    System.arraycopy(pinpadRes, 6, macRes, 0, pinpadRes.length - 6);
                }
                return new MacResult(macRes, null);
            }
        }

        // Models other than SP and SP_OVERSEAS return null.
        return null;
    }

    /**
     * Encrypts part of a track on SP: the input is hex text, the 16 characters (8 bytes) ending
     * one byte before the end are encrypted with the track or data key, and the text is returned
     * with the cipher in their place; other models throw.
     */
    @Override
    public byte[] calculateTrackData(KeyManagement keyManagement, MSDAlgorithmType tdk_mod, int masterKeyIndex, int flag, byte[] inputdata) {
        // 0xA7 is 167, the same master index limit as elsewhere.
        if (masterKeyIndex < 0 || masterKeyIndex > 0xA7) {
            logger.error("[calcTrackData]Parameter error, master key is beyond the scope of 0-167.");
            throw new DeviceInvokeException("The master key index is not in the 0-167.");
        }

        int algoMode = tdk_mod == MSDAlgorithmType.SM4_MODEL ? 0x32 : 0x31;
        if (inputdata == null || inputdata.length == 0) {
            return null;
        }

        String text = new String(inputdata);
        logger.debug("[calcTrackData]The track data length：" + text.length());

        byte[] result;
        int start = 0;
        int end = 0;
        if (model == PinpadModel.SP) {
            // length is the byte count of the hex text rounded up; for 40 characters, length 20,
            // start (20 - 9) * 2 = 22 and end 38, so characters 22 to 37 are encrypted.
            int length = (text.length() + 1) / 2;
            start = (length - 1 - 8) * 2;
            end = (length - 1) * 2;
            logger.debug("[calcTrackData]length:" + length +
                    ",start:" + start + ", end:" + end);
            // Tracks of 18 characters or fewer give start <= 0 and return null; 19 characters give
            // start 2.
            if (start <= 0) {
                logger.debug("[calcTrackData]encryptTrackData length error:" + text.length());
                return null;
            }

            String result_ENC_TDB = "";
            // Flag 199 (0xC7) makes activateAndLoadWorkingKey load the DATAENCRY key; any other
            // flag uses defaultSerialNo and the TRACK key.
            int usageTag = flag != 199 ? defaultSerialNo : 199;
            if (!activateAndLoadWorkingKey(algoMode, masterKeyIndex, usageTag)) {
                logger.error("[calculateTrackData]activeAndLoadWK failed");
                return null;
            }
            switch (tdk_mod) {
                // SM4: the selected bytes are padded with padForSm4 and sent 16 bytes (32 hex
                // characters) at a time.
                case SM4_MODEL:
                    String SRC = "";
                    String TDB = text.substring(start, end);
                    SRC = transport.padForSm4(InnerUtils.hex2byte(TDB)) == null ? null :
                            InnerUtils.hexString(transport.padForSm4(InnerUtils.hex2byte(TDB)));

                    logger.debug("[calculateTrackData]TDB length:" + TDB.length());
                    logger.debug("[calculateTrackData]SRC length:" + (SRC == null ? 0 : SRC.length()));
                    int result_ENC_TDB_len = SRC.length() / (2 * 16);
                    for (int i = 0; i < result_ENC_TDB_len; i++) {
                        byte[] data = null;
                        data = InnerUtils.hex2byte(SRC.substring(
                                i * (32/*SM4*/), (i + 1) * (32/*SM4*/)));
                        byte[] pinpadRes = null;
                        // desEncryptByPinpad uses the key just activated; its serial argument is
                        // only logged.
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

                // DES: blocks of 8 bytes (16 hex characters).
                case UNIONPAY_MODEL:
                    String TDB1 = text.substring(start, end);
                    String SRC1 = transport.padForDes(InnerUtils.hex2byte(TDB1)) == null ? null :
                            InnerUtils.hexString(transport.padForDes(InnerUtils.hex2byte(TDB1)));
                    logger.debug("[calculateTrackData]TDB length:" + TDB1.length());
                    logger.debug("[calculateTrackData]SRC length:" + (SRC1 == null ? 0 : SRC1.length()));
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
                // The cipher hex replaces the characters from start to end; text before start and
                // from end on is kept, and the result is returned as bytes.
                String result1 = text.substring(0, start) + ENC_TDB + text.substring(end);
                logger.debug("[calculateTrackData] ENC_TDB :" + ENC_TDB);
                logger.debug("[calculateTrackData] encTrack length :" + result1.length());
                return result1.getBytes();
            }
        } else {
            throw new UnsupportedOperationException("Don`t support this method");
        }
    }

    /**
     * SP resets the reader on a new thread so the call returns without waiting for the link;
     * SP_OVERSEAS sends command '38' without a body and reads no reply.
     */
    @Override
    public void cancelPinInput() {
        logger.debug("[cancelPinInput] pinpadModel:" + model);
        if (model == PinpadModel.SP) {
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
            transport.send(subData, null);
        }
    }

	/**
	 * SP_OVERSEAS only: maps the key type and algorithm to a code and sends it with the index; SP
	 * throws before any traffic.
	 */
	@Override
	public boolean checkKeyIsExist(KeyType keyType, AlgorithmMode algorithmMode, int keyIndex, byte[] checkValue) {
		logger.debug("[checkKeyIsExist] keyType:" + keyType
				+ ";algorithmMode:" + algorithmMode + ";keyIndex:" + keyIndex
				+ ";checkValue:" + (checkValue == null?null:ISOUtils.hexString(checkValue)));
		if (model == PinpadModel.SP ) {
			throw new UnsupportedOperationException("Don't support this method");
		}
		// Map key type and algorithm to the pinpad's key type code
		int keyTypeCode = 3;
		// Codes run DES 0-3, AES 4-7, SM4 8-11 for master, PIN, MAC and track keys in that order;
		// an algorithm outside these three maps to 0.
		switch (keyType) {
		case MASTER_KEY:
			if (algorithmMode == AlgorithmMode.DES)
				keyTypeCode = 0;
			else if (algorithmMode == AlgorithmMode.SM4)
				keyTypeCode = 8;
			else if (algorithmMode == AlgorithmMode.AES)
				keyTypeCode = 4;
			else
				keyTypeCode = 0;
			break;
		case PIN_KEY:
			if (algorithmMode == AlgorithmMode.DES)
				keyTypeCode = 1;
			else if (algorithmMode == AlgorithmMode.SM4)
				keyTypeCode = 9;
			else if (algorithmMode == AlgorithmMode.AES)
				keyTypeCode = 5;
			else
				keyTypeCode = 0;
			break;
		case MAC_KEY:
			if (algorithmMode == AlgorithmMode.DES)
				keyTypeCode = 2;
			else if (algorithmMode == AlgorithmMode.SM4)
				keyTypeCode = 10;
			else if (algorithmMode == AlgorithmMode.AES)
				keyTypeCode = 6;
			else
				keyTypeCode = 0;
			break;
		case TRACK_KEY:
			if (algorithmMode == AlgorithmMode.DES)
				keyTypeCode = 3;
			else if (algorithmMode == AlgorithmMode.SM4)
				keyTypeCode = 11;
			else if (algorithmMode == AlgorithmMode.AES)
				keyTypeCode = 7;
			else
				keyTypeCode = 0;
			break;
		default:
			throw new UnsupportedOperationException("Don't support this KeyType:" + keyType);
		}
		byte[] cmd = { 0x35, 0x32 };
		byte[] data=new byte[2];
		data[0]=(byte)keyIndex;
		data[1]=(byte)keyTypeCode;
		// Command 0x35 0x32 with body index and code; a null or error reply throws
		// DeviceRTException -103.
		byte[] rspCode = transport.sendCommand(cmd, data, 2000, true);
		logger.debug("[checkKeyIsExist] check key is exist rspCode:" + (rspCode !=null? ISOUtils.hexString(rspCode) : null));
		if (rspCode == null || rspCode[0] == ERROR_RESPONSE) {
			throw new DeviceRTException(-103,"check key is exist failure,res="+(rspCode==null?"null":InnerUtils.hexString(rspCode)));
		}
		
		transport.finishCommand();
		if(Arrays.equals(new byte[] { rspCode[0], rspCode[1] }, new byte[] { }))
		{
			if(rspCode.length >4)
			{
				return true;
			}
			else
			{
				logger.error("the key doesn't exist");
				return false;
			}
		}
		else 
		{
			logger.error("[checkKeyIsExist]"+",message type error");
			return false;
		}
	}
	
	/**
	 * SP sends a command and needs a status ending in 0xAA; SP_OVERSEAS sends 0x34 0x65 and needs
	 * a first reply byte of 0x06. Every failure, including exceptions, returns false.
	 */
	@Override
	public boolean clearScreen() {
		try {
			if (model == PinpadModel.SP) {
				byte[] cmd = new byte[] {};
				byte[] res = transport.sendCommand(null, cmd, 2000, true);
				if (res == null) {
					logger.error("[clearScreen] Serial port communication failure");
					return false;
				}
				byte[] result = transport.receive(new byte[] {}, 2000);

				if (result != null
						&& Arrays.equals(new byte[] { result[result.length - 1] },
								new byte[] { (byte) 0xAA })) {
					return true;
				}
			}
			else if(model == PinpadModel.SP_OVERSEAS )
			{
				byte[] data = new byte[2];
				data[0] = 0x34;
				data[1] = 0x65;
				byte[] rspCode = transport.sendCommand(data, null, 2000, true);
				if(rspCode!=null && rspCode[0] ==0x06)
				{
					transport.finishCommand();
					return true;
				}else{
					logger.error("[clearScreen] Clear screen failure,response code:"+(rspCode==null?"null":InnerUtils.hexString(rspCode)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public PinpadSerialLink getTransport() {
		return transport;
	}
	/**
	 * Decrypts data. SP decrypts block by block with the stored track or data key, ECB only;
	 * SP_OVERSEAS sends up to 3984 bytes per request through encryptSm4, encryptDukpt or
	 * encryptOverseas with the decrypt flag, chaining the IV across requests in CBC.
	 */
	@Override
	public CipherResult decrypt(KeyManagement keyManagement,
			AlgorithmMode algorithmMode, CipherMode cipherMode,
			int masterKeyIndex, int workingKeyIndex, byte[] inputData,
			CipherExtParams params) {
		logger.debug("[decrypt] keyManagement:" + keyManagement
				+ ";algorithmMode:" + algorithmMode + ";cipherMode:"
				+ cipherMode + ";masterKeyIndex:" + masterKeyIndex
				+ ";workingKeyIndex:" + workingKeyIndex);
		logger.debug("[decrypt] params:" + params+"input:"+(inputData==null?null:ISOUtils.hexString(inputData)));
		//Default cbcIv is 0
		if(params==null||params.getCbcInit()==null)
		{
			// A new CipherExtParams replaces the caller's when it has no IV, holding 16 zero bytes
			// for SM4 and AES and 8 for DES.
			params=new CipherExtParams();
			switch (algorithmMode) {
			case SM4:
			case AES:
				params.setCbcInit(new byte[16]);
				break;
			case DES:
				params.setCbcInit(new byte[8]);
				break;
			default:
				break;
			}		
		}
		if (model == PinpadModel.SP ) {
			// SP has no CBC decryption: it throws before any traffic.
			if (cipherMode == CipherMode.CBC) {
				logger.error("");
				throw new UnsupportedOperationException(" Don`t support CBC way.");
			}
			if (inputData == null || inputData.length < 1) {
				logger.error("[decrypt]inputData should not be null.");
				return null;
			} 
			else {
				String wkData;
				int desMode;
				// DES uses 49 and SM4 50; working key index 199 picks the DATAENCRY key, any other
				// the TRACK key. AES gets an empty key and returns null below.
				if (algorithmMode == AlgorithmMode.DES) {
					desMode = 49;
					activeWorkingKey(desMode, masterKeyIndex, defaultSerialNo);
					wkData = readWorkingKey(masterKeyIndex,
							workingKeyIndex == 199 ? "DATAENCRY" : "TRACK");
				} else if (algorithmMode == AlgorithmMode.SM4) {
					desMode = 50;
					activeWorkingKey(desMode, masterKeyIndex, defaultSerialNo);
					wkData = readWorkingKey(
							masterKeyIndex,
							workingKeyIndex == 199 ? "DATAENCRY_SM4"
									: "TRACK_SM4");
				} else {
					wkData = "";
					desMode = 49;
				}
				logger.debug("[decrypt]wkData:" + wkData);
				if (null == wkData || wkData.length() == 0) {
					logger.error("Don`t exist the workingkey");
					return null;
				}
				// The key goes into serial defaultSerialNo as TRACK; the cache is cleared at once
				// so later loads are sent again.
				if (!loadWorkingKey2(desMode, masterKeyIndex, defaultSerialNo,
						InnerUtils.hex2byte(wkData), WorkingKeyType.TRACK)) {
					logger.error("[decrypt]Don`t exist the workingkey");
					return null;
				}
				currentIndex = -1;
				lastMasterIndex = -1;
				groupIndex = -1;
				workingKeyType = null;
				logger.debug("[decrypt]input length:"+inputData.length+"input data:"+(inputData==null?null:InnerUtils.hexString(inputData)));
				// alignToDesBlock prepares the data for both algorithms before it is cut into
				// 8-byte (16 hex) or 16-byte (32 hex) blocks.
				String dataToDecry = (transport.alignToDesBlock(inputData) == null) ? null : InnerUtils
						.hexString(transport.alignToDesBlock(inputData));
				logger.debug("[decrypt]dataToDecry src:" + dataToDecry);
				if (algorithmMode == AlgorithmMode.DES) {
					String outData = "";
					// Each block is decrypted separately; a null result for any block returns
					// null.
					for (int i = 0; i < dataToDecry.length() / 16; i++) {
						byte[] input = InnerUtils.hex2byte(dataToDecry
								.substring(i * 16, (i + 1) * 16));
						logger.debug("[decrypt]input" + (input == null?null:InnerUtils.hexString(input)));
						byte[] result = desDecryptByPinpad(algorithmMode,
								masterKeyIndex, input);
						if (result == null) {
							logger.error("[decrypt]ECB proDesEncry 0x31 return null");
							return null;
						}
						outData += InnerUtils.hexString(result);
						logger.debug("[decrypt]outData" + outData.length());
					}
					if (outData != null && outData != "") {
						return new CipherResult(InnerUtils.hex2byte(outData), null);
					}
				}
				else if (algorithmMode == AlgorithmMode.SM4) {
					String outData = "";
					for (int i = 0; i < dataToDecry.length() / 32; i++) {
						byte[] input = InnerUtils.hex2byte(dataToDecry
								.substring(i * 32, (i + 1) * 32));
						logger.debug("[decrypt]input"+ ((input == null)?null:InnerUtils.hexString(input)));
						byte[] result = desDecryptByPinpad(algorithmMode,
								masterKeyIndex, input);
						if (result == null) {
							logger.error("[decrypt]ECB proDesEncry 0x32 return null");
							return null;
						}
						outData += InnerUtils.hexString(result);
						logger.debug("[decrypt]outData" + outData.length());
					}
					if (outData != null && outData != "") {
						return new CipherResult(InnerUtils.hex2byte(outData), null);
					}
				}
				return null;
			}
		} else if (model == PinpadModel.SP_OVERSEAS) {
			// Data over 7968 hex characters (3984 bytes) is split: 10000 hex characters make one
			// full request and a 2032-character tail.
			String dataToDecry = (transport.alignToDesBlock(inputData) == null) ? null : InnerUtils
					.hexString(transport.alignToDesBlock(inputData));
			if (algorithmMode == AlgorithmMode.SM4) {
				String dataToDecrySm4 = (transport.alignToSm4Block(inputData) == null) ? null : InnerUtils
						.hexString(transport.alignToSm4Block(inputData));
				switch (cipherMode) {
				case CBC:
					if (dataToDecrySm4.length() > 7968) {
						byte[] cbcIv = params.getCbcInit();
						String outData = "";
						for (int i = 0; i < dataToDecrySm4.length() / 7968; i++) {
							byte[] input = InnerUtils.hex2byte(dataToDecrySm4
									.substring(i * 7968, (i + 1) * 7968));
							logger.debug("[decrypt]input"+ ((input == null)?null:InnerUtils.hexString(input)));
							byte[] cipherData = encryptSm4(workingKeyIndex,
									input, cbcIv, false);
							if (cipherData == null) {
								logger.error("[decrypt]ECB proDesEncry 0x31 return null");
								return null;
							}
							outData += InnerUtils.hexString(cipherData);
							// For CBC decryption the next request's IV is the last 16 bytes of the
							// cipher text just sent, which keeps the chain going across requests.
							cbcIv = new byte[16];
							System.arraycopy(input,
									input.length - 16, cbcIv, 0, 16);
							logger.debug("[decrypt]outData" + outData.length());
						}
						if (dataToDecrySm4.length() / 7968 * 7968 != dataToDecrySm4
								.length()) {
							byte[] input = InnerUtils.hex2byte(dataToDecrySm4
									.substring((dataToDecrySm4.length() / 7968 * 7968),
											dataToDecrySm4.length()));
							logger.error("[decrypt]ECB" + "---" + input.length);
							logger.debug("[decrypt]input"+ ((input == null)?null:InnerUtils.hexString(input)));
							byte[] cipherData = encryptSm4(workingKeyIndex,
									input, cbcIv, false);
							if (cipherData == null) {
								logger.error("[decrypt]ECB proDesEncry 0x31 return null");
								return null;
							}
							outData += InnerUtils.hexString(cipherData);
							logger.debug("[decrypt]outData" + outData.length());
						}
						if (outData != null && outData != "") {
							logger.debug("[decrypt]outData" + outData.length());
							return new CipherResult(InnerUtils.hex2byte(outData),
									null);
						}
					} else {
						byte[] cipherData = encryptSm4(workingKeyIndex, inputData,
								params.getCbcInit(), false);
						if (cipherData == null) {
							logger.error("[decrypt]ECB proDesEncry 0x31 return null");
						} else {
							return new CipherResult(cipherData, null);
						}
					}
					break;
				case ECB:
					if (dataToDecrySm4.length() > 7968) {
						String outData = "";
						for (int i = 0; i < dataToDecrySm4.length() / 7968; i++) {
							byte[] input = InnerUtils.hex2byte(dataToDecrySm4
									.substring(i * 7968, (i + 1) * 7968));
							logger.debug("[decrypt]input"+ ((input == null)?null:InnerUtils.hexString(input)));
							byte[] cipherData = encryptSm4(workingKeyIndex,
									input, null, false);
							if (cipherData == null) {
								logger.error("[decrypt]ECB proDesEncry 0x31 return null");
								return null;
							}
							outData += InnerUtils.hexString(cipherData);
							logger.debug("[decrypt]outData" + outData.length());
						}
						if (dataToDecrySm4.length() / 7968 * 7968 != dataToDecrySm4
								.length()) {
							byte[] input = InnerUtils.hex2byte(dataToDecrySm4
									.substring((dataToDecrySm4.length() / 7968 * 7968),
											dataToDecrySm4.length()));
							logger.error("[decrypt]ECB" + "---" + input.length);
							logger.debug("[decrypt]input"+ ((input == null)?null:InnerUtils.hexString(input)));
							byte[] cipherData = encryptSm4(workingKeyIndex,
									input, null, false);
							if (cipherData == null) {
								logger.error("[decrypt]ECB proDesEncry 0x31 return null");
								return null;
							}
							outData += InnerUtils.hexString(cipherData);
							logger.debug("[decrypt]outData" + outData.length());
						}
						if (outData != null && outData != "") {
							logger.debug("[decrypt]outData" + outData.length());
							return new CipherResult(InnerUtils.hex2byte(outData),
									null);
						}
					} else {
						byte[] cipherData = encryptSm4(workingKeyIndex, inputData,
								null, false);
						if (cipherData == null) {
							logger.error("[decrypt]ECB proDesEncry 0x31 return null");
						} else {
							return new CipherResult(cipherData, null);
						}
					}
					break;
				default:
					break;
				}
			} else {
				switch (cipherMode) {
				case CBC:
					byte[] cbcIv = params.getCbcInit();
					if (dataToDecry.length() > 7968) {
						String outData = "";
						for (int i = 0; i < dataToDecry.length() / 7968; i++) {
							byte[] input = InnerUtils.hex2byte(dataToDecry
									.substring(i * 7968, (i + 1) * 7968));
							logger.debug("[decrypt]input"+ ((input == null)?null:InnerUtils.hexString(input)));
							byte[] cipherData = null;
							// DUKPT goes through encryptDukpt, everything else through
							// encryptOverseas, with the working key index as the first request
							// byte.
							if(keyManagement==KeyManagement.DUKPT){
								cipherData = encryptDukpt(workingKeyIndex,
										input, cbcIv, false);
							}else
								cipherData = encryptOverseas(workingKeyIndex,
										input, cbcIv, false);
							if (cipherData == null) {
								logger.error("[decrypt]ECB proDesEncry 0x31 return null");
								return null;
							}
							outData += InnerUtils.hexString(cipherData);
							logger.debug("[decrypt]outData" + outData.length());
							// DES CBC chains the same way, using the last 8 cipher bytes of the
							// chunk as the next IV.
							cbcIv = new byte[8];
							System.arraycopy(input,
									input.length - 8, cbcIv, 0, 8);
							logger.debug("[decrypt]i:" + i + "--cbcIv:"
									+ ISOUtils.hexString(cbcIv));
						}
						if (dataToDecry.length() / 7968 * 7968 != dataToDecry
								.length()) {
							byte[] input = InnerUtils.hex2byte(dataToDecry
									.substring((dataToDecry.length() / 7968 * 7968),
											dataToDecry.length()));
							logger.error("[decrypt]ECB" + "---" + input.length);
							logger.debug("[decrypt]input"+ ((input == null)?null:InnerUtils.hexString(input)));
							byte[] cipherData = null;
							if(keyManagement==KeyManagement.DUKPT){
								cipherData = encryptDukpt(workingKeyIndex,
										input, cbcIv, false);
							}else
								cipherData = encryptOverseas(workingKeyIndex,
										input, cbcIv, false);
							if (cipherData == null) {
								logger.error("[decrypt]ECB proDesEncry 0x31 return null");
								return null;
							}
							outData += InnerUtils.hexString(cipherData);
							logger.debug("[decrypt]outData" + outData.length());
						}
						if (outData != null && outData != "") {
							logger.debug("[decrypt]outData" + outData.length());
							return new CipherResult(InnerUtils.hex2byte(outData),
									null);
						}
					} else {
						byte[] cipherData =null;
						if(keyManagement==KeyManagement.DUKPT){
							cipherData = encryptDukpt(workingKeyIndex, inputData, cbcIv,
									false);
						}else
						cipherData = encryptOverseas(workingKeyIndex, inputData, cbcIv,
								false);
						
						if (cipherData == null) {
							logger.error("[decrypt]ECB proDesEncry 0x31 return null");
						} else {
							return new CipherResult(cipherData, null);
						}
					}
					break;
				case ECB:
					// ECB: each 3984-byte chunk is decrypted on its own, without an IV.
					if (dataToDecry.length() > 7968) {
						String outData = "";
						for (int i = 0; i < dataToDecry.length() / 7968; i++) {
							byte[] input = InnerUtils.hex2byte(dataToDecry
									.substring(i * 7968, (i + 1) * 7968));
							logger.debug("[decrypt]input"+ ((input == null)?null:InnerUtils.hexString(input)));
							byte[] cipherData =  null;
							if(keyManagement==KeyManagement.DUKPT){
								cipherData = encryptDukpt(workingKeyIndex,
										input, null, false);
							}else
								cipherData = encryptOverseas(workingKeyIndex,
										input, null, false);
							if (cipherData == null) {
								logger.error("[decrypt]ECB proDesEncry 0x31 return null");
								return null;
							}
							outData += InnerUtils.hexString(cipherData);
							logger.debug("[decrypt]outData" + outData.length());
						}
						if (dataToDecry.length() / 7968 * 7968 != dataToDecry
								.length()) {
							byte[] input = InnerUtils.hex2byte(dataToDecry
									.substring((dataToDecry.length() / 7968 * 7968),
											dataToDecry.length()));
							logger.error("[decrypt]ECB" + "---" + input.length);
							logger.debug("[decrypt]input"+ ((input == null)?null:InnerUtils.hexString(input)));
							byte[] cipherData =  null;
							if(keyManagement==KeyManagement.DUKPT){
								cipherData = encryptDukpt(workingKeyIndex,
										input, null, false);
							}else
								cipherData = encryptOverseas(workingKeyIndex,
										input, null, false);
							if (cipherData == null) {
								logger.error("[decrypt]ECB proDesEncry 0x31 return null");
								return null;
							}
							outData += InnerUtils.hexString(cipherData);
							logger.debug("[decrypt]outData" + outData.length());
						}
						if (outData != null && outData != "") {
							logger.debug("[decrypt]outData" + outData.length());
							return new CipherResult(InnerUtils.hex2byte(outData),
									null);
						}
					} else {
						byte[] cipherData =  null;
						if(keyManagement==KeyManagement.DUKPT){
							cipherData = encryptDukpt(workingKeyIndex, inputData, null,
									false);
						}else
							cipherData = encryptOverseas(workingKeyIndex, inputData, null,
									false);
						if (cipherData == null) {
							logger.error("[decrypt]ECB proDesEncry 0x31 return null");
						} else {
							return new CipherResult(cipherData, null);
						}
					}
					break;
				default:
					break;
				}
			}
		}
		// Models other than SP and SP_OVERSEAS, and modes without a branch, end here with null.
		return null;
	}
	/**
	 * SP uses clearMainKey(-1), which sends the empty frame; other models send 0x36 0x30 and
	 * succeed on a reply starting 0x36 0x31. A null or error reply returns false without
	 * finishCommand.
	 */
	@Override
	public boolean deleteAllKeys() {
		logger.debug("[deleteAllKeys]");
		if (model == PinpadModel.SP ) {			
			return clearMainKey(-1);
		}
		else {
			byte[] cmd = { 0x36, 0x30 };
			
			byte[] rspCode = transport.sendCommand(cmd, null, 2000, true);
			
			if (rspCode == null || rspCode[0] == ERROR_RESPONSE) {
				//Failure
				logger.error("[deleteAllKeys] failure.res="+(rspCode==null?"null":InnerUtils.hexString(rspCode)));
			} else {
				transport.finishCommand();			
				if(Arrays.equals(new byte[] { rspCode[0], rspCode[1] }, new byte[] { 0x36, 0x31 })) 
				{
					return true;
				} 				
			}			
			return false;
		}
		
		
	}

    /**
     * SP_OVERSEAS only: deletes the DUKPT key at index 1 to 250 with command 0x42 0x4A, body
     * index, 0x04 (the byte encryptDukpt sends in position 1) and the algorithm's oversea index. A
     * reply not starting 0x42 0x4B throws UnsupportedOperationException; answer 0x30 0x30 means
     * deleted.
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
        bodyData[0] = (byte)keyIndex;
        bodyData[1] = 0x04;
        bodyData[2] = (byte)algorithmMode.getOverseaIndex();
        byte[] res = transport.sendCommand(cmdData, bodyData, 2000, true);
        logger.debug("[deleteDukpt] rspCode:"+(res == null?null:ISOUtils.hexString(res)));
        if(res == null || res[0] == ERROR_RESPONSE) {
            throw new DeviceRTException(-103,
                    "deleteDukpt failure,res="+(res == null?"null":InnerUtils.hexString(res)));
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
     * SP deletes only master keys through clearMainKey, with indexes 1 to 250 passed as they are.
     * SP_OVERSEAS sends the same frame as deleteDukpt with the key type's oversea index in place
     * of 0x04.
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
        if(res == null || res[0] == ERROR_RESPONSE) {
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
        // The version is asked for once and kept; a null or empty answer is asked for again on the
        // next call. calcMac, encrypt, showMessage and startOfflinePinInput branch on it.
        if(cachedVersion == null || "".equals(cachedVersion)) {//如果为空
            cachedVersion = getInfo("VERSION");//获取密码键盘的基本信息
        }

        return cachedVersion;
    }


    /**
     * Encrypts data. SP loads the track or data key and encrypts block by block, chaining CBC on
     * the host, except SM4 CBC on firmware V3.2.18 or later, which goes to encryptCbcByPinpad;
     * SP_OVERSEAS sends up to 3984 bytes per request, chaining the IV in CBC.
     */
    @Override
    public CipherResult encrypt(KeyManagement keyMgt, AlgorithmMode algorithms, CipherMode cipherMode,
                                int masterKeyIndex, int workingKeyIndex, byte[] input,
                                CipherExtParams params) {
        logger.debug("[encrypt] keyManagement:"+keyMgt + ";algorithms:" + algorithms+ ";cipherMode:" + cipherMode
                + ";masterKeyIndex:" + masterKeyIndex + ";workingKeyIndex:" + workingKeyIndex);

        logger.debug("[encrypt] params:" + params + ";input:" + (input == null?null:ISOUtils.hexString(input)));
        // 0x32 for SM4, 0x31 for every other algorithm, including AES.
        int algorithmsIndex = 0x31;
        if(algorithms == AlgorithmMode.SM4) {
            algorithmsIndex = 0x32;//sm4
        }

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
            // Only 0xC7 is passed through, so activateAndLoadWorkingKey loads the DATAENCRY key;
            // any other index becomes defaultSerialNo and the TRACK key.
            int internalWorkingKeyIndex = workingKeyIndex == 0xC7 ? 0xC7 : defaultSerialNo;
            if (!this.activateAndLoadWorkingKey(algorithmsIndex, masterKeyIndex, internalWorkingKeyIndex)){
                logger.error("[encrypt]activeAndLoadWK failed");
                return null;
            }

            String out = null;

            // The output of prepareData is processed as hex text; null returns null.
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
                            // Versions compare by their numbers: "V3.2.9" is older than "V3.2.18"
                            // and "V3.10.0" newer. A null version always uses the host-side
                            // chaining below.
                            if(isVersionAtLeast(version, "V3.2.18")) {
                                // 新版本密码键盘直接由设备完成CBC加密
                                return encryptCbcByPinpad(algorithmsIndex, masterKeyIndex, workingKeyIndex, input, params);
                            }

                            out = "";
                            // Host CBC: each 16-byte block is XORed with the previous cipher
                            // block, the IV first, and encrypted alone with 0x32; 48 bytes need
                            // three pinpad calls.
                            byte[] inData = new byte[16];
                            byte[] outTmp = null;
                            //遍历待加密数据
                            for (i = 0; i < hexdata.length() / 32; i++) {
                                // 1.把上一轮的结果与inData用异或算法计算一遍
                                byte[] pin = InnerUtils.hex2byte(hexdata.substring(i * 32, (i + 1) * 32));
                                for (int j = 0; j < 16; j++) {
                                    inData[j] = (byte) (pin[j]^cbcInit[j]);
                                }
                                // 2.用上一轮的结果inData，加密inData
                                outTmp = desEncryptByPinpad(0x32, masterKeyIndex, defaultSerialNo, inData);
                                if (outTmp == null) {
                                    logger.error("[encrypt] CBC--proDesEncry 0x32 return null");
                                    return null;
                                }
                                out += InnerUtils.hexString(outTmp);
                                // cbcInit now points to the last result, so the caller's IV array
                                // is only read here.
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
                            // DES CBC works the same way with 8-byte blocks and 0x31.
                            byte[] inData = new byte[8];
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
                    break;
                case ECB:
                    // ECB encrypts each block separately; AES has no branch here and ends with
                    // null.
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

            String hexdata = transport.prepareData(input) == null ? null : InnerUtils.hexString(transport.prepareData(input));//byte[]转换Hex十六进制字符串
            byte[] data = null;
            switch (algorithms){
                case SM4:
                    // SM4 uses prepareSm4Data instead.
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
            // ivdata is the params IV array: the SM4 CBC chunk loop copies each next IV into it in
            // place, while the DES loop replaces it with a new array.
            byte[] ivdata = params.getCbcInit();

            String out;
            int i;
            if (cipherMode == CipherMode.CBC) {
                switch (algorithms) {
                    case SM4: {
                        // 数据超过7968个十六进制字符时分包加密
                        if (hexdata.length() > 7968) {
                            // 3984 bytes per request: 10000 bytes, 20000 hex characters, go as two
                            // full requests and a 4064-character tail.
                            logger.debug("[encrypt] 4000--len：" + hexdata.length());
                            logger.debug("[encrypt] 4000--len：" + hexdata.length() / 7968);
                            out = "";
                            //遍历待加密数据
                            for (i = 0; i < hexdata.length() / 7968; i++) {
                                logger.debug("[encrypt] CBC---");
                                byte[] inUnit = InnerUtils.hex2byte(hexdata.substring(i * 7968, (i + 1) * 7968));
                                logger.debug("[encrypt] 4000--len：" + inUnit.length);
                                logger.debug("[encrypt] cbcInit：" + ISOUtils.hexString(ivdata));
                                byte[] outdata = encryptSm4(workingKeyIndex, inUnit, ivdata, true);
                                if (outdata == null) {
                                    logger.debug("[encrypt] ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                out += InnerUtils.hexString(outdata);
                                // 下一包以本包最后一个分组作为向量
                                System.arraycopy(outdata, outdata.length - 16, ivdata, 0, ivdata.length);
                                logger.debug("[encrypt] outData:" + out.length());
                            }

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

                            if(out != null && out != ""){
                                logger.debug("[encrypt] outData:" + out);
                                return  new CipherResult(InnerUtils.hex2byte(out), null);
                            }
                            return  null;
                        }

                        // Input of 7968 hex characters or fewer goes in one request with the IV.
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
                                byte[] inUnit = InnerUtils.hex2byte(hexdata.substring(i * 7968, (i + 1) * 7968));
                                logger.debug("[encrypt] 4000--len：" + inUnit.length);
                                byte[] outdata = encryptSm4(workingKeyIndex, inUnit, null, true);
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
                    // AES and other algorithms return null in ECB; in CBC they reach the final
                    // return null.
                    default:
                        return null;
                }
            }

        }
        // Models other than SP and SP_OVERSEAS, and modes or algorithms without a branch, return
        // null.
        return null;
    }

    public  boolean isRestructureCommand(){
        logger.info("[isRestructureCommand]pinpadInitExtParams:" + initParams);
        if(initParams != null){//初始化密码键盘拓展参数可以设置是否启用重构指令
            boolean is = initParams.isRestructureCommand();
            logger.debug("[isRestructureCommand]isRestructureCommand:" + is);
            return  is;
        }
        return  true;//如果该参数为空就调用重构指令
    }


    
    @Override
    public String getExModuleType() {
        return "EXTERNAL_PINPAD";
    }

    /**
     * VERSION asks the link, an empty key returns getSn, BAUDRATE and PORTTYPE read the first and
     * second '|' fields of EXT_PARAM from a properties file, and any other key gives null. The key
     * is upper-cased before matching, so 'version' works too.
     */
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
                // Any failure reading the baud rate gives an empty string.
                return extParam != null ? String.valueOf(Baudrate.valueOf(extParam.split("\\|")[0]).toValue()) : "";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        } else if ("PORTTYPE".equals(upper)) {
            // portType
            PropertiesUtils propertiesUtils = PropertiesUtils.getInstance("", "/data/share/SDK_EXT_PINPAD/COMMParam.properties");
            String extParam = propertiesUtils.getValue("EXT_PARAM");
            // A value with no '|' makes the index throw to the caller here, since PORTTYPE has no
            // try.
            return extParam != null ? extParam.split("\\|")[1] : null;
        }
        return null;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return null;
    }

    /**
     * Clears the working-key cache, keeps the params for isRestructureCommand, initialises the
     * link and re-reads the model, which can change the branch every later call takes.
     */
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


    /**
     * SP throws. SP_OVERSEAS sends '34' with the index and, on a '35' reply with answer '00',
     * returns the 10 bytes from offset 5; the error throw is inside the try, so every failure ends
     * as null.
     */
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

                if (rsp == null || rsp[0] == ERROR_RESPONSE) { //not 0x15
                    throw new DeviceRTException(-103, "getDukptKsn failure,res="+(rsp==null?"null":InnerUtils.hexString(rsp)));
                }else{
                    // The reply is acknowledged before its type and answer are checked.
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

    /**
     * SP throws. SP_OVERSEAS sends '7g' with the index; a '7h' reply with answer '00' gives true,
     * and every failure, including the error throw caught below, gives false.
     */
    @Override
    public boolean ksnIncrease(int dukptIndex) {
        logger.debug("[ksnIncrease] dukptKeyIndex:" + dukptIndex);
        if (model == PinpadModel.SP) {
            throw new UnsupportedOperationException("Don't support this method");
        } else {
            try {

                byte[] cmd = new byte[]{'7','g'};
                byte[] data = new byte[1];
                data[0] = (byte)dukptIndex;
                byte[] rsp = transport.sendCommand(cmd, data, 2000, true);

                logger.debug("[ksnIncrease] rspCode:" + (rsp == null ? null : ISOUtils.hexString(rsp)));

                if (rsp == null || rsp[0] == ERROR_RESPONSE) { //not 0x15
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

    /**
     * SP throws. The body is KEK index (0 for PLAIN), IPEK index, 0x01, 2-byte IPEK length, IPEK
     * and KSN, sent with '7c'; a '7d' reply with answer '00' gives true, and any exception,
     * including null arrays, gives false.
     */
    @Override
    public boolean loadIPEK(LoadKeyMode loadKeyMode, int ipekIndex, byte[] ksn, byte[] ipek, LoadDuktpExtParams loadDuktpExtParams) {
        logger.debug("[loadIPEK] loadKeyMode:" + loadKeyMode + ";ipekIndex:" + ipekIndex + ";ipekTextLength:" + (ksn == null ? null : ksn.length) + ";encryptedIPEKLength:" + (ipek == null ? null : ipek.length));
        if (model == PinpadModel.SP) {
            throw new UnsupportedOperationException("Don't support this method");
        } else {

            try {

                byte[] cmd = new byte[]{'7','c'};

                byte[] reqData = new byte[5 + ipek.length + ksn.length];
                if(loadKeyMode== LoadKeyMode.PLAIN){
                    reqData[0] = 0x00;
                }else{
                    reqData[0] = (byte) loadDuktpExtParams.getKekIndex();
                }
                reqData[1] = (byte) ipekIndex;
                reqData[2] = 0x01;
                System.arraycopy(InnerUtils.intToBytes(ipek.length, 2, true), 0, reqData, 3, 2);
                System.arraycopy(ipek, 0, reqData, 5, ipek.length);
                System.arraycopy(ksn, 0, reqData, 5 + ipek.length, ksn.length);
                logger.debug("[loadIPEK]," + "reqDataLength:" + reqData.length);
                byte[] rsp = transport.sendCommand(cmd, reqData, 2000, true);
                logger.debug("[loadIPEK] rspCode:" + (rsp == null ? null : ISOUtils.hexString(rsp)));
                if (rsp == null || rsp[0] == ERROR_RESPONSE) { //not 0x15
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

    /**
     * Loads a master key. SP checks index and key, clears the cache, and uses loadMasterKey2 for
     * PLAIN or loadEncryptedMasterKey for CUSTOM_ENCRYPT; SP_OVERSEAS sends command '50' with the
     * KEK index, algorithm, index, key and optional check value.
     */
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
            // Clearing the cache makes the next loadWorkingKey2 send its key again.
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
                    // Without params the KEK index is 1; it fills the type byte of
                    // loadEncryptedMasterKey's frame, and a null algorithm counts as DES.
                    int kekIndex = loadMKExtParams != null ? loadMKExtParams.getKekIndex() : 1;
                    if (!loadEncryptedMasterKey(algorithmMode == null ? AlgorithmMode.DES : algorithmMode, inputData, masterIndex, kekIndex)) {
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
                    // Body: 0 for PLAIN, algorithm (SM4 3, AES 1, others 2), 0x03, index, 2-byte
                    // key length, key and the first 3 check bytes if given; a 16-byte key with a
                    // check value gives 25 bytes.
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
                    if (rsp != null && rsp[0] != ERROR_RESPONSE) { //not 0x15
                        transport.acknowledge();
                        if (Arrays.equals(new byte[]{rsp[0], rsp[1]}, new byte[]{'5','1'})) {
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
                    switch (algorithmMode == null ? AlgorithmMode.DES : algorithmMode) {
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
                    // CUSTOM_ENCRYPT puts the KEK index, default 1, in the first byte instead of
                    // 0.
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
                    if (rsp != null && rsp[0] != ERROR_RESPONSE) { //not 0x15
                        transport.acknowledge();
                        if (Arrays.equals(new byte[]{rsp[0], rsp[1]}, new byte[]{'5','1'})) {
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
        // Models other than SP and SP_OVERSEAS return true without any traffic.
        return true;
    }

    /**
     * Loads an RSA public key at rsaIndex. SP sends 0x1B 0x67, index, 2-byte plainLen, 2-byte
     * modulus length, modulus, 2-byte exponent length, exponent, four zero bytes and two zero
     * bytes; other models send '7i' with the same fields from the index on, minus the last two
     * zeros.
     */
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
                // A 256-byte modulus and 3-byte exponent give 274 bytes on SP and a 270-byte body
                // otherwise.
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
                System.arraycopy(new byte[]{0x00, 0x00}, 0, temp, 7 + mod.length + 2 + exp.length + 4, 2);
                logger.debug("[loadRSA] sendData:" + ISOUtils.hexString(temp));
                byte[] bytes = transport.sendCommand(null, temp, 2000, true);
                if (bytes == null) {
                    logger.error("[loadRSA] oversea sp100 loadRSA()---Serial port communication failure");
                    return false;
                }

                // Success on SP is a status ending in 0xAA; exceptions give false.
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
            if (rsp == null || rsp[0] == ERROR_RESPONSE) {
                logger.error("[loadRSA] load RSA failure,response code:" + (rsp == null ? "null" : InnerUtils.hexString(rsp)));
                return false;
            } else {
                transport.acknowledge();
                // Success needs at least 5 bytes with answer '00' at bytes 3-4.
                return rsp.length >= 5 && Arrays.equals(new byte[]{rsp[3], rsp[4]}, new byte[]{'0', '0'});
            }
        }
    }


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
        // SP does not send PIN or TRACK keys to the pinpad here: it stores them as hex in the key
        // file, and the operation that needs them loads them later. MAC keys are loaded at once
        // into serial defaultGroupNo (1) and also stored.
        if (model == PinpadModel.SP) {
            String decryKeyName = null;
            String decryKeyValue = null;
            if (masterKeyIndex < 0 || masterKeyIndex > 167) {
                logger.error("[loadWorkingKey] Parameter error, master key is beyond the scope of 0-167.");
                return false;
            }
            // Clears the cache so the next load goes to the pinpad.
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
                    // The MAC store result is ignored; the return value is the pinpad load result.
                    writeWorkingKey(masterKeyIndex, decryKeyName, decryKeyValue);

                    if (!result) {
                        logger.error("[loadWorkingKey] Load working key failure.");
                        return result;
                    }
                    return true;
                case TRACK:
                    switch (algorithmMode) {
                        case DES:
                            // Working key index 199 stores the key as DATAENCRY or DATAENCRY_SM4,
                            // any other index as TRACK or TRACK_SM4; the index itself is not kept.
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
                // Other key types return false without touching the file.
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

            // Algorithm byte AES 1, SM4 3, others 2; key type byte PIN 0, MAC 1, TRACK 2. A reply
            // of 0x35 0x31 with answer 0x30 0x30 means loaded.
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

            if ((null == rspCode) || (rspCode[0] == ERROR_RESPONSE)) {
                logger.error("[loadWorkingKey]load working key failed,res="
                        + (rspCode != null ? InnerUtils.hexString(rspCode) : "null"));
                return false;
            }
            transport.reset();
            if (!java.util.Arrays.equals(new byte[]{rspCode[0], rspCode[1]}, new byte[]{0x35, 0x31})) {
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
        // SP: frame 0x1B 0x69, mode, 2-byte length, data and two trailing bytes; the second reply
        // must start 0xC0 0x02 with zero status, a length equal to the remaining bytes, and an
        // inner block whose bytes 1-2 give the length of the data from byte 3.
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
                    // Length check: 6 header bytes plus dataLen must equal the reply length.
                    if (rspCode.length - 2 - 2 - 2 != dataLen) {
                        logger.error("[rsaEncryDecry] RSrspEncryDecryCode.lengthAEncryDecry "
                                + "failed,encrypt data length error,expected:" + dataLen + ", but received:" + (rspCode.length - 6));
                        return null;
                    }
                    System.arraycopy(rspCode, 6, data, 0, dataLen);
                    logger.debug("[rsaEncryDecry] the result：" + InnerUtils.hexString(data));
                    // A single 0x55 data byte gives null.
                    if (dataLen == 1) {
                        byte[] reg = new byte[]{
                                (byte) 0x55};
                        if (java.util.Arrays.equals(data, reg)) {
                            data = null;
                        }
                    }
                    if (data == null || data.length < 3) {
                        return null;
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
            // Other models: command 0x37 0x6B with mode, 2-byte length and data; a 0x37 0x6C reply
            // with answer 0x30 0x30 gives the data at offset 7 with its length in bytes 5-6.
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
            if ((null == rspCode) || (rspCode[0] == ERROR_RESPONSE)) {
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
                    int encryDecryLen = InnerUtils.bytesToInt(dataLen, 0, dataLen.length, true);
                    logger.debug("[rsaEncryDecry] rsa len :" + encryDecryLen);
                    byte[] encryDecryData = new byte[encryDecryLen];
                    System.arraycopy(rspCode, 7, encryDecryData, 0, encryDecryLen);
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

    /**
     * Shows lines of pre-encoded text. SP builds a line command per packet; SP_OVERSEAS either
     * sends one or two lines with 0x38 0x34 or joins all packets with 0x33 0x43, depending on the
     * default locale. Exceptions give false.
     */
    @Override
    public boolean showMessage(List<byte[]> msgPackets) {
        try {
            if (msgPackets == null || msgPackets.size() < 1) {
                logger.error("[showMessage] inputData should not be null");
                return false;
            }
            if (model == PinpadModel.SP) {
                // SP builds one line frame per non-empty packet: 0x1B 0x44, a line number
                // character from grpIndex, the text and CR LF; empty packets are skipped without
                // taking a number.
                int grpIndex = 0x01;
                for (byte[] msgPacket : msgPackets) {
                    if (msgPacket == null || msgPacket.length <= 0) {
                        continue;
                    }
                    byte[] reqData = new byte[3 + msgPacket.length + 2];
                    reqData[0] = 0x1b;
                    reqData[1] = 0x44;
                    String strIndex = "" + grpIndex++;
                    byte[] sIndex = strIndex.getBytes("");
                    reqData[2] = sIndex[0];
                    System.arraycopy(msgPacket, 0, reqData, 3, msgPacket.length);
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
                // A default locale with an empty country selects the one- or two-line command 0x38
                // 0x34; any other uses 0x33 0x43.
                if (Locale.getDefault().getCountry().equalsIgnoreCase("")) {
                    controlMessage = new byte[]{(byte) 0x38, (byte) 0x34};
                    if (msgPackets == null) {
                        return false;
                    }
                    if (msgPackets.size() == 1) {
                        if (msgPackets.get(0) == null || msgPackets.get(0).length < 0) {
                            return false;
                        }
                        // One line: 0x01, 0x00, 0x00, 2-byte length, text.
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
                                // Two lines are joined with 0x1C and the length counts both plus
                                // the separator: 5 and 7 bytes give 13.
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
                    // Every packet is followed by 0x1C, and an empty or null one adds the
                    // separator alone, so ["AB", null] becomes 'A' 'B' 0x1C 0x1C, 4 bytes.
                    for (byte[] msgPacket : msgPackets) {

                        byte[] field = null;
                        if (msgPacket != null && msgPacket.length > 0) {
                            field = new byte[msgPacket.length + 1];
                            System.arraycopy(msgPacket, 0, field, 0, msgPacket.length);
                            len = len + msgPacket.length;
                            // field separator
                            byte[] data = {0x1c};
                            System.arraycopy(data, 0, field, msgPacket.length, 1);
                            len = len + 1;
                        } else {
                            field = new byte[]{(byte) 0x1c};
                            len = len + 1;
                        }

                        // reqData grows to the running total each pass and the new field goes at
                        // the end.
                        if (reqData != null && reqData.length > 0) {
                            logger.debug("[showMessage] offset2======" + len);
                            byte[] lastData = new byte[reqData.length];
                            System.arraycopy(reqData, 0, lastData, 0, reqData.length);
                            logger.debug("[showMessage] lastData=" + InnerUtils.hexString(lastData));
                            reqData = new byte[len];
                            System.arraycopy(lastData, 0, reqData, 0, lastData.length);
                            logger.debug("[showMessage] finalReqData1=" + InnerUtils.hexString(reqData));
                            System.arraycopy(field, 0, reqData, lastData.length, field.length);
                            logger.debug("[showMessage] finalReqData2=" + InnerUtils.hexString(reqData));
                        } else {
                            logger.debug("[showMessage] offset2======" + len);
                            reqData = new byte[len];
                            System.arraycopy(field, 0, reqData, 0, field.length);
                            logger.debug("[showMessage] finalReqData=" + InnerUtils.hexString(reqData));
                        }
                    }
                    rspCode = transport.sendAndReceive(controlMessage, reqData, 2000, true);
                    // Success is a first reply byte of 0x06.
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


	/**
	 * SP_OVERSEAS only: cuts one or two lines to the 16-column display, renders them to 16x16 dot
	 * data with FontUtils and sends command 0x33 0x36.
	 */
	@Override
	public boolean showMessage(List<String> inputData, MessageExtParams para) {
		try {
			if (inputData == null || inputData.size() < 1) {
				logger.error("[showMessage] inputData should not be null.");
				return false;
			}
			// This throw and the version check's are caught by the method's own catch, so callers
			// see false rather than an exception.
			if (model == PinpadModel.SP) {
				throw new UnsupportedOperationException("Don't support this method [showMessage2].");
			}

			if (model == PinpadModel.SP_OVERSEAS) {

				String version = getVersion();
				if (version != null) {
					// The version must be "V04.00.03" or later, compared by its numbers. A null
					// version skips the check.
					if (!isVersionAtLeast(version, "V04.00.03")) {
						throw new UnsupportedOperationException("Don't support this method [showMessage2], the version "
								+ "must be greater than or equal to V04.00.03.");
					}
				}

				byte[] cmd = new byte[] { 0x33, 0x36 }; // 36
				int line1Len = 0;
				int line2Len = 0;
				byte[] line1Dot = new byte[0];
				byte[] line2Dot = new byte[0];
				FontUtils fontUtils = new FontUtils();
				// Only one or two lines are used; with more, both lines stay empty and the frame
				// is still sent.
				if (inputData.size() == 1) {
					if (inputData.get(0) != null && inputData.get(0).length() > 0) {
						DisplayLine displayLine = fitToDisplayWidth(inputData.get(0));
						line1Dot = fontUtils.getDot_16x16(context, displayLine.getText());
						// The length byte is the display width in columns from fitToDisplayWidth,
						// not the dot data size.
						line1Len = displayLine.getCode();
						logger.debug("[showMessage] line1Len:" + line1Len + ", line1:"
								+ displayLine.getText() + ", dot:" + ISOUtils.hexString(line1Dot));
					}
				} else if (inputData.size() == 2) {
					if (inputData.get(0) != null && inputData.get(0).length() > 0) {
						DisplayLine displayLine = fitToDisplayWidth(inputData.get(0));
						line1Dot = fontUtils.getDot_16x16(context, displayLine.getText());
						line1Len = displayLine.getCode();
						logger.debug("[showMessage] line1Len:" + line1Len + ", line1:"
								+ displayLine.getText() + ", dot:" + ISOUtils.hexString(line1Dot));
					}

					if (inputData.get(1) != null && inputData.get(1).length() > 0) {
						DisplayLine displayLine = fitToDisplayWidth(inputData.get(1));
						line2Dot = fontUtils.getDot_16x16(context, displayLine.getText());
						line2Len = displayLine.getCode();
						logger.debug("[showMessage] line2Len:" + line2Len + ", line2Len:"
								+ displayLine.getText() + ", dot:" + ISOUtils.hexString(line2Dot));
					}
				}

				// Frame: width 1, width 2, dots 1, 0x1C, dots 2, 0x1C; with both lines empty it is
				// 0, 0, 0x1C, 0x1C.
				byte[] reqData = new byte[2 + line1Dot.length + 1 + line2Dot.length + 1];
				reqData[0] = (byte) line1Len;
				reqData[1] = (byte) line2Len;
				if (line1Dot.length == 0) {
					reqData[2] = 0x1c;
				} else {
					System.arraycopy(line1Dot, 0, reqData, 2, line1Dot.length);
					reqData[2 + line1Dot.length] = 0x1c;
				}
				if (line2Dot.length == 0) {
					reqData[2 + 1 + line1Dot.length + line2Dot.length] = 0x1c;
				} else {
					System.arraycopy(line2Dot, 0, reqData, 2 + line1Dot.length + 1, line2Dot.length);
					reqData[2 + line1Dot.length + 1 + line2Dot.length] = 0x1c; // 分割符
				}

				byte[] res = transport.sendCommand(cmd, reqData, 2000, true);
				// A first reply byte of 0x06 is success and ends the command.
				if (res != null && res[0] == 0x06) {
					transport.endCommand();
				} else {
					logger.error("[showMessage] Show message failure, the result:"
							+ (res == null ? "null" : InnerUtils.hexString(res)));
					return false;
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}


	@Override
	public void startExternalPinInput(final KeyManagement keyManagement, final AlgorithmMode algorithmMode,
                                      final int masterKeyIndex, final int workingKeyIndex, String extPan, final int timeOut,
                                      final PinInputListener pinInputListener, PinpadExtParams pinpadExtParams) {
		// Parameters and PAN go into fields before the thread starts, and the worker reads them
		// from there; a second call before the worker runs replaces them.
		this.pinpadParams = pinpadExtParams;
		cachedPan = extPan;
		new Thread(new Runnable() {

			@Override
			public void run() {
				logger.debug("[startExternalPinInput] pinpadModel:" + model);
				logger.debug("[startExternalPinInput] keyManagement:" + keyManagement + "; algorithmMode:"
						+ algorithmMode + "; masterKeyIndex:" + masterKeyIndex + "; workingKeyIndex:" + workingKeyIndex);
				logger.debug("[startExternalPinInput] extPan:" + cachedPan + "; timeOut:" + timeOut + ": pinInputListener:" + pinInputListener
						+ "; pinpadExtParams:" + pinpadParams);
				// Defaults: USE_ACCOUNT when a PAN was given, UNUSE_ACCOUNT otherwise, lengths 0
				// to DEFAULT_PIN_MAX_LEN.
				if (pinpadParams == null) {
					if (cachedPan == null) {
						pinpadParams = new PinpadExtParams(AccountInputType.UNUSE_ACCOUNT, 0, DEFAULT_PIN_MAX_LEN);
					} else {
						// 使用账号
						pinpadParams = new PinpadExtParams(AccountInputType.USE_ACCOUNT, 0, DEFAULT_PIN_MAX_LEN);
					}
				}

				// SP supports MKSK with DES (0x31) or SM4 (0x32) through the blocking
				// startPinInput; the account type decides whether the PAN is passed, and
				// exceptions become onError.
				if (model == PinpadModel.SP) {
					if (keyManagement == KeyManagement.MKSK && algorithmMode == AlgorithmMode.DES) {
						// Input pin by master key, support account type: use pan or not use pan.
						if (pinpadParams.getAcctInputType() == AccountInputType.USE_ACCOUNT) {
							// 使用账号
							try {
								startPinInput(0x31, pinpadParams.getInputMinLen(), pinpadParams.getInputMaxLen(), masterKeyIndex, cachedPan, timeOut, pinInputListener);
							} catch (Exception e) {
								pinInputListener.onError(-1, e.getMessage());
							}
						} else if (pinpadParams.getAcctInputType() == AccountInputType.UNUSE_ACCOUNT) {

							try {
								startPinInput(0x31, pinpadParams.getInputMinLen(), pinpadParams.getInputMaxLen(), masterKeyIndex, null, timeOut, pinInputListener);
							} catch (Exception e) {
								pinInputListener.onError(-1, e.getMessage());
							}
						} else {
							logger.error("--------Don`t support this account type.----------");
							pinInputListener.onError(-1, "Don`t support this account type.");
						}
					} else if (keyManagement == KeyManagement.MKSK && algorithmMode == AlgorithmMode.SM4) {
						// Input pin by master key, support account type: use pan or not use pan.
						if (pinpadParams.getAcctInputType() == AccountInputType.USE_ACCOUNT) {
							// 使用账号
							try {
								startPinInput(0x32, pinpadParams.getInputMinLen(), pinpadParams.getInputMaxLen(), masterKeyIndex, cachedPan, timeOut, pinInputListener);
							} catch (Exception e) {
								pinInputListener.onError(-1, e.getMessage());
							}
						} else if (pinpadParams.getAcctInputType() == AccountInputType.UNUSE_ACCOUNT) {

							try {
								startPinInput(0x32, pinpadParams.getInputMinLen(), pinpadParams.getInputMaxLen(), masterKeyIndex, null, timeOut, pinInputListener);
							} catch (Exception e) {
								pinInputListener.onError(-1, e.getMessage());
							}
						} else {
							logger.error("--------Don`t support this account type.----------");
							pinInputListener.onError(-1, "Don`t support this account type.");
						}
					} else {
						pinInputListener.onError(-1, "Don`t support this key manage type or algorithm");
					}

				} else if (model == PinpadModel.SP_OVERSEAS) {

					// A password range from params, cut to 12 bytes, is sent first with 0x42 0x48;
					// a null or error reply aborts, but a negative answer is only logged and entry
					// goes on.
					if (pinpadParams != null) {
						byte[] pwdRange = pinpadParams.getPwdRange();
						if (pwdRange != null) {
							byte[] cmd = new byte[]{0x42, 0x48}; // 设置密码范围
							int len = pwdRange.length > 12 ? 12 : pwdRange.length;
							byte[] reqData = new byte[len+1];
							reqData[0] = (byte) len;
							System.arraycopy(pwdRange, 0, reqData, 1, len);

							byte[] result = transport.sendCommand(cmd, reqData, timeOut * 1000 + 1000, true);
							Log.d("[][]", "startExternalPinInput: reqData=" + InnerUtils.hexString(reqData));
							if ((result == null) || (result[0] == ERROR_RESPONSE)) {
								pinInputListener.onError(-103, "set pwd range,res=" + (result != null ? InnerUtils.hexString(result) : "null"));
								return;
							}
							logger.debug("set pwdrange ....."
									+ (result == null ? "null" : ISOUtils.hexString(result)));
							// endCommand runs once a usable reply is in, before its code is
							// checked.
							transport.endCommand();

							boolean success = Arrays.equals(new byte[] { result[0], result[1] }, new byte[] { 0x42, 0x49 });
							if (success) {
								if (Arrays.equals(new byte[] { result[3], result[4] }, new byte[] { 0x30, 0x30 })) {
									logger.debug("set pwdrange succ");
								} else {
									logger.debug("set pwdrange fail..");
								}
							} else {
								logger.debug("set pwdrange fail");
							}

							try {
								Thread.sleep(10);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					if ((cachedPan == null) || ("".equals(cachedPan))) {
						logger.debug("[startExternalPinInput]Don't have pan.");
						cachedPan = "0000000000000000";
					}

					byte[] panData = cachedPan.getBytes();

					byte[] cmd = new byte[] { 0x33, 0x32 }; // 请求PIN
					// Body: key index, scheme (MKSK and IBM3624 0, AES 2, SM4 3; DUKPT 1), 0, PAN
					// text, 0x1C, 1, 0, max length, 0, timeout, format byte, four 0x1C: the PAN
					// length plus 14.
					byte[] reqData = new byte[panData.length + 14];

					reqData[0] = (byte) workingKeyIndex;
					if ((keyManagement == KeyManagement.MKSK) || (keyManagement == KeyManagement.IBM3624)) {
						reqData[1] = (byte) 0x0;
						if (algorithmMode == AlgorithmMode.AES) {
							reqData[1] = (byte) 0x02;
						}
						if (algorithmMode == AlgorithmMode.SM4) {
							reqData[1] = (byte) 0x03;
						}
					} else if (keyManagement == KeyManagement.DUKPT) {
						reqData[1] = (byte) 0x1;
					} else {
						logger.error("--------Don`t support this key manage type.---------");
						pinInputListener.onError(-1, "Don`t support this key manage type.");
						return;
					}

					reqData[2] = (byte) 0x0;
					logger.debug("[startExternalPinInput] clearPan：" + InnerUtils.hexString(panData));
					System.arraycopy(panData, 0, reqData, 3, panData.length);

					reqData[panData.length + 3] = 0x1c;
					reqData[panData.length + 3 + 1] = 1;
					reqData[panData.length + 3 + 2] = 0;
					reqData[panData.length + 3 + 3] = (byte) pinpadParams.getInputMaxLen();
					reqData[panData.length + 3 + 3 + 1] = 0;
					// The timeout is cast to one byte, so values above 255 wrap.
					reqData[panData.length + 3 + 5] = (byte) timeOut;

					logger.debug("[startExternalPinInput] timeOut：" + timeOut);
					// Format byte: SM4 gives 8 for IBM3624 and 6 otherwise; other algorithms give
					// 7 for IBM3624 and 0 otherwise.
					switch (algorithmMode) {
						case SM4:
							if (keyManagement.equals(KeyManagement.IBM3624)) {
								reqData[panData.length + 3 + 6] = (byte) 0x08;
							} else {
								reqData[panData.length + 3 + 6] = (byte) 0x06;
							}
							break;
						case AES:
						case DES:
						default:
							if (keyManagement.equals(KeyManagement.IBM3624)) {
								reqData[panData.length + 3 + 6] = (byte) 0x07;
							} else {
								reqData[panData.length + 3 + 6] = 0x0;
							}
							break;
					}
					reqData[panData.length + 3 + 6 + 1] = (byte) 0x1c;
					reqData[panData.length + 3 + 6 + 2] = (byte) 0x1c;

					reqData[panData.length + 3 + 6 + 3] = (byte) 0x1c;

					reqData[panData.length + 3 + 6 + 4] = (byte) 0x1c;

					byte[] result = transport.sendCommand(cmd, reqData, timeOut * 1000 + 1000, true);
					if ((result == null) || (result[0] == ERROR_RESPONSE)) {
						logger.error("Input pin failure,res=" + (result == null ? "null" : InnerUtils.hexString(result)));
						pinInputListener.onError(-1, "Input pin failure,res=" + (result != null ? InnerUtils.hexString(result) : "null"));
						return;
					}

					transport.endCommand();

					// A 0x33 0x33 reply with answer 0x30 0x30: byte 5 = 0x36 is cancel, 0x30 with
					// zero length an empty confirm, otherwise a 16-byte (SM4) or 8-byte PIN block
					// follows from byte 7, and for DUKPT a 10-byte KSN after it.
					boolean success = Arrays.equals(new byte[] { result[0], result[1] }, new byte[] { 0x33, 0x33 });
					if (success) {
						if (Arrays.equals(new byte[] { result[3], result[4] }, new byte[] { 0x30, 0x30 })) {
							logger.debug("[startExternalPinInput] Input pin successful，key value" + result[5]);
							if (Arrays.equals(new byte[] { result[5] }, new byte[] { 0x36 })) {
								logger.info("[startExternalPinInput] Press cancel key");
								pinInputListener.onCancel();
							} else if (Arrays.equals(new byte[] { result[5] }, new byte[] { 0x30 }) && result[6] == (byte) 0x00) {
								logger.debug("[startExternalPinInput] Press confirmation key");
								pinInputListener.onFinish(0, new byte[0], null); // 密码为空
							} else {
								byte pinLenByte = result[6];
								byte[] pinBlockByte;
								logger.debug("[startExternalPinInput] Password length:" + pinLenByte);

								if (algorithmMode == AlgorithmMode.SM4) {
									pinBlockByte = new byte[16];
								} else {
									pinBlockByte = new byte[8];
								}
								// 密文PinBlock，如果pin运算类型为SM4算法，PinBlock则为16个字节，否则PinBlock为8个字节。
								if (pinLenByte > 0) {
									System.arraycopy(result, 7, pinBlockByte, 0, pinBlockByte.length);
									logger.debug("[startExternalPinInput] Get pin，response" + InnerUtils.hexString(pinBlockByte));
								} else {
									pinBlockByte = new byte[0];
								}

								byte[] ksn = null;
								if (keyManagement == KeyManagement.DUKPT) {
									ksn = new byte[10];
									System.arraycopy(result, 7 + pinBlockByte.length, ksn, 0, 10);
								}
								// onFinish gets the block length, not the PIN length; a zero PIN
								// length gives an empty block.
								pinInputListener.onFinish(pinBlockByte.length, pinBlockByte, ksn);
							}
						} else {
							logger.error("[startExternalPinInput] Input pin failure");
							String res = new String(new byte[] { result[3], result[4] });
							String errorInfo = "Error";
							// Answer 04 means cancel and 01 timeout; the other codes end in
							// onError(-103) with their text.
							if ("02".equals(res)) {
								errorInfo = "General error";
							} else if ("04".equals(res)) {
								pinInputListener.onCancel();
								return;
							} else if ("42".equals(res)) {
								errorInfo = " Bad Key Tag";
							} else if ("43".equals(res)) {
								errorInfo = "Bad Key Index";
							} else if ("01".equals(res)) {
								pinInputListener.onTimeout();
								return;
							}
							logger.error("[startExternalPinInput] Input pin failure,errorInfo:" + errorInfo);
							pinInputListener.onError(-103, errorInfo);
						}
					} else {
						logger.error("[startExternalPinInput] input pin  failed,res=" + (result == null? "null": InnerUtils.hexString(result)));
						pinInputListener.onError(-103, "input pin  failed,res=" + (result != null ? InnerUtils.hexString(result) : "null"));
					}
				}
			}
		}).start();
	}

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
        // Offline PIN entry on its own thread; any exception inside, including the
        // unsupported-model and reply-error throws, ends as onError(-1) with the exception text.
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
                        // An empty string compares at or below any string, so every non-null
                        // version takes this format and only a null version reaches the second
                        // one.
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
                            // Body: max PIN length (default 12), 2-byte timeout, modulus length
                            // and modulus, exponent length and exponent, tip length and tip; an
                            // absent part becomes a zero length byte, and with neither modulus nor
                            // exponent, bytes 3-5 are zero.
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
                                // A 128-byte modulus, a 3-byte exponent and no tip give 6 + 128 +
                                // 3 = 137 bytes.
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
                            if (response == null || response[0] == ERROR_RESPONSE) {
                                throw new DeviceRTException(-103, "Input pin failure,res=" + (response != null ? InnerUtils.hexString(response) : "null"));
                            }
                            // finishSession runs before the reply type is checked, so the session
                            // ends whatever the outcome.
                            transport.finishSession();
                            // A 0x64 0x42 reply with answer 0x30 0x30: byte 5 = 0x36 is cancel,
                            // 0x30 with byte 6 zero an empty confirm, otherwise the two bytes from
                            // offset 5 are the result.
                            if (!Arrays.equals(new byte[]{response[0], response[1]}, new byte[]{0x64, 0x42})) {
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
                                    // Answer 03 means timeout and 05 cancel; other codes end in
                                    // onError(-2).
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
                            // Second format, for a null version: command 0x64 0x38 with the fixed
                            // clearPin text, then the reply's PIN block and encrypted key are
                            // checked locally by NDK_SecVerifyPIN.
                            byte[] clearPin = "1111111111111111111".getBytes();//数据处理
                            byte[] reqType = new byte[]{(byte) 0x64, (byte) 0x38};//费直对应的格式
                            byte[] reqData = new byte[14 + clearPin.length];//费直对应的格式
                            int pinAlgorithm = 0;
                            // Byte 0 is 0 when the params ask to use the PIN key, 1 otherwise;
                            // byte 2 is 0 for DES, 1 AES, 2 SM4, and other algorithms throw.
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
                            // After the PIN text come the max length (default 12), 0, the timeout
                            // byte, 0 and four 0x1C.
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
                            if (response == null || response[0] == ERROR_RESPONSE) {
                                throw new DeviceRTException(-103, "Input pin failure,res=" + (response != null ? InnerUtils.hexString(response) : "null"));
                            }
                            transport.finishSession();
                            if (!Arrays.equals(new byte[]{response[0], response[1]}, new byte[]{0x64, 0x39})) {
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
                                        // An SM4 or AES block needs a reply of at least 24 bytes,
                                        // DES at least 16, before the block is copied.
                                        if (response.length < 8 + pinBlock.length) {
                                            throw new DeviceRTException(-103, "Input pin failure,response too short,res=" + InnerUtils.hexString(response));
                                        }
                                        System.arraycopy(response, 7, pinBlock, 0, pinBlock.length);//费直对应的格式
                                        logger.debug("[startOfflinePinInput]Get pin，response" + InnerUtils.hexString(pinBlock));
                                        int offlinePinType;
                                        ST_SEC_RSA_KEY nRsaKey;
                                        byte encryptedPinKeyLen = response[7 + pinBlock.length];//费直对应的格式
                                        logger.debug("encryptedPinKeyLen:" + encryptedPinKeyLen);
                                        // The key length byte must fit in what remains after it,
                                        // or the entry fails.
                                        if (encryptedPinKeyLen < 0 || encryptedPinKeyLen > response.length - 8 - pinBlock.length) {
                                            throw new DeviceRTException(-103, "Input pin failure,invalid encrypted pin key length:" + encryptedPinKeyLen);
                                        }
                                        byte[] encryptedPinKey = new byte[encryptedPinKeyLen];//数据处理
                                        System.arraycopy(response, 8 + pinBlock.length, encryptedPinKey, 0, encryptedPinKeyLen);//费直对应的格式
                                        logger.debug("[startOfflinePinInput]encryptedPinKey:" + ISOUtils.hexString(encryptedPinKey));
                                        // With an exponent, type 1 and an RSA key built from
                                        // modulus and exponent; otherwise type 0 without a key.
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
        // Non-SP models throw to the caller before any work; on SP the entry runs in the calling
        // thread and exceptions become onError(-1).
        logger.debug("[startPlainPinInput] pinpadModel:" + model + "; timeout:" + timeout + ";pinInputListener:" + listener + ";pinpadExtParams:" + params);
        if (model != PinpadModel.SP) {
            throw new UnsupportedOperationException("The overseas of sp100 does not support this method");
        }
        try {
            startExternalPlainPinInput(timeout, listener, params);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(-1, "Exception:" + e);
        }
    }

}
