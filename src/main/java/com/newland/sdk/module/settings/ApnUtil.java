package com.newland.sdk.module.settings;

import android.newland.telephony.ApnEntity;

import java.util.List;

/**
 * apn管理接口
 */
public interface ApnUtil {
    /**
     * add Apn
     * @param apn apn entity
     * @return apn added id
     */
    int addNewApn(ApnEntity apn);

    /**
     * get currently used apn item.
     * @return current used apn
     */
    ApnEntity getCurrentApn();

    /**
     * get the apn stored in sim card
     * @return apn list
     */
    List<ApnEntity> getCardApns();

    /**
     * get the system stored apn
     * @return apn list
     */
    List<ApnEntity> getSystemApns();

    /**
     * set the apn is default
     * @param id apn's  id
     * @return default apn 's  id
     */
    int setDefaultApn(int id);

    /**
     * remove apn
     * @param id apn's  id
     * @return true if remove successful
     */
    boolean removeApn(int id);
}
