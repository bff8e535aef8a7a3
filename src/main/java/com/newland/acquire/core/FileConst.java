package com.newland.acquire.core;

/**
 * 文件名常量
 */

public class FileConst {

    /**
     * 参数类--------------------------------------------------------------------------
     */
    //8583报文字段描述文件
    public static final String CUP_8583="cup_8583.xml";
    //IC卡检查标签列表
    public static final String CUP_IC_CHECK_TAG="cup_ic_check_tag";
    //AID参数
    public static final String AID="aid";
    //CAPK参数
    public static final String CAPK="capk";
    //CAPK测试参数
    public static final String CAPK_TEST="capkTest";

}
