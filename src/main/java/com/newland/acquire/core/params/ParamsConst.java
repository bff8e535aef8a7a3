/*
 * String keys under which settings are stored and read through ParamsUtils. One group names key
 * material: master, PIN, MAC, TDK, BDK, IPEK and KSN keys, the SM4 flag and the algorithm choice.
 * The other group names connection and forwarding options. The constants are the stored names, not
 * the setting values themselves.
 */
package com.newland.acquire.core.params;

public class ParamsConst {
    //    --------------------------------------------------------------------------------
//    key相关
    public final static String MAIN_KEY = "MAIN_KEY";
    //是否是sm4商密
    public final static String IS_SM4 = "IS_SM4";
    //    ---------------------------------------
//    tpk,pinkey
    public final static String PIN_KEY = "PIN_KEY";

    /**
     * 算法类型
     * 0表示MKSK，1表示基于BDK的DUKPT，2表示基于固定IPEK的DUKPT
     */
    public final static String ALGORITHM_TYPE = "_TYPE";
    /**
     * mac Key 密钥
     */
    public final static String MAC_KEY = "MAC_KEY";
    /**
     * Stored under this exact name; its values are not read anywhere in the code shown here.
     */
    public final static String MAC_TYPE = "MAC_TYPE";
    /**
     * 是否使用TDK
     */
    public final static String USE_TDK = "USE_TDK";
    /**
     * Read as a hex string and converted to bytes by FieldInspector.undesTrack when USE_TDK is
     * set.
     */
    public final static String TDK_KEY = "TDK_KEY";
    /**
     * BDK密钥-->dukpt由BDK、KSN计算IPEK
     */
    public final static String BDK_KEY = "BDK_KEY";
    /**
     * 固定IPEK-->dukpt由IPEK、KSN计算PEK
     */
    public final static String IPEK_KEY = "IPEK_KEY";

    /**
     * KSN密钥-->dukpt
     */
    public final static String KSN_KEY = "KSN_KEY";
    //    --------------------------------------------------------------------------------
//    连接相关
    public final static String PORT = "PORT";
    public final static String FORWARD_TO_SMART_ASSISTANT = "FORWARD_TO_SMART_ASSISTANT";
    public final static String FORWARD_TO_IP = "FORWARD_TO_IP";
    public final static String INJECT_TO_EXTERNAL_DEVICE = "INJECT_TO_EXTERNAL_DEVICE";
    /**
     * The stored key string is "ALREADY_LOAD", so anything reading it by literal must use that
     * spelling.
     */
    public final static String ALREADY_LOADED = "ALREADY_LOAD";
    public final static String FIRST_RUN = "FIRST_RUN";
}
