package com.newland.sdk.mtype.common;

/**
 * 事件ID常量
 */
public class EventConst {

    /**
     * 键盘读取结束事件
     */
    public static final String EVENT_KEYBOARD_READING_FINISH = "EVENT_KEYBOARD_READING_FINISH";
    /**
     * 键盘感知事件
     */
    public static final String EVENT_KEYBOARD_AWARE_ = "EVENT_KEYBOARD_AWARE_";
    /**
     * 密码输入完成事件
     */
    public static final String EVENT_PININPUT_FINISH = "EVENT_PININPUT_FINISH";
    /**
     * IC卡调用完成事件
     */
    public static final String EVENT_ICCARD_CALL_FINISH = "EVENT_ICCARD_CALL_FINISH";
    /**
     * 打开读卡器完成事件
     */
    public static final String EVENT_OPEN_CARDREADER_FINISH = "EVENT_OPEN_CARDREADER_FINISH";
    /**
     * 执行命令结束事件
     */
    public static final String EVENT_EXECUTE_FINISH_ = "EVENT_EXECUTE_FINISH_";
    /**
     * 设备断开事件
     */
    public static final String EVENT_DEVICE_CONN_CLOSE_ = "EVENT_DEVICE_CONN_CLOSE_";
    /**
     * pboc流程完成事件
     */
    public static final String EVENT_PBOC_PROCESS_FINISH = "EVENT_PBOC_PROCESS_FINISH";
    
    /**
     * 扫码事件
     */
    public static final String EVENT_SCANNER_FINISH = "EVENT_SCANNER_FINISH";

}
