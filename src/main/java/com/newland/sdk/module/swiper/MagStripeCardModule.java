package com.newland.sdk.module.swiper;

import com.newland.sdk.module.pin.KeyManagement;

/**
 * Magnetic stripe card module
 */
public interface MagStripeCardModule extends com.newland.sdk.mtype.Module {


    /**
     * Encrypted track data reading
     * @param keyManagement Key algorithm
     * @param desKeyIndex des key cubbyhole location
     * @param extParams Custom track splicing format
     * @return SwipResult Magnetic stripe encrypted track data reading entity
     */
    SwipResult readEncryptResult(KeyManagement keyManagement, int desKeyIndex, SwipExtParams
            extParams);

    /**
     * Plaintext track data reading
     * @param swiperReadModels Track data reading method
     * @return SwipResult Magnetic stripe encrypted track data reading entity
     */
    SwipResult readPlainResult(SwiperReadModel... swiperReadModels);

    /**
     * Calculate track data
     * @param keyManagement Key algorithm
     * @param dataTrack1 Track1 data
     * @param dataTrack2 Track2 data
     * @param dataTrack3 Track3 data
     * @param desKeyIndex des key cubbyhole location
     * @param extParams Custom track splicing format
     * @return SwipResult Magnetic stripe encrypted track data reading entity
     */
    SwipResult calcTrackData(KeyManagement keyManagement, String dataTrack1, String dataTrack2, String dataTrack3, int desKeyIndex, SwipExtParams extParams);
}
