package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.externalPin.PinpadExtParams;
import com.newland.sdk.module.pin.PinInputListener;
import com.newland.sdk.module.pin.WorkingKeyType;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.mtype.DeviceRTException;
import com.newland.sdk.mtype.ProcessTimeoutException;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.AbstractDeviceModule;
import com.newland.sdk.utils.ISOUtils;
import java.util.Arrays;

// External pinpad module driven over a serial link.
public class ExternalPinInput extends AbstractDeviceModule implements ExtPinpadModule {
	private PinpadSerialLink serialLink;
	private PinpadModel model = PinpadModel.SP;
	private PinpadExtParams pinpadParams;
	private DeviceLogger logger = DeviceLoggerFactory.getLogger("MEExternalPinInput");
	private int currentIndex = -1;
	private int lastMasterIndex = -1,groupIndex=-1;
	private WorkingKeyType workingKeyType = null;
	private Context context;
	private static int defaultSerialNo = 0x0000;

	private class LabeledValue {
		private String label;
		private int value;

		public LabeledValue(String label, int value) {
			this.label = label;
			this.value = value;
		}

		public String getLabel() {
			return label;
		}

		public int getValue() {
			return value;
		}
	}
	
	//get data encrypted result by pinpad
	private byte[] encryptDukptOverseas(int dukptIndex, byte[] encryptData, byte[] vectorData, boolean encrypt){
		logger.debug("[encryptDukptOverseas] dukptIndex:"+dukptIndex + ";input:"+
				(encryptData == null ? null : ISOUtils.hexString(encryptData)) + ";cbcInit：" +
				(vectorData == null ? null : ISOUtils.hexString(vectorData)));
		byte[] dukaOperation = null;
		byte mode = 0x00;
		if(vectorData != null) {
			dukaOperation = new byte[5 + encryptData.length + vectorData.length];
		}else {
			dukaOperation = new byte[5 + encryptData.length];
		}

		dukaOperation[0] = (byte) dukptIndex;
		dukaOperation[1] = 0x04;
		if (encrypt) {
			if(vectorData == null) {
				mode = 0x02;
			}else {
				mode = 0x01;
			}
		} else {
			if(vectorData != null) {
				mode = 0x03;
			}else {
				mode = 0x04;
			}
		}
		dukaOperation[2] = mode;

		byte[] temp = InnerUtils.intToBytes(encryptData.length, 2, true);
		System.arraycopy(temp, 0, dukaOperation, 3, temp.length);
		System.arraycopy(encryptData, 0, dukaOperation, 5, encryptData.length);
		if(vectorData != null) {
			System.arraycopy(vectorData, 0, dukaOperation, 5 + encryptData.length, vectorData.length);
		}

		 byte[] cmd = new byte[] { '7', 'e' };
		//invoke method by serialLink
		byte[]  rsp = serialLink.sendCommand(cmd, dukaOperation, 4000, true);
		if (rsp == null || rsp[0] == 0x15) {
			throw new DeviceRTException(-103,
					"dukpt Encryption data failure,res=" + ((rsp != null) ? InnerUtils.hexString(rsp) : "null"));
		}
		//acknowledge the response
		serialLink.sendAck();
		logger.debug("[encryptDukptOverseas]dukpt encry/decry rspCode:" + ((rsp != null) ? ISOUtils.hexString(rsp) : null));
		if (rsp.length >= 5 && Arrays.equals(new byte[] { rsp[0], rsp[1] }, new byte[] { '7', 'f' })) {
			if (Arrays.equals(new byte[] { rsp[3], rsp[4] }, new byte[] { '0', '0' })) {
				if (rsp.length < 7) {
					throw new DeviceRTException(-103,
							"Encrypt data failure,res=" + InnerUtils.hexString(rsp));
				}
				byte[] temp1 = new byte[2];
				System.arraycopy(rsp, 5, temp1, 0, temp1.length);
				int dataLen = InnerUtils.bytesToInt(temp1, 0, 2, true);
				if (dataLen < 0 || dataLen > rsp.length - 7) {
					throw new DeviceRTException(-103,
							"Encrypt data failure,res=" + InnerUtils.hexString(rsp));
				}
				byte[] result = new byte[dataLen];
				System.arraycopy(rsp, 7, result, 0, dataLen);
				return result;
			}else {
				logger.error("dukpt Enctyption data error.");
				//pinpad return error info
				String errorCode = new String(new byte[] { rsp[3], rsp[4] });
				String errorInfo = "Error";
				if("02".equals(errorCode)) {
					errorInfo = "General error";
				}else if("03".equals(errorCode)) {
					errorInfo = " Invalid param error";
				}else if("01".equals(errorCode)) {
					errorInfo = "bad key index";
				}else if("04".equals(errorCode)) {
					errorInfo = " Data len error";
				}else {
					errorInfo = "Error";
				}
				logger.error("[encryptDukptOverseas]errorInfo:"+errorInfo);
				throw new DeviceRTException(-103, "Encrypt data failure: AnswerCode = " + errorCode +
						"ERROR = " + errorInfo +
						",res=" + ((rsp != null) ? InnerUtils.hexString(rsp) : "null"));
			}
		} else {
			throw new DeviceRTException(-103,
					"Encrypt data failure,res=" + ((rsp != null) ? InnerUtils.hexString(rsp) : "null"));
		}
	}

	private byte[] encryptSm4(int dukptIndex, byte[] encryptData, byte[] vectorData, boolean encrypt) {
		byte[] dukaOperation = null;
		byte mode = 0x00;

		if(vectorData != null) {
			dukaOperation = new byte[4 + encryptData.length + vectorData.length];
		}else {
			dukaOperation = new byte[4 + encryptData.length];
		}

		dukaOperation[0] = (byte) dukptIndex;
		if (encrypt) {
			if(vectorData == null) {
				mode = 0x02;
			}else {
				mode = 0x01;
			}
		} else {
			if(vectorData != null) {
				mode = 0x03;
			}else {
				mode = 0x04;
			}
		}
		dukaOperation[1] = mode;

		byte[] temp = InnerUtils.intToBytes(encryptData.length, 2, true);
		System.arraycopy(temp, 0, dukaOperation, 2, temp.length);
		System.arraycopy(encryptData, 0, dukaOperation, 4, encryptData.length);
		if(vectorData != null) {
			System.arraycopy(vectorData, 0, dukaOperation, 4 + encryptData.length, vectorData.length);
		}


		byte[] rsp = serialLink.sendCommand(new byte[] { '7', 'm' }, dukaOperation, 4000, true);
		if (rsp == null || rsp[0] == 0x15) {
			throw new DeviceRTException(-103,
					"Encryption data failure,res=" + ((rsp != null) ? InnerUtils.hexString(rsp) : "null"));
		}
		serialLink.sendAck();// acknowledge the response
		if (rsp.length >= 5 && Arrays.equals(new byte[] { rsp[0], rsp[1] }, new byte[] { '7', 'n' })) {
			if (Arrays.equals(new byte[] { rsp[3], rsp[4] }, new byte[] { '0', '0' })) {
				if (rsp.length < 7) {
					throw new DeviceRTException(-103,
							"Encrypt data failure,res=" + InnerUtils.hexString(rsp));
				}
				byte[] temp1 = new byte[2];
				System.arraycopy(rsp, 5, temp1, 0, temp1.length);
				int dataLen = InnerUtils.bytesToInt(temp1, 0, 2, true);
				if (dataLen < 0 || dataLen > rsp.length - 7) {
					throw new DeviceRTException(-103,
							"Encrypt data failure,res=" + InnerUtils.hexString(rsp));
				}
				byte[] result = new byte[dataLen];
				System.arraycopy(rsp, 7, result, 0, dataLen);
				return result;
			}else {
				logger.error("[encryptSm4Overseas]Enctyption data error.");
				//pinpad return error info
				String errorCode = new String(new byte[] { rsp[3], rsp[4] });
				String errorInfo = "Error";
				if("02".equals(errorCode)) {
					errorInfo = "General error";
				}else if("03".equals(errorCode)) {
					errorInfo = "Invalid param error tag";
				}else if("01".equals(errorCode)) {
					errorInfo = "bad key index";
				}else if("04".equals(errorCode)) {
					errorInfo = "bad data length ";
				}else {
					errorInfo = "Error";
				}
				logger.error("[encryptSm4Overseas] errorInfo:"+errorInfo);
				throw new DeviceRTException(-103, "Encrypt data failure: AnswerCode = " + errorCode +
						"ERROR = " + errorInfo +
						",res=" + ((rsp != null) ? InnerUtils.hexString(rsp) : "null"));
			}
		} else {
			throw new DeviceRTException(-103,
					"Encrypt data failure,res=" + ((rsp != null) ? InnerUtils.hexString(rsp) : "null"));
		}
	}
	
	/**以下为串口键盘方式*/
	
	
	/** 获取加密键盘SN
	 * 
	 * 失败返回null
	 */
	public String getSn() {
		try {
			if (model == PinpadModel.SP) {
				byte[] request1st=new byte[] {};
				if (serialLink.sendCommand(null, request1st, 2000, true) == null) {
					logger.error("[getSn] Serial port communication failure");
					return null;
				}
				byte[] result=serialLink.exchange(new byte[] {}, 2000);
				if(Arrays.equals(new byte[] { result[result.length-1] }, new byte[] { 0x02 })){
					byte[] result1=serialLink.exchange(new byte[] {}, 2000);
					//获取sn号长度
					byte length1=result1[result1.length-1];
					byte[] cmd1=PinpadSerialLink.toTwoBytes(length1);
					byte[] snByte=serialLink.exchange(new byte[] {(byte) 0xC0,0x02,0x00,0x0A,cmd1[0],cmd1[1]}, 2000);
					if (snByte == null || length1 < 0 || length1 > snByte.length) {
						logger.error("[getSn]The format is wrong. Bad sn length");
						return null;
					}
					byte[] sn=new byte[length1];
					System.arraycopy(snByte, snByte.length-length1, sn, 0, length1);
					byte[] finalSn=serialLink.hexAsciiToBytes(sn, length1);
					logger.debug("[getSn]finalSn:"+(finalSn == null ? null : InnerUtils.hexString(finalSn)));
					return finalSn == null ? "" : new String(finalSn, "");
				}
				logger.error("[getSn]The format is wrong. Not end with 02");
			} else if (model == PinpadModel.SP_OVERSEAS) {
				byte[] rsp = serialLink.sendCommand(new byte[] { '6', '4' }, null, 2000, true);
				if (rsp == null || rsp[0] == 0x15) {
					logger.error("[getSn] Serial port communication failure."
							+ "res=" + ((rsp == null) ? "null" : InnerUtils.hexString(rsp)));
					return null;
				}
				serialLink.sendAck();// acknowledge the response
				if (Arrays.equals(new byte[] { rsp[0], rsp[1] }, new byte[] { })) {
					byte[] temp = new byte[16];
					System.arraycopy(rsp, 3, temp, 0, 16);
					logger.debug("" + InnerUtils.hexString(temp));
					return new String(temp, "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	
	/**
	 * 密码键盘输入
	 * 上层应用调用
	 * 
	 * algorithm 加密算法（算法不同，加密前的明文密码数据也不一样）
	 * 0x31 - 3DES算法
	 * 其他 - SM4算法
	 * 
	 * minPinLen 最小密码长度
	 * 
	 * maxPinLen 最大密码长度
	 * 
	 * masterKeyIndex 主密钥使用区域（范围0~167）
	 * 
	 * pan 加密的PAN（卡号）特征字段
	 * 
	 * 
	 */
	public void startPinInput(int algorithm, int minPinLen, int maxPinLen, int masterKeyIndex, String pan,
			int timeout, PinInputListener listener) {
		String pinKeyName = "";
		if (algorithm == 0x31) {
			pinKeyName = "PIN";
		} else {
			pinKeyName = "PIN_SM4";
		}
		String auword = readWorkingKey(masterKeyIndex,pinKeyName);
		if (auword == null || auword.length() == 0) {
			listener.onError(-1, "Don`t exist pin key");
			return;
		}
		// 密钥加载
		boolean flag=loadWorkingKey2(algorithm,masterKeyIndex,defaultSerialNo,InnerUtils.hex2byte(auword), WorkingKeyType.PIN);
		if (!flag) {
			listener.onError(-1, "Don`t exist pin key");
			return;
		}
		
		currentIndex = -1;
		lastMasterIndex = -1;
		groupIndex=-1;
		workingKeyType = null;
		// 密钥激活
		boolean key_active=activeWorkingKey(algorithm,masterKeyIndex,defaultSerialNo);
		// 设置密码最大最小长度
		boolean pinLenRsp=setPinLen(minPinLen,maxPinLen);
		if(!key_active){
			listener.onError(-1, "Activation pin key failure.");
			return;
		}
		if(!pinLenRsp){
			listener.onError(-1, "Set pin length failure.");
			return;
		}
		
		if (masterKeyIndex >= 0 && masterKeyIndex <= 167) {
			
		} else {
			listener.onError(-1, "master key is beyond the scope of 0-167.");
			return;
		}
		if (pan == null || "".equals(pan)) {
			logger.debug("[startExternalPinInput]Don't have pan.");
			pan = "0000000000000000";
		}
		logger.debug("[startExternalPinInput]All pan："+pan);

		pan = pan.substring(pan.length() - 13, pan.length() - 1);
		logger.debug("[startExternalPinInput]The part of pan："+pan);
		byte[] pan_cmd=new byte[17];
		pan_cmd[0]=0x1B;
		pan_cmd[1]=0x58;
		pan_cmd[2]=0x30;
		System.arraycopy(pan.getBytes(), 0, pan_cmd, 3, 12);
		pan_cmd[15]=0x0D;
		pan_cmd[16]=0x0A;
		//激活PIN功能
		byte[] panResp_len=serialLink.sendCommand(null, pan_cmd, timeout * 1000 + 1000, true);
		if(panResp_len==null){
			listener.onError(-1, "Serial port communication failure.");
			return;
		}
		
		// 设置时间
		byte[] time=PinpadSerialLink.toTwoBytes(timeout);
		try {
			byte[] resp=serialLink.exchange(new byte[]{(byte) 0xC0,0x02,time[0],time[1],0x00,0x01}, timeout * 1000 + 1000);
			logger.debug("[startExternalPinInput]Get pin，response:"+(resp == null ? "null" : InnerUtils.hexString(resp)));
			 
			if (resp != null && !Arrays.equals(new byte[] { resp[resp.length - 1] }, new byte[] { 0x55 })) {
				if (Arrays.equals(new byte[] { resp[resp.length - 1] }, new byte[] { 0x56 })) {
					logger.debug("[startExternalPinInput]Press confirmation key");
					listener.onFinish(0, new byte[0], null); // 按下多次没有输入密码 也确认
				} else {
					if (Arrays.equals(new byte[] { resp[resp.length - 1] }, new byte[] { 0x02 })) {
						byte[] result=serialLink.exchange(new byte[]{(byte) 0xC0,0x02,time[0],time[1],0x00,0x01}, 2000);
						//获取pin长度
						byte pinLen=result[result.length-1];
						logger.debug("[startExternalPinInput]Password length"+pinLen);
						byte[] pinLen_byte=PinpadSerialLink.toTwoBytes(pinLen);
						
						resp=serialLink.exchange(new byte[]{(byte) 0xC0,0x02,time[0],time[1],pinLen_byte[0],pinLen_byte[1]}, 2000);
						logger.debug("[startExternalPinInput]Get pin，response:"+(resp == null ? "null" : InnerUtils.hexString(resp)));
						if (resp == null || pinLen < 0 || pinLen > resp.length) {
							listener.onError(-1, "The format is wrong.");
							return;
						}
						byte[] pinByte=new byte[pinLen];
						System.arraycopy(resp, resp.length-pinLen, pinByte, 0, pinLen);
						byte[] finalPin=serialLink.hexAsciiToBytes(pinByte, pinLen);
						listener.onFinish(pinLen/2, finalPin, null);
						logger.debug("[startExternalPinInput]Pin："+(serialLink.hexAsciiToBytes(pinByte, pinLen)==null ? "null" : InnerUtils.hexString(serialLink.hexAsciiToBytes(pinByte, pinLen))));
						
					} else {
						if (Arrays.equals(new byte[] { resp[resp.length - 1] }, new byte[] { 0x00 })) {
							logger.debug("[startExternalPinInput]Invoke cancel interface");
							listener.onCancel();
						}else{
							listener.onError(-1, "The format is wrong.");
						}
					}
				}
			} else {
				logger.debug("[startExternalPinInput]Press cancel key");
				listener.onCancel();
			}
		} catch (Exception e) {

			e.printStackTrace();
			e.getCause();
			boolean isTimeOut = e.fillInStackTrace() instanceof ProcessTimeoutException;
			// 异常发生，复位 键盘MCU
			resetReader();
			if (isTimeOut) {
				listener.onTimeout();
			} else {
				listener.onError(-1, e.getMessage());
			}
		}

	}

	public boolean clearMainKey(int mainkeyIndex) {
		byte[] cmd;
		byte[] result=null;
		if(mainkeyIndex >= 0) {
			cmd=new byte[6];
			cmd[0]=0x1B;
			cmd[1]=0x52;
			byte[] keyIndexAux=new byte[]{ (byte) mainkeyIndex };
			byte[] temp = serialLink.bytesToHexAscii(keyIndexAux, keyIndexAux.length);
			System.arraycopy(temp, 0, cmd, 2, 2);
			cmd[4]=0x0D;
			cmd[5]=0x0A;
		}else {
			cmd=new byte[0];
		}
		result=serialLink.sendCommand(null,cmd, 2000, true);
		if(result==null){
			logger.error("[clearMainKey]Serial port communication failure");
			return false;
		}
		byte[] resp=serialLink.exchange(new byte[]{}, 2000);
		if(Arrays.equals(new byte[]{ resp[resp.length-1] }, new byte[]{ (byte) 0xAA })){
			return true;
		}else{
			logger.debug("[clearMainKey]clearMainKey failure，response:"+(resp == null ? "null" : InnerUtils.hexString(resp)));
		}
		return false;
	}

	public boolean setPinLen(int minPinLen, int maxPinLen) {
		logger.debug("[setPinLen] minPinLen:"+minPinLen+"; maxPinLen:"+maxPinLen);
		if(minPinLen<0x00||minPinLen>0x1E||maxPinLen<0x00||maxPinLen>0x1E) {
			logger.error("[setPinLen] Parameters failure，the length of pin between 0x00 to 0x1E");
			return false;
		}
 		//设置最大密码长度
		byte[] maxCmd=new byte[5];
		System.arraycopy(new byte[]{0x1B,0x4C}, 0, maxCmd, 0, 2);
		maxCmd[2]=(byte) maxPinLen;
		System.arraycopy(new byte[]{}, 0, maxCmd, 3, 2);
		byte[] result=serialLink.sendCommand(null,maxCmd, 2000, true);
		if(result==null){
			logger.error("[setPinLen]Serial port communication failure");
			return false;
		}
		byte[] resp=serialLink.exchange(new byte[]{}, 2000);
		if(Arrays.equals(new byte[]{ resp[resp.length-1] }, new byte[]{ (byte) 0xAA })){
			//设置最小密码长度
			byte[] minCmd=new byte[5];
			System.arraycopy(new byte[]{0x1B,0x4E}, 0, minCmd, 0, 2);
			minCmd[2]=(byte)minPinLen;
			System.arraycopy(new byte[]{}, 0, minCmd, 3, 2);
			result=serialLink.sendCommand(null,minCmd, 2000, true);
			if(result==null){
				logger.error("[setPinLen]Serial port communication failure");
				return false;
			}
			resp=serialLink.exchange(new byte[]{}, 2000);
			if(Arrays.equals(new byte[]{ resp[resp.length-1] }, new byte[]{ (byte) 0xAA })){
				return true;
			}else{
				logger.error("[setPinLen]Set pin min length failure，result"+((resp == null ) ? "null" :InnerUtils.hexString(resp)));
				return false;
			}
		}else{
			logger.error("[setPinLen]Set pin max length failure，result"+((resp == null ) ? "null" :InnerUtils.hexString(resp)));
			return false;
		}
	}

	public boolean activeWorkingKey(int keyIndex,int mainkeyIndex,int defaultSerialNo) {
		logger.debug("[activeWorkingKey]:"+currentIndex + "" + lastMasterIndex + "" + groupIndex + ":" + workingKeyType);
		//密钥激活
		byte[] cmd=new byte[7];
		cmd[0]=0x1B;
		cmd[1]=0x41;
		cmd[2]=(byte) mainkeyIndex;
		cmd[3]=(byte) defaultSerialNo;
		cmd[4]=(byte) keyIndex;
		System.arraycopy(new byte[]{}, 0, cmd, 5, 2);
		byte[] result=serialLink.sendCommand(null,cmd, 2000, true);
		if(result==null){
			logger.error("[activeWorkingKey] Serial port communication failure");
			return false;
		}
		byte[] resp=serialLink.exchange(new byte[]{}, 2000);
		if(Arrays.equals(new byte[]{ resp[resp.length-1] }, new byte[]{ (byte) 0xAA })){
			return true;
		}else{
			return false;
		}
	}

	public boolean loadWorkingKey2(int keyIndex,int mainkeyIndex,int defaultSerialNo, byte[] key,WorkingKeyType keyType) {
		logger.debug(
				"[loadWorkingKey] loadWorkingKey:" + currentIndex + "" + mainkeyIndex + "" + defaultSerialNo + ":" + workingKeyType);
		
		if (keyIndex == currentIndex && mainkeyIndex == lastMasterIndex && defaultSerialNo == groupIndex && keyType.equals(workingKeyType)) {
			logger.debug("[loadWorkingKey]The workingkey has been loaded.");
			return true;
		} else {
			
			if (keyType != WorkingKeyType.MAC) {
				currentIndex = keyIndex;
				lastMasterIndex = mainkeyIndex;
				groupIndex=defaultSerialNo;
				workingKeyType = keyType;
			}

			if (key.length == 8 || key.length == 16) {

			} else {
				logger.error("[loadWorkingKey] Parameter error,the length of key isn`t 8 or 16..");
				return false;
			}
			
			//密钥激活
			activeWorkingKey(keyIndex,mainkeyIndex,defaultSerialNo);
			byte[] cmd=new byte[5+key.length*2+2];
			cmd[0]=0x1B;
			cmd[1]=0x53;
			cmd[2]=(byte) mainkeyIndex;
			cmd[3]=(byte) defaultSerialNo;
			cmd[4]=(byte) (key.length*2);
			byte[] temp = serialLink.bytesToHexAscii(key, key.length);
			System.arraycopy(temp, 0, cmd, 5, temp.length);
			cmd[5+temp.length]=0x0D;
			cmd[5+temp.length+1]=0x0A;
			byte[] result=serialLink.sendCommand(null,cmd, 2000, true);
			if(result==null){
				logger.error("[loadWorkingKey] Serial port communication failure");
				return false;
			}
			byte[] resp=serialLink.exchange(new byte[]{}, 2000);
			if(Arrays.equals(new byte[]{ resp[resp.length-1] }, new byte[]{ (byte) 0xAA })){
				logger.debug("[loadWorkingKey]Load workingkey success.");
				return true;
			}else{
				return false;
			}
		}
	}
	
	public boolean loadMasterKey2(byte[] key, int mainkeyIndex) {
			//为了保证导入与密钥下载需要确保清除主密钥是否成功
			if(!clearMainKey(mainkeyIndex)){
				return false;
			}
			byte[] cmd=new byte[35+key.length*2+2];
			cmd[0]=0x1B;
			cmd[1]=0x4D;
			cmd[2]=(byte) mainkeyIndex;
			byte[] keyIndexAux=new byte[]{ '8','8','8','8','8','8','8','8','8','8','8','8','8','8','8','8'};
			byte[] temp = serialLink.bytesToHexAscii(keyIndexAux, keyIndexAux.length);
			System.arraycopy(temp, 0, cmd, 3, temp.length);
			byte[] keyTemp = serialLink.bytesToHexAscii(key, key.length);
			System.arraycopy(keyTemp, 0, cmd, temp.length+3, keyTemp.length);
			System.arraycopy(new byte[]{}, 0, cmd, temp.length+3+keyTemp.length, 2);
			byte[] result=serialLink.sendCommand(null,cmd, 2000, true);
			if(result==null){
				logger.error("[loadMasterKey()]Serial port communication failure");
				return false;
			}
			byte[] resp=serialLink.exchange(new byte[]{}, 2000); 
			if(Arrays.equals(new byte[]{ resp[resp.length-1] }, new byte[]{-86})){
				return true;
			}else{
				return false;
			}
	}

}
