/*
 * Broadcast receiver that, on the started action, launches the transaction service and injects
 * keys into a pinpad once. The pinpad is the internal one or the external one, chosen by
 * INJECT_TO_EXTERNAL_DEVICE. init gets the module through ModuleManage, then branches on the
 * stored _TYPE to load a DUKPT BDK-derived IPEK, a stored IPEK, or a DES/SM4 master key with three
 * work keys. Each outcome is posted as a sticky LogEvent and logged. The module fields and
 * isExternal are shared state set in init, so the load methods are only valid after init has
 * filled them.
 */
package com.newland.acquire.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.newland.acquire.core.constant.AlgorithmType;
import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.core.utils.DukptMacUtils;
import com.newland.acquire.platform.event.LogEvent;
import com.newland.acquire.platform.service.TransactionService;
import com.newland.sdk.ModuleManage;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.LoadKeyMode;
import com.newland.sdk.module.pin.LoadWKMode;
import com.newland.sdk.module.pin.PinpadModule;
import com.newland.sdk.module.pin.WorkingKeyType;
import com.ixmeria.crypto.DesUtils;
import com.ixmeria.crypto.Sm4Utils;
import com.ixmeria.util.BytesUtils;
import com.ixmeria.util.LoggerUtils;
import com.ixmeria.util.StringUtils;

import java.util.Arrays;
import java.util.function.BinaryOperator;

import org.greenrobot.eventbus.EventBus;

public class AutoDownloadKeyRecriver extends BroadcastReceiver {

    /**
     * Only broadcasts with exactly this action trigger the service start and the key load; any
     * other action is just logged.
     */
    private static final String ACTION_AUTO_DOWNLOAD_KEY = "newlandnpt.intent.action.STARTED";

    /**
     * Set by initModule; init destroys it and sets it to null when it finishes or fails, so module
     * handles must not be used after that.
     */
    private ModuleManage moduleManage;
    /**
     * Only the handle that matches isExternal is assigned; the other stays null.
     */
    private ExtPinpadModule mExtPinpadModule;
    private PinpadModule mPinpadModulel;
    /**
     * Read by every load method to choose the module; if an exception is thrown before it is read
     * from the parameters, the failure message uses its previous value.
     */
    boolean isExternal = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        LoggerUtils.e("Auto 广播:" + intent.getAction());

        if (ACTION_AUTO_DOWNLOAD_KEY.equals(intent.getAction())) {
            LoggerUtils.d("Auto 开机启动服务");
            // Runs on every matching broadcast, whether or not keys are already loaded.
            TransactionService.startActionStart(context);
            //加载密钥
            if (!ParamsUtils.getBoolean("ALREADY_LOAD", false)) {
                // ALREADY_LOAD defaults to false and App.initParams clears it on first run, so
                // keys load on the first boot broadcast after install.
                init();
            }
        }
    }

    private void init() {
        try {
            boolean isModuleInit = initModule();
            // The init result is only logged; a false result does not stop the module lookup
            // below.
            LoggerUtils.d("Auto init module:" + isModuleInit);
            moduleManage.setDebugMode(false);
            isExternal = ParamsUtils.getBoolean("INJECT_TO_EXTERNAL_DEVICE", false);
            if (isExternal) {
                mExtPinpadModule = moduleManage.getExtPinpadModule();
            } else {
                mPinpadModulel = moduleManage.getPinpadModule();
            }
        } catch (Exception e) {
            // Any exception while getting the modules ends init before any key is loaded and
            // before ALREADY_LOAD is set, so a later broadcast tries again.
            LoggerUtils.d("Auto TEST---------------------++++++++++++++" + e.getMessage());
            EventBus.getDefault().postSticky(new LogEvent((isExternal ? "Auto Get External module fail." : "Auto NO Security Module.") + e.getMessage()));
            if (moduleManage != null) {
                moduleManage.destroy();
                moduleManage = null;
            }
            return;
        }

        boolean isSuccess;
        // DUKPT_BDK and DUKPT_IPEK select their own paths; any other stored value, including an
        // unknown one, falls through to the DES/SM4 master and work key load.
        int type = ParamsUtils.getInt("_TYPE");
        EventBus.getDefault().postSticky(new LogEvent(type + ""));
        if (type == AlgorithmType.DUKPT_BDK) {
            isSuccess = loadBdk(1);
            EventBus.getDefault().postSticky(new LogEvent(isSuccess ? "AUto:BDK load success" : "Auto:BDK load error"));
            LoggerUtils.d(isSuccess ? "AUto:BDK load success" : "Auto:BDK load error");
        } else if (type == AlgorithmType.DUKPT_IPEK) {
            isSuccess = loadIpek(1);
            EventBus.getDefault().postSticky(new LogEvent(isSuccess ? "AUto:IPEK load success" : "Auto:IPEK load error"));
            LoggerUtils.d(isSuccess ? "AUto:IPEK load success" : "Auto:IPEK load error");
        } else {
            // Keys go to master index 1, PIN index 1, MAC index 2 and track index 3.
            isSuccess = loadDES(1, 1, 2, 3);
            EventBus.getDefault().postSticky(new LogEvent(isSuccess ? "AUto:DES load success" : "Auto:DES load error"));
            LoggerUtils.d(isSuccess ? "AUto:DES load success" : "Auto:DES load error");
        }
        // Set whether or not the load succeeded, so a failed load is not retried by later
        // broadcasts unless the flag is cleared.
        ParamsUtils.setBoolean("ALREADY_LOAD", true);
        if (moduleManage != null) {
            moduleManage.destroy();
            moduleManage = null;
        }
    }

    /**
     * init security module.
     */
    private boolean initModule() {
        moduleManage = ModuleManage.getInstance();
        // The module is initialised with the application instance, not the broadcast context.
        return moduleManage.init(App.getInstance());
    }

    /**
     * Derive ipek from bdk and ksn, then load it in device.
     *
     * @param masterIndex key index in device.
     */
    private boolean loadBdk(int masterIndex) {
        String baseKey = ParamsUtils.getString("BDK_KEY");
        String ksn = ParamsUtils.getString("KSN_KEY");
        // The IPEK is derived from the stored BDK and KSN. Any result that is not exactly 32 hex
        // characters (16 bytes) returns false before the device is touched.
        String ipekString = DukptMacUtils.obtainIpek(baseKey, ksn);
        if (StringUtils.isNullOrEmpty(ipekString) || ipekString.length() != 32) {
            EventBus.getDefault().postSticky(new LogEvent("Auto DBK generate ipek error."));
            LoggerUtils.d("Auto DBK generate ipek error.");
            return false;
        } else {
            byte[] enIpek = BytesUtils.hexToBytes(ipekString);
            byte[] enKsn = BytesUtils.hexToBytes(ParamsUtils.getString("KSN_KEY"));
            if (isExternal) {
                // Loaded in PLAIN mode, together with the KSN, at the given index.
                return mExtPinpadModule.loadIPEK(LoadKeyMode.PLAIN, masterIndex, enKsn, enIpek, null);
            } else {
                return mPinpadModulel.loadIPEK(LoadKeyMode.PLAIN, masterIndex, enKsn, enIpek, null);
            }
        }
    }

    /**
     * Load master key, pin key, mac key and track key,
     * with check values for the work keys.
     *
     * @param masterIndex master key index in device.
     * @param pinIndex    pin key index in device.
     * @param macIndex    mac key index in device.
     * @param trackIndex  track key index in device.
     */
    private boolean loadDES(int masterIndex, int pinIndex, int macIndex, int trackIndex) {
        // With INJECT_TO_EXTERNAL_DEVICE set this field stays null and the external module takes
        // the master key.
        if (!isExternal && mPinpadModulel == null) {
            EventBus.getDefault().postSticky(new LogEvent("Auto NO Security Module."));
            LoggerUtils.d("Auto NO Security Module.");
            return false;
        }
        // The four keys are stored as hex strings and parsed to bytes here.
        byte[] bMasterClear = BytesUtils.hexToBytes(ParamsUtils.getString("MAIN_KEY"));
        byte[] bPinKey = BytesUtils.hexToBytes(ParamsUtils.getString("PIN_KEY"));
        byte[] bMacKey = BytesUtils.hexToBytes(ParamsUtils.getString("MAC_KEY"));
        byte[] bTrackKey = BytesUtils.hexToBytes(ParamsUtils.getString("TDK_KEY"));
        // Work keys are encrypted under the clear master key here, with SM4 when IS_SM4 is set,
        // because the internal module loads them in ENCRYPT mode.
        boolean isSm4 = ParamsUtils.getBoolean("IS_SM4", false);
        BinaryOperator<byte[]> cipher = isSm4 ? Sm4Utils::encrypt : DesUtils::softDes;
        // Each work key is encrypted under the clear master key with the cipher chosen above, so
        // the device can decrypt it with the master key it receives in plain.
        byte[] enPin = cipher.apply(bMasterClear, bPinKey);
        byte[] enMac = cipher.apply(bMasterClear, bMacKey);
        byte[] enTrack = cipher.apply(bMasterClear, bTrackKey);
        byte[] bCheckSrc = BytesUtils.hexToBytes("00000000000000000000000000000000");
        // Each check value is the first 3 bytes of the fixed check block encrypted under that
        // clear work key with the same cipher, and is passed along for the device to compare.
        byte[] pinCheck = Arrays.copyOf(cipher.apply(bPinKey, bCheckSrc), 3);
        byte[] macCheck = Arrays.copyOf(cipher.apply(bMacKey, bCheckSrc), 3);
        byte[] trackCheck = Arrays.copyOf(cipher.apply(bTrackKey, bCheckSrc), 3);
        boolean isSuccess;
        // The algorithm mode passed to the device matches the cipher used for the work keys, so
        // the device decrypts them with the same algorithm.
        AlgorithmMode algorithmMode = isSm4 ? AlgorithmMode.SM4 : AlgorithmMode.DES;
        if (isExternal) {
            isSuccess = mExtPinpadModule.loadMasterKey(LoadKeyMode.PLAIN, algorithmMode, masterIndex, bMasterClear, null, null);
        } else {
            isSuccess = mPinpadModulel.loadMasterKey(LoadKeyMode.PLAIN, algorithmMode, masterIndex, bMasterClear, null, null);
        }
        // A master key failure stops before any work key is sent, because the work keys are
        // encrypted under it.
        if (!isSuccess) {
            EventBus.getDefault().postSticky(new LogEvent("Auto Load master key error." +
                    "Maybe cuz device not support plain or key duplicated."));
            LoggerUtils.d("Auto Load master key error." +
                    "Maybe cuz device not support plain or key duplicated.");
            return false;
        }
        // Loaded in the order PIN, MAC, track; the first failure returns false and the remaining
        // work keys are not attempted.
        isSuccess = loadWorkKey(WorkingKeyType.PIN, masterIndex, pinIndex, enPin, pinCheck);
        if (!isSuccess)
            return false;
        isSuccess = loadWorkKey(WorkingKeyType.MAC, masterIndex, macIndex, enMac, macCheck);
        if (!isSuccess)
            return false;

        isSuccess = loadWorkKey(WorkingKeyType.TRACK, masterIndex, trackIndex, enTrack, trackCheck);
        if (!isSuccess)
            return false;
        // Reached only when all three work keys succeeded, so this is true.
        return isSuccess;
    }

    /**
     * Load working key.
     *
     * @param workingKeyType work key type. include track, pin,mac
     * @param masterIndex    master key index in device.
     * @param workKeyIndex   work key index in device.
     * @param enWorkKey      encrypted key by master key.
     * @param checkValue     check value for work key.
     * @return true:success false:fail
     */
    private boolean loadWorkKey(WorkingKeyType workingKeyType,
                                int masterIndex,
                                int workKeyIndex,
                                byte[] enWorkKey,
                                byte[] checkValue) {
        boolean isSuccess;
        // IS_SM4 is read again here, so the mode matches the one loadDES used as long as the
        // parameter has not changed between calls.
        boolean isSm4 = ParamsUtils.getBoolean("IS_SM4", false);
        AlgorithmMode algorithmMode = isSm4 ? AlgorithmMode.SM4 : AlgorithmMode.DES;
        if (isExternal) {
            // The external module takes no load mode, while the internal call states ENCRYPT mode
            // and passes one extra null argument.
            isSuccess = mExtPinpadModule.loadWorkingKey(workingKeyType, algorithmMode, masterIndex, workKeyIndex, enWorkKey, checkValue);
        } else {
            isSuccess = mPinpadModulel.loadWorkingKey(LoadWKMode.ENCRYPT, algorithmMode, workingKeyType, masterIndex, workKeyIndex, enWorkKey, checkValue, null);
        }
        if (!isSuccess) {
            // The message depends on the key type and is posted and logged; the boolean result is
            // returned unchanged.
            String errorMsg = "Auto Load WorkingKey Error.";
            if (workingKeyType == WorkingKeyType.MAC) {
                errorMsg = "Auto Load mac error";
            } else if (workingKeyType == WorkingKeyType.PIN) {
                errorMsg = "Auto Load pin error";
            } else if (workingKeyType == WorkingKeyType.TRACK) {
                errorMsg = "Auto Load tack error";
            }
            EventBus.getDefault().postSticky(new LogEvent(errorMsg));
            LoggerUtils.d(errorMsg);
        }
        return isSuccess;
    }

    /**
     * Load ipek
     *
     * @param masterIndex master key index in device.
     */
    private boolean loadIpek(int masterIndex) {
        // The stored IPEK is used as is, with no derivation.
        byte[] enIpek = BytesUtils.hexToBytes(ParamsUtils.getString("IPEK_KEY"));
        // This path uses this fixed KSN literal rather than the KSN_KEY parameter, so KSN_KEY
        // affects only the BDK path.
        byte[] enKsn = BytesUtils.hexToBytes("42000000000000000000");
        if (isExternal) {
            return mExtPinpadModule.loadIPEK(LoadKeyMode.PLAIN, masterIndex, enKsn, enIpek, null);
        } else {
            return mPinpadModulel.loadIPEK(LoadKeyMode.PLAIN, masterIndex, enKsn, enIpek, null);
        }
    }

}
