// Stand-in for the device SDK's external pinpad interface: the calls ExternalPinInput implements.
package com.newland.sdk.module.externalPin;

import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.CipherExtParams;
import com.newland.sdk.module.pin.CipherMode;
import com.newland.sdk.module.pin.CipherResult;
import com.newland.sdk.module.pin.KeyManagement;
import com.newland.sdk.module.pin.KeyType;
import com.newland.sdk.module.pin.LoadDuktpExtParams;
import com.newland.sdk.module.pin.LoadKeyMode;
import com.newland.sdk.module.pin.LoadMKExtParams;
import com.newland.sdk.module.pin.MacResult;
import com.newland.sdk.module.pin.PinInputListener;
import com.newland.sdk.module.pin.WorkingKeyType;
import com.newland.sdk.module.swiper.MSDAlgorithmType;
import com.newland.sdk.mtype.Module;

import java.util.List;

public interface ExtPinpadModule extends Module {
    boolean init(PinpadInitExtParams extParams);

    String getInfo(String key);

    boolean loadMasterKey(LoadKeyMode mode, AlgorithmMode algorithm, int index, byte[] key, byte[] checkValue,
                          LoadMKExtParams extParams);

    boolean loadWorkingKey(WorkingKeyType type, AlgorithmMode algorithm, int masterIndex, int index, byte[] key,
                           byte[] checkValue);

    boolean loadIPEK(LoadKeyMode mode, int index, byte[] ksn, byte[] ipek, LoadDuktpExtParams extParams);

    boolean loadRSA(int index, int plainLength, byte[] modulus, byte[] exponent);

    boolean checkKeyIsExist(KeyType type, AlgorithmMode algorithm, int index, byte[] checkValue);

    boolean deleteKey(KeyType type, AlgorithmMode algorithm, int index);

    boolean deleteDukpt(AlgorithmMode algorithm, int index);

    boolean deleteAllKeys();

    byte[] getDukptKsn(int index);

    boolean ksnIncrease(int index);

    MacResult calcMac(KeyManagement keyManagement, int algorithm, int masterIndex, int index, byte[] data,
                      MacExtParams extParams);

    CipherResult encrypt(KeyManagement keyManagement, AlgorithmMode algorithm, CipherMode mode, int masterIndex,
                         int index, byte[] data, CipherExtParams extParams);

    CipherResult decrypt(KeyManagement keyManagement, AlgorithmMode algorithm, CipherMode mode, int masterIndex,
                         int index, byte[] data, CipherExtParams extParams);

    byte[] calculateTrackData(KeyManagement keyManagement, MSDAlgorithmType algorithm, int masterIndex, int flag,
                              byte[] track);

    byte[] rsaEncryDecry(int index, byte[] data);

    void startExternalPinInput(KeyManagement keyManagement, AlgorithmMode algorithm, int masterIndex, int index,
                               String pan, int timeout, PinInputListener listener, PinpadExtParams extParams);

    void startOfflinePinInput(int index, AlgorithmMode algorithm, int timeout, byte[] modulus, byte[] exponent,
                              PinInputListener listener, PinpadExtParams extParams);

    void startPlainPinInput(int timeout, PinInputListener listener, PinpadExtParams extParams);

    void cancelPinInput();

    boolean showMessage(List<byte[]> lines);

    boolean showMessage(List<String> lines, MessageExtParams extParams);

    boolean clearScreen();

    void backToMainScreen();
}
