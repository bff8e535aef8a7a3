package com.newland.sdk.module.rfcard;

import com.newland.sdk.mtype.Module;

/**
 * Timeouts use different units. powerOn takes seconds, while felicaTransmit and transmit take 100
 * ms units, so 30 means 3 seconds there. The extParams object carries both the M1 SAK and the
 * Felica polling entries. m1ReadBlockData depends on an earlier m1Authenticate. M1 value blocks
 * take exactly 4 big-endian bytes.
 */
public interface RFCardModule extends Module {
    /**
     * @param cardTypes 待寻卡的类型
     * @param timeout_S 寻卡上电超时时间
     * @param extParams 其余参数，兼容CPU与M1卡时填充 M1 卡的SAK
     */
    RFResult powerOn(RFCardType[] cardTypes, int timeout_S, RFCardPowerOnExtParams extParams);

    /**
     * felica卡传输
     *
     * @param sendData    待发送数据，长度范围（0，254）
     * @param timeout_100 超时时间
     * @return 响应数据
     */
    byte[] felicaTransmit(byte[] sendData, long timeout_100);

    /**
     * 非接卡APDU 通信，此接口在m1卡和CPU卡都适用，但是不可以加解密；
     * 若是想使用M1卡的加解密，需要使用m1Authenticate接口进行认证（会自动切换到M1卡），然后在使用m1ReadBlockData和m1WriteBlockData读写数据（会自动加解密）
     *
     * @param sendData    待发送的数据
     * @param timeout_100 单位100ms
     * @return 若为空 交易失败
     */
    byte[] transmit(byte[] sendData, long timeout_100);

    /**
     * 下电
     *
     * @return 成功 true 失败 false
     */
    boolean powerOff();

    /**
     * 卡是否在场
     *
     * @return true 在场
     */
    boolean isCardExist();

    /**
     * 获取上电后复位返回的ATS
     *
     * @return ATS
     */
    byte[] getCardATS();


    /**
     * M1卡认证
     *
     * @return true 成功
     */
    boolean m1Authenticate(RFKeyMode keyMode, byte[] key, int block, byte[] cardNo);

    /**
     * M1卡读块操作, 需要经过m1Authenticate认证之后才能使用此功能
     *
     * @param block
     * @return 返回block中的数据
     */
    byte[] m1ReadBlockData(int block);

    /**
     * M1卡写块操作
     *
     * @param block 对应的块号
     * @param data  数据
     * @return 成功：true, 失败：false
     */
    boolean m1WriteBlockData(int block, byte[] data);

    /**
     * M1卡钱包增值操作
     *
     * @param block     块号
     * @param valueData 4字节定长数据,大端传入
     * @return 成功：true, 失败：false
     */
    boolean m1Increment(int block, byte[] valueData);

    /**
     * M1卡钱包减值操作
     *
     * @param block     块号
     * @param valueData 4字节定长数据，大端传入
     * @return 成功：true, 失败：false
     */
    boolean m1Decrement(int block, byte[] valueData);

    /**
     * 上电寻卡中M0协议卡加密认证
     *
     * @param pucKey 秘钥数据内容
     * @return boolean 认证成功返回true，反之返回false
     */
    boolean m0Authenticate(byte[] pucKey);

    /**
     * 读取对应块中数据，只有M1和M0类型卡可用。
     *
     * @param block 需要读的块号
     * @return 返回M0协议卡读取指定块数据
     */
    byte[] m0ReadBlockData(int block);

    /**
     * 写入数据到对应块中数据，只有M1和M0类型卡可用
     *
     * @param block     需要写入的块号
     * @param blockData 数据内容
     * @return 写入成功返回true，反之返回false
     */
    boolean m0WriteBlockData(int block, byte[] blockData);

}
