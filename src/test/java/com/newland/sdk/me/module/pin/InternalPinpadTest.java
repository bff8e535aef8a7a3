package com.newland.sdk.me.module.pin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixmeria.crypto.DesUtils;
import com.newland.sdk.ModuleManage;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.LoadKeyMode;
import com.newland.sdk.module.pin.LoadWKMode;
import com.newland.sdk.module.pin.PinpadModule;
import com.newland.sdk.module.pin.WorkingKeyType;
import com.newland.sdk.mtype.util.InnerUtils;

import org.junit.Test;

import java.util.Arrays;

/** The internal pinpad as the app gets it from ModuleManage, loaded as the app loads it. */
public class InternalPinpadTest {
    @Test
    public void takesAWorkingKeyOnlyWithItsCheckValue() throws Exception {
        PinpadModule pinpad = ModuleManage.getInstance().getPinpadModule();
        byte[] masterKey = InnerUtils.hex2byte("11111111111111112222222222222222");
        byte[] workingKey = InnerUtils.hex2byte("0123456789ABCDEFFEDCBA9876543210");
        byte[] underMaster = DesUtils.softDes(masterKey, workingKey);
        byte[] check = Arrays.copyOf(DesUtils.softDes(workingKey, new byte[16]), 3);
        assertTrue(pinpad.loadMasterKey(LoadKeyMode.PLAIN, AlgorithmMode.DES, 5, masterKey, null, null));
        assertTrue(pinpad.loadWorkingKey(LoadWKMode.ENCRYPT, AlgorithmMode.DES, WorkingKeyType.PIN, 5, 1, underMaster,
                check, null));
        check[2] ^= 1;
        assertFalse(pinpad.loadWorkingKey(LoadWKMode.ENCRYPT, AlgorithmMode.DES, WorkingKeyType.MAC, 5, 2, underMaster,
                check, null));
    }
}
