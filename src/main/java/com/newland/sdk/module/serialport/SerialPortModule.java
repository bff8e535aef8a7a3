package com.newland.sdk.module.serialport;

import com.newland.sdk.mtype.Module;

/**
 * 串口模块
 */
public interface SerialPortModule extends Module {

    /**
     * 打开串口
     *
     * @param portType 串口类型，枚举类PortType
     * @param baudrate 串口波特率
     * @param params 打开会过程用的额外参数，可为空。
     * @return {@link SerialPortExceptionCode}
     */
    public int open(PortType portType, Baudrate baudrate, SerialExtParams params);

    /**
     * 关闭串口
     */
    public int close();

    /**
     * 串口写
     *
     * @param src    待写入数据缓冲区
     * @param offset 待写入数据偏移量
     * @param len    待写入数据长度
     * @return len 返回实际写入长度, 大于等于0, 表示写入成功, 返回值 = 实际写入长度;
     * 小于0 表示写入失败, 返回值为错误码 {@link SerialPortExceptionCode}
     */
    public int write(byte[] src, int offset, int len);

    /**
     * 串口读
     *
     * @param src    待读缓冲区
     * @param offset 待读数据偏移量
     * @param len    待读取数据长度
     * @return len 返回实际读取长度, 大于等于0, 表示读取成功, 返回值 = 实际读取长度;
     * 小于0 表示读取失败, 返回值为错误码
     */
    public int read(byte[] src, int offset, int len);

    /**
     * buffType selects the buffer to check; the accepted values are not defined in this interface.
     */
    public boolean isBufferEmpty(int buffType);

    /**
     * Returns a boolean, while open, close, write and read return int codes where negative means
     * failure.
     */
    public boolean clearBuffer(int buffType);

    /**
     * 获取版本
     *
     * @return 版本
     */
    public String getVersion();

}
