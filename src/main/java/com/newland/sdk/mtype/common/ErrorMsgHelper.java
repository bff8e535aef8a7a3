/*
 * Looks up the code, message and extra text for a raw error number through the native JNI
 * interface and wraps them in an ErrorMsg. One shared instance is created lazily on first request.
 */
package com.newland.sdk.mtype.common;

import com.newland.intelligent.jni.JniCmdInterface;

/**
 * 错误号帮助类 
 */
public class ErrorMsgHelper {
	
	private static ErrorMsgHelper helper = null;
	
	private ErrorMsgHelper(){}
	/**
	 * 获取辅助处理工具类
	 * @return ErrorMsgHelper
	 */
	public static ErrorMsgHelper getInstance(){
		if(helper == null){
			synchronized(ErrorMsgHelper.class){
				if(helper==null){
					helper = new ErrorMsgHelper();	
				}			
			}
		}
		return helper;
	}
	/**
	 * 获取错误信息
	 */
	public ErrorMsg getErrorMsg(int rawErrNo){
		ErrorMsg errMsg = new ErrorMsg();
		byte[] errCodeB = new byte[64];
		byte[] errMsgB = new byte[128];
		byte[] otherMsgB = new byte[128];
		int retVal = JniCmdInterface.getInstance().getErrInfo(rawErrNo, errCodeB, errMsgB, otherMsgB);
		// On a nonzero native result, the ErrorMsg keeps the defaults set by its constructor.
		if(retVal != 0){
			return errMsg; 
		}
		// Trim drops the zero-byte padding left in the fixed buffers, because String.trim removes
		// every character up to U+0020.
		errMsg.setErrCode(new String(errCodeB).trim());
		errMsg.setErrMsg(new String(errMsgB).trim());
		errMsg.setOtherMsg(new String(otherMsgB).trim());
		return errMsg;
	}
}
