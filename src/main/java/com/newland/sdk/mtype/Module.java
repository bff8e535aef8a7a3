package com.newland.sdk.mtype;

/**
 * -模块基类
 */
public interface Module {

    /**
     * 判断是否为标准模块。
     * @return true 表示为标准模块，否则为false。
     * @see com.newland.sdk.mtype.ModuleType
     */
    boolean isStandardModule();

    /**
     * 返回标准模块类型。
     * @return 标准模块类型。
     * @see com.newland.sdk.mtype.ModuleType
     */
    ModuleType getStandardModuleType();

    /**
     * 返回非标准模块类型。
     * @return 模块类型字符串。
     * @see com.newland.sdk.mtype.ExModuleType
     */
    String getExModuleType();

    /**
     * 返回模块的描述。
     * @return 描述
     */
    String getDescription();

    /**
     * 获取模块的归属Device。
     * @return 归属Device。
     */
    Device getOwner();

}
