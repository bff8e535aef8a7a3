package com.newland.sdk.module.pin;

/**
 * 双扩展键盘模块
 * 只新增了`calculateMac`方法。
 *
 * @see PinpadModule
 */
public interface NPinpadModule extends PinpadModule {
    /**
     * 计算MAC
     *
     * @param macType    MAC类型
     * @param keyIndex   工作密钥索引
     * @param macData    需要计算MAC运算的数据
     * @param extParam   扩展参数
     * @return 返回计算生成的MAC
     * @see MacType
     */
    MacResult calculateMac(MacType macType, int keyIndex, byte[] macData, NCalMacExtParams extParam);
}
