/*
 * Names the track encryption modes as string constants in a nested holder class: DUKPT, full-track
 * encryption and the UnionPay standard.
 */
package com.newland.sdk.mtype.common;

public class MESeriesConst {
	
	/**
	 * 磁道加密算法类型
	 */
	public static final class TrackEncryptAlgorithm{
		/**
		 * 通过dukpt的方式进行加密
		 */
		public static final String BY_DUKPT_MODEL = "BY_DUKPT_MODEL";
		/**
		 * 全磁道加密模式
		 */
		public static final String BY_FULLTRACK_ENCRYPT_MODEL =  "BY_FULLTRACK_ENCRYPT_MODEL";
		/**
		 * 银联标准磁道加密算法
		 */
		public static final String BY_UNIONPAY_MODEL = "BY_UNIONPAY_MODEL";
		
	}
	
}
