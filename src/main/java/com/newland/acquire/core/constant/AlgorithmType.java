/*
 * Integer codes that select a key algorithm: DES, or DUKPT from BDK or IPEK.
 */
package com.newland.acquire.core.constant;

public class AlgorithmType {
    public static final int DES = 0;
    public static final int DUKPT_BDK = 1;
    public static final int DUKPT_IPEK = 2;
}
