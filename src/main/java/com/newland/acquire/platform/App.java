/*
 * Android application start-up that sets up logging with the "platform" tag prefix, seeds default
 * parameters on first run, and starts the background services. onCreate runs initParams before the
 * services start, so anything they read through ParamsUtils already has its defaults. The job
 * service starts only when deviceCheck passes, while the transaction service always starts.
 */
package com.newland.acquire.platform;

import com.newland.acquire.core.BaseApplication;
import com.newland.acquire.core.constant.AlgorithmType;
import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.platform.service.MyJobService;
import com.newland.acquire.platform.service.TransactionService;
import com.ixmeria.util.LoggerUtils;

import java.util.HashMap;
import java.util.Map;

public class App extends BaseApplication {

    @Override
    public void onCreate() {
        LoggerUtils.configPrint(true);
        LoggerUtils.setCustomTagPrefix("platform");
        // Must run before the services start, because AutoDownloadKeyRecriver and the services
        // read the values it seeds.
        initParams();
        if(deviceCheck()){
            MyJobService.startJob(this);
        }
        TransactionService.startActionStart(this);
        super.onCreate();
    }

    /**
     * 设备检查，当前直接返回成功.
     *
     * @return true：检查成功. False：设备异常.
     */
    private boolean deviceCheck() {
        return true;
    }

    /**
     * 初始化预设参数
     */
    public static void initParams() {
        // A missing FIRST_RUN reads as true, so the presets are written once on a fresh install
        // and never overwrite later edits.
        if (ParamsUtils.getBoolean("FIRST_RUN", true)) {
            Map<String, String> params = new HashMap<>();
            params.put("PORT", "30000");
            params.put("MAIN_KEY", "11111111111111111111111111111123");
            params.put("PIN_KEY", "11111111111111111111111111111111");
            params.put("MAC_KEY", "22222222222222222222222222222222");
            params.put("TDK_KEY", "33333333333333333333333333333333");
            params.put("USE_TDK", "0");
            params.put("IS_SM4", "0");
            // The preset algorithm type is DUKPT_BDK, so the first automatic key load derives an
            // IPEK from BDK_KEY and KSN_KEY.
            params.put("_TYPE", String.valueOf(AlgorithmType.DUKPT_BDK));
            params.put("BDK_KEY", "12345678901234567890123456789012");
            params.put("KSN_KEY", "42000000000000000000");
            params.put("IPEK_KEY", "12345678901234567890123456789012");
            params.put("FORWARD_TO_SMART_ASSISTANT", "0");
            ParamsUtils.save(params);
            ParamsUtils.setBoolean("FIRST_RUN", false);
            // Clearing ALREADY_LOAD lets the boot broadcast receiver inject these preset keys
            // once.
            ParamsUtils.setBoolean("ALREADY_LOAD", false);
        }
    }

}
