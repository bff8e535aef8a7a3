// Stand-in for the device SDK's internal pinpad interface: the key loading calls the app makes.
package com.newland.sdk.module.pin;

public interface PinpadModule {
    boolean loadMasterKey(LoadKeyMode mode, AlgorithmMode algorithm, int index, byte[] key,
                          byte[] checkValue, LoadMKExtParams extParams);

    boolean loadWorkingKey(LoadWKMode mode, AlgorithmMode algorithm, WorkingKeyType type, int masterIndex,
                           int index, byte[] key, byte[] checkValue, byte[] extParams);

    boolean loadIPEK(LoadKeyMode mode, int index, byte[] ksn, byte[] ipek, LoadDuktpExtParams extParams);
}
