/*
 * Dialog that loads keys kept in ParamsUtils into either the device's own pinpad or an external
 * one, as chosen by INJECT_TO_EXTERNAL_DEVICE. The constructor inflates the layout, binds the
 * views and calls init, which gets the module through ModuleManage and wires both buttons. On OK,
 * the algorithm type stored under _TYPE picks a path. A DUKPT BDK is turned into an IPEK and
 * loaded with its KSN, an IPEK is loaded directly, and any other type loads a master key followed
 * by PIN, MAC and track working keys. The result is saved under ALREADY_LOAD, the module manager
 * is destroyed, and one listener is told.
 */
package com.newland.acquire.platform.ui;

import android.content.Context;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.newland.acquire.core.constant.AlgorithmType;
import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.core.utils.DukptMacUtils;
import com.newland.acquire.platform.R;
import com.newland.acquire.platform.event.LogEvent;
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

public class LoadKeyDialog extends AppCompatDialog {
    @BindView(R.id.til_mac)
    TextInputLayout tilMac;
    @BindView(R.id.til_pin)
    TextInputLayout tilPik;
    @BindView(R.id.til_tik)
    TextInputLayout tilTik;
    @BindView(R.id.et_master_key_index)
    TextInputEditText edtMasterIndex;
    @BindView(R.id.et_pin_key_index)
    TextInputEditText edtPinIndex;
    @BindView(R.id.et_mac_index)
    TextInputEditText edtMacIndex;
    @BindView(R.id.et_tik_index)
    TextInputEditText edtTdkIndex;
    @BindView(R.id.btn_cancel)
    MaterialButton btnCancel;
    @BindView(R.id.btn_ok)
    MaterialButton btnOk;
    private ModuleManage moduleManage;
    private Context mContext;
    private PinpadModule mPinpadModulel;
    private ExtPinpadModule mExtPinpadModule;
    /**
     * Chooses which of the two module fields init assigns and every load path uses; only one of
     * them is set.
     */
    private boolean isExternal;
    /**
     * Either listener may be null; every call site checks before calling it.
     */
    private ErrorListener mErrorListener;
    private ConfirmListener mConfirmListener;

    public LoadKeyDialog(Context context, ConfirmListener confirmListener, ErrorListener errorListener) {
        super(context);
        mErrorListener = errorListener;
        mConfirmListener = confirmListener;
        mContext = context;
        View view = View.inflate(context, R.layout.dialog_load_key, null);
        Window window = getWindow();
        window.setContentView(view);
        // ButterKnife looks up the annotated fields' ids inside this inflated view, so the views
        // exist before init touches them.
        ButterKnife.bind(this, view);
        init();
    }

    private void init() {
        // When the module cannot be obtained and an error listener exists, init returns before any
        // button gets a click listener, so OK and Cancel then do nothing.
        try {
            boolean init = initModule();
            LoggerUtils.d("init module:" + init);
            moduleManage.setDebugMode(false);
            isExternal = ParamsUtils.getBoolean("INJECT_TO_EXTERNAL_DEVICE", false);
            if (isExternal) {
                mExtPinpadModule = moduleManage.getExtPinpadModule();
            } else {
                mPinpadModulel = moduleManage.getPinpadModule();
            }
        } catch (Exception e) {
            LoggerUtils.d("TEST---------------------++++++++++++++" + e.getMessage());
            if (mErrorListener != null) {
                // isExternal is still false if the exception came before the flag was read, so the
                // message starts with "NO Security Module.".
                mErrorListener.error((isExternal ? "Get External module fail." : "NO Security Module.") + e.getMessage());
                return;
            }
        }

        // For any type but DES only the master index field stays visible, because the DUKPT paths
        // read only that index; the visibility check keeps the fields from being hidden twice.
        int type = ParamsUtils.getInt("_TYPE");
        if (type != AlgorithmType.DES && tilPik.getVisibility() != View.GONE) {
            tilMac.setVisibility(View.GONE);
            tilPik.setVisibility(View.GONE);
            tilTik.setVisibility(View.GONE);
        }

        // The lambda captures the type read once in init, so a later change to _TYPE takes effect
        // only in a new dialog.
        btnOk.setOnClickListener((v) -> {
            // An index field without a number is marked and the dialog stays open.
            int masterIndex = index(edtMasterIndex);
            if (masterIndex < 0) {
                return;
            }
            boolean isSuccess;
            String msg = "";
            String cfgName = "_TYPE";
            switch (type) {
                case AlgorithmType.DUKPT_BDK:
                    isSuccess = loadBdk(masterIndex);
                    cfgName = "ALREADY_LOAD";
                    if (!isSuccess) {
                        msg = "BDK load error";
                    }
                    break;
                case AlgorithmType.DUKPT_IPEK:
                    isSuccess = loadIpek(masterIndex);
                    cfgName = "ALREADY_LOAD";
                    if (!isSuccess) {
                        msg = "IPEK load error";
                    }
                    break;
                default:
                    // All three fields are parsed before the check, so every blank field is marked
                    // at once, not only the first.
                    int pinIndex = index(edtPinIndex);
                    int macIndex = index(edtMacIndex);
                    int tdkIndex = index(edtTdkIndex);
                    if (pinIndex < 0 || macIndex < 0 || tdkIndex < 0) {
                        return;
                    }
                    isSuccess = loadDES(masterIndex, pinIndex, macIndex, tdkIndex);
                    cfgName = "ALREADY_LOAD";
                    LoggerUtils.d("load des key:" + isSuccess);
                    if (!isSuccess) {
                        msg = "DES load error";
                    }
                    break;
            }
            // Every branch sets cfgName to ALREADY_LOAD, so this flag records whether the attempt
            // succeeded.
            ParamsUtils.setBoolean(cfgName, isSuccess);
            // The manager is released after success or failure, and the field is nulled so a later
            // tap skips the destroy call.
            if (moduleManage != null) {
                moduleManage.destroy();
                moduleManage = null;
            }
            if (isSuccess) {
                if (mConfirmListener != null) {
                    mConfirmListener.confirm();
                }
            } else {
                if (mErrorListener != null) {
                    mErrorListener.error(msg);
                }
            }
        });
        // Cancel also releases the module, then reports through the error listener rather than the
        // confirm listener.
        btnCancel.setOnClickListener((v) -> {
            if (moduleManage != null) {
                moduleManage.destroy();
                moduleManage = null;
            }
            if (mErrorListener != null) {
                mErrorListener.error("Cancel,No Need Load Key");
            }
        });

    }

    private boolean loadIpek(int masterIndex) {
        // IPEK_KEY is stored as hex and loaded in plain form at the master index, together with a
        // fixed 10-byte KSN.
        byte[] ipek = BytesUtils.hexToBytes(ParamsUtils.getString("IPEK_KEY"));
        byte[] ksn = BytesUtils.hexToBytes("42000000000000000000");
        if (isExternal) {
            return mExtPinpadModule.loadIPEK(LoadKeyMode.PLAIN, masterIndex, ksn, ipek, null);
        } else {
            return mPinpadModulel.loadIPEK(LoadKeyMode.PLAIN, masterIndex, ksn, ipek, null);
        }
    }

    private boolean loadBdk(int masterIndex) {
        String bdkKey = ParamsUtils.getString("BDK_KEY");
        String ksnKey = ParamsUtils.getString("KSN_KEY");
        // Derives the IPEK from BDK_KEY and KSN_KEY. A result that is empty or not 32 hex
        // characters (16 bytes) is logged and stops the load before the pinpad is touched.
        String ipekKey = DukptMacUtils.obtainIpek(bdkKey, ksnKey);
        if (StringUtils.isNullOrEmpty(ipekKey) || ipekKey.length() != 32) {
            EventBus.getDefault().postSticky(new LogEvent("DBK generate ipek error."));
            LoggerUtils.d("DBK generate ipek error.");
            return false;
        }
        byte[] ipek = BytesUtils.hexToBytes(ipekKey);
        // The KSN is read again from the same KSN_KEY that was used to derive the IPEK.
        byte[] ksn = BytesUtils.hexToBytes(ParamsUtils.getString("KSN_KEY"));
        if (isExternal) {
            return mExtPinpadModule.loadIPEK(LoadKeyMode.PLAIN, masterIndex, ksn, ipek, null);
        } else {
            return mPinpadModulel.loadIPEK(LoadKeyMode.PLAIN, masterIndex, ksn, ipek, null);
        }
    }

    /**
     * 下载主密钥及pin、mac、tdk工作密钥
     *
     * @param masterIndex 主密钥索引
     * @param pinIndex    pin密钥索引
     * @param macIndex    mac密钥索引
     * @param tdkIndex    tdk密钥索引
     * @return 密钥下载结果
     */
    private boolean loadDES(int masterIndex, int pinIndex, int macIndex, int tdkIndex) {
        // When INJECT_TO_EXTERNAL_DEVICE is set, init assigns only the external module, which
        // then takes the master key.
        PinpadModule pinpadModule = mPinpadModulel;
        // Only the internal path is checked here; without that module the load ends with a sticky
        // log event.
        if (!isExternal && pinpadModule == null) {
            EventBus.getDefault().postSticky(new LogEvent("NO Security Module."));
            LoggerUtils.d("NO Security Module.");
            return false;
        }
        // All keys are stored as hex. Each working key is encrypted under the master key, with SM4
        // when IS_SM4 is set, because loadWorkKey loads it in ENCRYPT mode.
        boolean isSm4 = ParamsUtils.getBoolean("IS_SM4", false);
        BinaryOperator<byte[]> cipher = isSm4 ? Sm4Utils::encrypt : DesUtils::softDes;
        byte[] mk = BytesUtils.hexToBytes(ParamsUtils.getString("MAIN_KEY"));
        byte[] pinKey = BytesUtils.hexToBytes(ParamsUtils.getString("PIN_KEY"));
        byte[] macKey = BytesUtils.hexToBytes(ParamsUtils.getString("MAC_KEY"));
        byte[] tdkKey = BytesUtils.hexToBytes(ParamsUtils.getString("TDK_KEY"));
        //软加密
        byte[] encryptedPin = cipher.apply(mk, pinKey);
        byte[] encryptedMac = cipher.apply(mk, macKey);
        byte[] encryptedTdk = cipher.apply(mk, tdkKey);
        // Each working key encrypts a 16-byte zero block under itself, and the first 3 bytes of
        // the result are sent with that key as its check value.
        byte[] checkData = BytesUtils.hexToBytes("00000000000000000000000000000000");
        byte[] pinCheck = Arrays.copyOf(cipher.apply(pinKey, checkData), 3);
        byte[] macCheck = Arrays.copyOf(cipher.apply(macKey, checkData), 3);
        byte[] tdkCheck = Arrays.copyOf(cipher.apply(tdkKey, checkData), 3);

        // The pinpad mode matches the cipher chosen above, so the device decrypts the working keys
        // with the same algorithm.
        AlgorithmMode mode = isSm4 ? AlgorithmMode.SM4 : AlgorithmMode.DES;
        boolean isSuccess;
        if (isExternal) {
            // The master key goes in plain form. On failure, a sticky log event is posted and no
            // working key is attempted.
            isSuccess = mExtPinpadModule.loadMasterKey(LoadKeyMode.PLAIN, mode, masterIndex, mk, null, null);
        } else {
            isSuccess = pinpadModule.loadMasterKey(LoadKeyMode.PLAIN, mode, masterIndex, mk, null, null);
        }
        if (!isSuccess) {
            EventBus.getDefault().postSticky(new LogEvent("Load master key error.Maybe cuz device not support plain or key duplicated."));
            return false;
        }
        // Working keys load in the order PIN, MAC, track, and the first failure stops the
        // sequence.
        isSuccess = loadWorkKey(WorkingKeyType.PIN, masterIndex, pinIndex, encryptedPin, pinCheck);
        if (!isSuccess) {
            return false;
        }
        isSuccess = loadWorkKey(WorkingKeyType.MAC, masterIndex, macIndex, encryptedMac, macCheck);
        if (!isSuccess) {
            return false;
        }
        isSuccess = loadWorkKey(WorkingKeyType.TRACK, masterIndex, tdkIndex, encryptedTdk, tdkCheck);
        if (!isSuccess) {
            return false;
        }
        // Reached only after all three loads returned true, so the result here is always true.
        return isSuccess;
    }

    /**
     * 根据类型，去调用不同的接口去下载工作密钥
     *
     * @param workingKeyType 工作密钥类型
     * @param masterIndex    主密钥索引
     * @param workKeyIndex   工作密钥索引，根据工作密钥类型的不同，可为pin，mac，tdk
     * @param enWorkKey      密文工作密钥
     * @param checkValue     校验值
     * @return 工作密钥下载结果
     */
    private boolean loadWorkKey(WorkingKeyType workingKeyType, int masterIndex, int workKeyIndex, byte[] enWorkKey, byte[] checkValue) {
        // IS_SM4 is read again here and gives the same mode as in loadDES while the setting is
        // unchanged.
        boolean isSm4 = ParamsUtils.getBoolean("IS_SM4", false);
        AlgorithmMode mode = isSm4 ? AlgorithmMode.SM4 : AlgorithmMode.DES;
        boolean isSuccess;
        if (isExternal) {
            // The external call takes no load mode, while the internal call passes ENCRYPT and a
            // null final argument.
            isSuccess = mExtPinpadModule.loadWorkingKey(workingKeyType, mode, masterIndex, workKeyIndex, enWorkKey, checkValue);
        } else {
            isSuccess = mPinpadModulel.loadWorkingKey(LoadWKMode.ENCRYPT, mode, workingKeyType, masterIndex, workKeyIndex, enWorkKey, checkValue, null);
        }
        if (!isSuccess) {
            String errorMsg = "Load WorkingKey Error.";
            switch (workingKeyType) {
                case PIN:
                    errorMsg = "Load pin error";
                    break;
                case MAC:
                    errorMsg = "Load mac error";
                    break;
                case TRACK:
                    errorMsg = "Load tack error";
                    break;
            }
            // The message is posted as a sticky LogEvent, so MainActivity's log shows it even if
            // that screen registers later.
            EventBus.getDefault().postSticky(new LogEvent(errorMsg));
            LoggerUtils.d(errorMsg);
        }
        return isSuccess;
    }


    /**
     * The index typed in the field; -1, with the field marked, when it holds no number.
     */
    private int index(TextInputEditText edt) {
        try {
            // Empty or non-numeric text throws and yields -1 with the field marked. A typed "-3"
            // parses to -3, which also stops the caller, but the field is not marked.
            return Integer.parseInt(edt.getText().toString().trim());
        } catch (NumberFormatException e) {
            edt.setError(mContext.getString(R.string.config_not_allow_empty));
            return -1;
        }
    }

    /**
     * init the module manage
     */
    private boolean initModule() {
        moduleManage = ModuleManage.getInstance();
        // The result of init is returned; init() only logs it and goes on whether it is true or
        // false.
        return moduleManage.init(mContext);
    }

    interface ErrorListener {
        void error(String msg);
    }

    interface ConfirmListener {
        void confirm();
    }
}
