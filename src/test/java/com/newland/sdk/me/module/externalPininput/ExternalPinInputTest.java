/*
 * Exercises the external pinpad module returned by ModuleManage. The extpinpad.model system
 * property selects the pinpad model before init, and extpinpad.pin supplies the PIN to enter. The
 * tests load and delete keys on the SP and SP_OVERSEAS models, and check MAC and encryption under
 * master/working and DUKPT keys against values computed here with DesUtils. They also cover PIN
 * entry reported through a listener, screen messages, version info and KSN handling. The @After
 * method destroys the module and clears both properties, so each test, and each mid-test close(),
 * starts from a new module.
 */
package com.newland.sdk.me.module.externalPininput;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixmeria.crypto.DesUtils;
import com.ixmeria.util.BytesUtils;
import com.newland.sdk.ModuleManage;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.CipherMode;
import com.newland.sdk.module.pin.KeyManagement;
import com.newland.sdk.module.pin.KeyType;
import com.newland.sdk.module.pin.LoadKeyMode;
import com.newland.sdk.module.pin.PinInputListener;
import com.newland.sdk.module.pin.WorkingKeyType;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.mtype.util.InnerUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The external pinpad driver as the app gets it, on the pinpad stand-in at the end of its link. */
@RunWith(RobolectricTestRunner.class)
public class ExternalPinInputTest {
    // ANSI X9.24 sample: the IPEK of BDK 0123456789ABCDEFFEDCBA9876543210 for this KSN
    private static final byte[] IPEK = InnerUtils.hex2byte("6AC292FAA1315B4D858AB3A3D7D5933A");
    private static final byte[] KSN = InnerUtils.hex2byte("FFFF9876543210E00000");
    private static final byte[] MK = InnerUtils.hex2byte("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] KEY = InnerUtils.hex2byte("11223344556677888877665544332211");

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The property is set before init so that the module comes up as the requested model.
     */
    private ExtPinpadModule open(PinpadModel model) {
        System.setProperty("extpinpad.model", model.name());
        ModuleManage.getInstance().init(context);
        return ModuleManage.getInstance().getExtPinpadModule();
    }

    @After
    public void close() {
        // The module is destroyed before the properties it was opened with are removed; tests that
        // switch model call this between their two opens.
        ModuleManage.getInstance().destroy();
        System.clearProperty("extpinpad.model");
        System.clearProperty("extpinpad.pin");
    }

    @Test
    public void loadsAndDeletesKeys() {
        ExtPinpadModule sp = open(PinpadModel.SP);
        assertTrue(sp.loadWorkingKey(WorkingKeyType.PIN, AlgorithmMode.DES, 1, 2,
                InnerUtils.hex2byte("0123456789ABCDEF"), null));
        // KeyFileStore reads the PIN key back under "1", equal to the hex passed to the load.
        assertEquals("0123456789ABCDEF", new KeyFileStore(context).load().get("1").getPinKey());
        assertTrue(sp.deleteKey(KeyType.MASTER_KEY, AlgorithmMode.DES, 1));
        close();

        ExtPinpadModule overseas = open(PinpadModel.SP_OVERSEAS);
        assertTrue(overseas.loadIPEK(LoadKeyMode.PLAIN, 1, KSN, IPEK, null));
        assertTrue(overseas.deleteDukpt(AlgorithmMode.DES, 1));
        // A second delete of the same DUKPT index fails, so the result tells whether a key was
        // there.
        assertFalse(overseas.deleteDukpt(AlgorithmMode.DES, 1));
    }

    @Test
    public void spFramesReachThePinpad() {
        ExtPinpadModule sp = open(PinpadModel.SP);
        ExternalPinInput driver = (ExternalPinInput) sp;
        assertTrue(sp.loadMasterKey(LoadKeyMode.PLAIN, AlgorithmMode.DES, 1, MK, null, null));
        // The working key is sent encrypted under the master key, so softDes(MK, KEY) leaves KEY
        // in clear as the MAC key, which the expected MAC below relies on.
        assertTrue(sp.loadWorkingKey(WorkingKeyType.MAC, AlgorithmMode.DES, 1, 1, DesUtils.softDes(MK, KEY), null));
        assertTrue(driver.setPinLen(4, 6));
        assertTrue(sp.loadRSA(1, 2048, new byte[256], new byte[]{1, 0, 1}));
        // X9.19: DES under the key's left half, the last block triple DES
        byte[] data = "sixteen bytes...".getBytes();
        byte[] first = DesUtils.softDes(Arrays.copyOf(KEY, 8), Arrays.copyOf(data, 8));
        assertArrayEquals(DesUtils.softDes(KEY, BytesUtils.xor(first, Arrays.copyOfRange(data, 8, 16))),
                driver.calculateMac(0x31, 1, data, 1));
        // a key that the pinpad refuses (no master key 9) is not taken as loaded
        assertFalse(driver.loadWorkingKey2(0x31, 9, 0, KEY, WorkingKeyType.PIN));
        // Repeating the refused load checks that the first failure leaves nothing behind that
        // changes the second answer.
        assertFalse(driver.loadWorkingKey2(0x31, 9, 0, KEY, WorkingKeyType.PIN));
    }

    @Test
    public void overseasLoadsMasterAndWorkingKeys() {
        ExtPinpadModule pinpad = open(PinpadModel.SP_OVERSEAS);
        assertTrue(pinpad.loadMasterKey(LoadKeyMode.PLAIN, AlgorithmMode.DES, 1, MK, null, null));
        // under master key 1, the default key-encrypting key; no algorithm given
        assertTrue(pinpad.loadMasterKey(LoadKeyMode.CUSTOM_ENCRYPT, null, 2, DesUtils.softDes(MK, KEY), null, null));
        // Master key 2 arrives as KEY encrypted under master key 1 (MK), so it holds KEY. The
        // working key is MK encrypted under KEY, so in clear it is MK. The check value is
        // therefore the first 3 bytes of MK encrypting eight zero bytes.
        byte[] check = Arrays.copyOf(DesUtils.softDes(MK, new byte[8]), 3);
        assertTrue(pinpad.loadWorkingKey(WorkingKeyType.PIN, AlgorithmMode.DES, 2, 3, DesUtils.softDes(KEY, MK), check));
        assertTrue(pinpad.deleteAllKeys());
    }

    @Test
    public void macAndEncryptionUseTheDukptKey() throws Exception {
        ExtPinpadModule pinpad = open(PinpadModel.SP_OVERSEAS);
        // The load result is not checked here; loadsAndDeletesKeys already asserts the same load.
        pinpad.loadIPEK(LoadKeyMode.PLAIN, 1, KSN, IPEK, null);
        byte[] data = "8 bytes!".getBytes();
        // at counter 0 the current key is the IPEK; X9.19 of one block is 3DES of it
        assertArrayEquals(DesUtils.softDes(variant(IPEK, 6), data),
                pinpad.calcMac(KeyManagement.DUKPT, 1, 0, 1, data, null).getMac());
        // Data encryption uses a different variant of the same key than the MAC: bytes 5 and 13
        // are flipped instead of 6 and 14.
        assertArrayEquals(DesUtils.softDes(variant(IPEK, 5), data),
                pinpad.encrypt(KeyManagement.DUKPT, AlgorithmMode.DES, CipherMode.ECB, 0, 1, data, null).getData());
        // CBC over more than one 3984-byte packet chains each packet from the last cipher block
        byte[] large = new byte[5000];
        // 5000 bytes spans more than one 3984-byte packet, so the chaining into the second packet
        // is exercised; seed 7 gives the same data on every run.
        new java.util.Random(7).nextBytes(large);
        byte[] cipher = pinpad.encrypt(KeyManagement.DUKPT, AlgorithmMode.DES, CipherMode.CBC, 0, 1, large, null).getData();
        assertArrayEquals(large, pinpad.decrypt(KeyManagement.DUKPT, AlgorithmMode.DES, CipherMode.CBC, 0, 1, cipher, null).getData());
    }

    @Test
    public void pinEntryGivesTheDukptPinBlock() throws Exception {
        System.setProperty("extpinpad.pin", "1234");
        ExtPinpadModule pinpad = open(PinpadModel.SP_OVERSEAS);
        pinpad.loadIPEK(LoadKeyMode.PLAIN, 1, KSN, IPEK, null);
        // One increase moves the KSN to the first one after the initial KSN, which the expected
        // pin block belongs to.
        pinpad.ksnIncrease(1);
        PinResult result = new PinResult();
        pinpad.startExternalPinInput(KeyManagement.DUKPT, AlgorithmMode.DES, 0, 1, "4012345678909", 30, result,
                null);
        // The listener is called on another thread; the latch waits up to 5 seconds, and the
        // assert fails if no ending callback arrives.
        assertTrue(result.done.await(5, TimeUnit.SECONDS));
        // ANSI X9.24 sample: PIN 1234, card 4012345678909, first KSN after the initial one
        assertEquals("1B9C1845EB993A7A", InnerUtils.hexString(result.pinBlock));
        assertEquals("FFFF9876543210E00001", InnerUtils.hexString(result.ksn));
    }

    @Test
    public void pinEntryAnswersItsListener() throws Exception {
        ExtPinpadModule sp = open(PinpadModel.SP);
        PinResult unsupported = new PinResult();
        // DUKPT PIN entry on the plain SP model is expected to end in onError; only the presence
        // of a message is checked.
        sp.startExternalPinInput(KeyManagement.DUKPT, AlgorithmMode.DES, 0, 1, null, 30, unsupported, null);
        assertTrue(unsupported.done.await(5, TimeUnit.SECONDS));
        assertNotNull(unsupported.error);
        close();

        // offline PIN, Enter alone
        ExtPinpadModule overseas = open(PinpadModel.SP_OVERSEAS);
        PinResult offline = new PinResult();
        overseas.startOfflinePinInput(1, AlgorithmMode.DES, 30, null, null, offline, null);
        assertTrue(offline.done.await(5, TimeUnit.SECONDS));
        // Enter alone is expected to give a zero-length pin block, not null.
        assertArrayEquals(new byte[0], offline.pinBlock);
    }

    @Test
    public void showsMessagesOnItsScreen() {
        ExtPinpadModule pinpad = open(PinpadModel.SP_OVERSEAS);
        assertTrue(pinpad.showMessage(Arrays.asList("PIN".getBytes(), "OK".getBytes())));
        // This overload takes strings, including non-ASCII text.
        assertTrue(pinpad.showMessage(Arrays.asList("Enter PIN", "请输入密码"), null));
        assertTrue(pinpad.clearScreen());
    }

    @Test
    public void reportsItsModelAndVersion() {
        ExtPinpadModule pinpad = open(PinpadModel.SP_OVERSEAS);
        assertTrue(pinpad.init(null));
        assertEquals(PinpadModel.SP_OVERSEAS, ((ExternalPinInput) pinpad).getPinpadModel());
        assertEquals("V04.00.03", pinpad.getInfo("VERSION"));
    }

    @Test
    public void keepsTheDukptKsn() {
        ExtPinpadModule pinpad = open(PinpadModel.SP_OVERSEAS);
        pinpad.loadIPEK(LoadKeyMode.PLAIN, 1, KSN, IPEK, null);
        assertArrayEquals(KSN, pinpad.getDukptKsn(1));
        // The increase takes the counter from the initial KSN to the next value, seen as the last
        // digit going from 0 to 1.
        assertTrue(pinpad.ksnIncrease(1));
        assertEquals("FFFF9876543210E00001", InnerUtils.hexString(pinpad.getDukptKsn(1)));
    }

    /**
     * Flips every bit of the byte at the given index in both 8-byte halves of a 16-byte key. Index
     * 6 (with 14) gives the MAC key and index 5 (with 13) the data key that the DUKPT expectations
     * above use.
     */
    private static byte[] variant(byte[] key, int at) {
        byte[] out = key.clone();
        out[at] ^= (byte) 0xFF;
        out[at + 8] ^= (byte) 0xFF;
        return out;
    }

    /**
     * Records the outcome of PIN entry and counts the latch down on each ending callback;
     * onKeyPress and onBackspace are progress only and leave it alone. Fields are written before
     * countDown, so the test thread sees them once await returns.
     */
    private static class PinResult implements PinInputListener {
        final CountDownLatch done = new CountDownLatch(1);
        byte[] pinBlock;
        byte[] ksn;
        String error;

        @Override
        public void onFinish(int status, byte[] pinBlock, byte[] ksn) {
            this.pinBlock = pinBlock;
            this.ksn = ksn;
            done.countDown();
        }

        @Override
        public void onKeyPress() {
        }

        @Override
        public void onBackspace() {
        }

        @Override
        public void onCancel() {
            done.countDown();
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            error = errorMsg;
            done.countDown();
        }

        @Override
        public void onTimeout() {
            done.countDown();
        }
    }
}
