package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.CipherExtParams;
import com.newland.sdk.module.pin.CipherMode;
import com.newland.sdk.module.pin.CipherResult;
import com.newland.sdk.module.pin.KeyManagement;
import com.newland.sdk.module.pin.KeyType;
import com.newland.sdk.module.pin.WorkingKeyType;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.mtype.DeviceRTException;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.AbstractDeviceModule;
import com.newland.sdk.utils.ISOUtils;
import java.util.Arrays;

public class ExternalPinInput extends AbstractDeviceModule implements ExtPinpadModule {
	private PinpadModel model = PinpadModel.SP;// define Default model
	private PinpadSerialLink transport;
	private static int defaultSerialNo = 0;
	private Context context;
	private DeviceLogger logger = DeviceLoggerFactory
			.getLogger("MEExternalPinInput");
	private int currentIndex = -1;
	private int lastMasterIndex = -1;
	private int groupIndex = -1;
	private WorkingKeyType workingKeyType = null;

	private class DisplayLine {
		private String text;
		private int code;

		public DisplayLine(String text, int code) {
			this.text = text;
			this.code = code;
		}

		public String getText() {
			return text;
		}

		public int getCode() {
			return code;
		}
	}

	@Override
	public boolean checkKeyIsExist(KeyType keyType, AlgorithmMode algorithmMode, int keyIndex, byte[] checkValue) {
		logger.debug("[checkKeyIsExist] keyType:" + keyType
				+ ";algorithmMode:" + algorithmMode + ";keyIndex:" + keyIndex
				+ ";checkValue:" + (checkValue == null?null:ISOUtils.hexString(checkValue)));
		if (model == PinpadModel.SP ) {
			throw new UnsupportedOperationException("Don't support this method");
		}
		// Map key type and algorithm to the pinpad's key type code
		int keyTypeCode = 3;
		switch (keyType) {
		case MASTER_KEY:
			if (algorithmMode == AlgorithmMode.DES)
				keyTypeCode = 0;
			else if (algorithmMode == AlgorithmMode.SM4)
				keyTypeCode = 8;
			else if (algorithmMode == AlgorithmMode.AES)
				keyTypeCode = 4;
			else
				keyTypeCode = 0;
			break;
		case PIN_KEY:
			if (algorithmMode == AlgorithmMode.DES)
				keyTypeCode = 1;
			else if (algorithmMode == AlgorithmMode.SM4)
				keyTypeCode = 9;
			else if (algorithmMode == AlgorithmMode.AES)
				keyTypeCode = 5;
			else
				keyTypeCode = 0;
			break;
		case MAC_KEY:
			if (algorithmMode == AlgorithmMode.DES)
				keyTypeCode = 2;
			else if (algorithmMode == AlgorithmMode.SM4)
				keyTypeCode = 10;
			else if (algorithmMode == AlgorithmMode.AES)
				keyTypeCode = 6;
			else
				keyTypeCode = 0;
			break;
		case TRACK_KEY:
			if (algorithmMode == AlgorithmMode.DES)
				keyTypeCode = 3;
			else if (algorithmMode == AlgorithmMode.SM4)
				keyTypeCode = 11;
			else if (algorithmMode == AlgorithmMode.AES)
				keyTypeCode = 7;
			else
				keyTypeCode = 0;
			break;
		default:
			throw new UnsupportedOperationException("Don't support this KeyType:" + keyType);
		}
		byte[] cmd = { 0x35, 0x32 };
		byte[] data=new byte[2];
		data[0]=(byte)keyIndex;
		data[1]=(byte)keyTypeCode;
		byte[] rspCode = transport.sendCommand(cmd, data, 2000, true);
		logger.debug("[checkKeyIsExist] check key is exist rspCode:" + (rspCode !=null? ISOUtils.hexString(rspCode) : null));
		if (rspCode == null || rspCode[0] == 0x15) {
			throw new DeviceRTException(-103,"check key is exist failure,res="+(rspCode==null?"null":InnerUtils.hexString(rspCode)));
		}
		
		transport.finishCommand();
		if(Arrays.equals(new byte[] { rspCode[0], rspCode[1] }, new byte[] { }))
		{
			if(rspCode.length >4)
			{
				return true;
			}
			else
			{
				logger.error("the key doesn't exist");
				return false;
			}
		}
		else 
		{
			logger.error("[checkKeyIsExist]"+",message type error");
			return false;
		}
	}
	
	@Override
	public boolean clearScreen() {
		try {
			if (model == PinpadModel.SP) {
				byte[] cmd = new byte[] {};
				byte[] bl = transport.sendCommand(null, cmd, 2000, true);
				if (bl == null) {
					logger.error("[clearScreen] Serial port communication failure");
					return false;
				}
				byte[] result = transport.receive(new byte[] {}, 2000);

				if (result != null
						&& Arrays.equals(new byte[] { result[result.length - 1] },
								new byte[] { (byte) 0xAA })) {
					return true;
				}
			}
			else if(model == PinpadModel.SP_OVERSEAS )
			{
				byte[] data = new byte[2];
				data[0] = 0x34;
				data[1] = 0x65;
				byte[] rspCode = transport.sendCommand(data, null, 2000, true);
				if(rspCode!=null && rspCode[0] ==0x06)
				{
					transport.finishCommand();
					return true;
				}else{
					logger.error("[clearScreen] Clear screen failure,response code:"+(rspCode==null?"null":InnerUtils.hexString(rspCode)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public PinpadSerialLink getTransport() {
		return transport;
	}
	@Override
	public CipherResult decrypt(KeyManagement keyManagement,
			AlgorithmMode algorithmMode, CipherMode cipherMode,
			int masterKeyIndex, int workingKeyIndex, byte[] inputData,
			CipherExtParams params) {
		logger.debug("[decrypt] keyManagement:" + keyManagement
				+ ";algorithmMode:" + algorithmMode + ";cipherMode:"
				+ cipherMode + ";masterKeyIndex:" + masterKeyIndex
				+ ";workingKeyIndex:" + workingKeyIndex);
		logger.debug("[decrypt] params:" + params+"input:"+(inputData==null?null:ISOUtils.hexString(inputData)));
		//Default cbcIv is 0
		if(params==null||params.getCbcInit()==null)
		{
			params=new CipherExtParams();
			switch (algorithmMode) {
			case SM4:
			case AES:
				params.setCbcInit(new byte[16]);
				break;
			case DES:
				params.setCbcInit(new byte[8]);
				break;
			default:
				break;
			}		
		}
		if (model == PinpadModel.SP ) {
			if (cipherMode == CipherMode.CBC) {
				logger.error("");
				throw new UnsupportedOperationException(" Don`t support CBC way.");
			}
			if (inputData == null || inputData.length < 1) {
				logger.error("[decrypt]inputData should not be null.");
				return null;
			} 
			else {
				String wkData;
				int kek;
				if (algorithmMode == AlgorithmMode.DES) {
					kek = 49;
					activeWorkingKey(kek, masterKeyIndex, defaultSerialNo);
					wkData = readWorkingKey(masterKeyIndex,
							workingKeyIndex == 199 ? "DATAENCRY" : "TRACK");
				} else if (algorithmMode == AlgorithmMode.SM4) {
					kek = 50;
					activeWorkingKey(kek, masterKeyIndex, defaultSerialNo);
					wkData = readWorkingKey(
							masterKeyIndex,
							workingKeyIndex == 199 ? "DATAENCRY_SM4"
									: "TRACK_SM4");
				} else {
					wkData = "";
					kek = 49;
				}
				logger.debug("[decrypt]wkData:" + wkData);
				if (null == wkData || wkData.length() == 0) {
					logger.error("Don`t exist the workingkey");
					return null;
				}
				if (!loadWorkingKey2(kek, masterKeyIndex, defaultSerialNo,
						InnerUtils.hex2byte(wkData), WorkingKeyType.TRACK)) {
					logger.error("[decrypt]Don`t exist the workingkey");
					return null;
				}
				currentIndex = -1;
				lastMasterIndex = -1;
				groupIndex = -1;
				workingKeyType = null;
				logger.debug("[decrypt]input length:"+inputData.length+"input data:"+(inputData==null?null:InnerUtils.hexString(inputData)));
				String dataToDecry = (transport.alignToDesBlock(inputData) == null) ? null : InnerUtils
						.hexString(transport.alignToDesBlock(inputData));
				logger.debug("[decrypt]dataToDecry src:" + dataToDecry);
				if (algorithmMode == AlgorithmMode.DES) {
					String outData = "";
					for (int i = 0; i < dataToDecry.length() / 16; i++) {
						byte[] input = InnerUtils.hex2byte(dataToDecry
								.substring(i * 16, (i + 1) * 16));
						logger.debug("[decrypt]input" + (input == null?null:InnerUtils.hexString(input)));
						byte[] result = desDecryptByPinpad(algorithmMode,
								masterKeyIndex, input);
						if (result == null) {
							logger.error("[decrypt]ECB proDesEncry 0x31 return null");
							return null;
						}
						outData += InnerUtils.hexString(result);
						logger.debug("[decrypt]outData" + outData);
					}
					if (outData != null && outData != "") {
						return new CipherResult(InnerUtils.hex2byte(outData), null);
					}
				}
				else if (algorithmMode == AlgorithmMode.SM4) {
					String outData = "";
					for (int i = 0; i < dataToDecry.length() / 32; i++) {
						byte[] input = InnerUtils.hex2byte(dataToDecry
								.substring(i * 32, (i + 1) * 32));
						logger.debug("[decrypt]input"+ ((input == null)?null:InnerUtils.hexString(input)));
						byte[] result = desDecryptByPinpad(algorithmMode,
								masterKeyIndex, input);
						if (result == null) {
							logger.error("[decrypt]ECB proDesEncry 0x32 return null");
							return null;
						}
						outData += InnerUtils.hexString(result);
						logger.debug("[decrypt]outData" + outData);
					}
					if (outData != null && outData != "") {
						return new CipherResult(InnerUtils.hex2byte(outData), null);
					}
				}
				return null;
			}
		} else if (model == PinpadModel.SP_OVERSEAS) {
			String dataToDecry = (transport.alignToDesBlock(inputData) == null) ? null : InnerUtils
					.hexString(transport.alignToDesBlock(inputData));
			if (algorithmMode == AlgorithmMode.SM4) {
				String dataToDecrySm4 = (transport.alignToSm4Block(inputData) == null) ? null : InnerUtils
						.hexString(transport.alignToSm4Block(inputData));
				switch (cipherMode) {
				case CBC:
					if (dataToDecrySm4.length() > 7968) {
						byte[] cbcIv = params.getCbcInit();
						String outData = "";
						for (int i = 0; i < dataToDecrySm4.length() / 7968; i++) {
							byte[] input = InnerUtils.hex2byte(dataToDecrySm4
									.substring(i * 7968, (i + 1) * 7968));
							logger.debug("[decrypt]input"+ ((input == null)?null:InnerUtils.hexString(input)));
							byte[] cipherData = encryptSm4(workingKeyIndex,
									input, cbcIv, false);
							if (cipherData == null) {
								logger.error("[decrypt]ECB proDesEncry 0x31 return null");
								return null;
							}
							outData += InnerUtils.hexString(cipherData);
							cbcIv = new byte[16];
							System.arraycopy(input,
									input.length - 16, cbcIv, 0, 16);
							logger.debug("[decrypt]outData" + outData.length());
						}
						if (dataToDecrySm4.length() / 7968 * 7968 != dataToDecrySm4
								.length()) {
							byte[] input = InnerUtils.hex2byte(dataToDecrySm4
									.substring((dataToDecrySm4.length() / 7968 * 7968),
											dataToDecrySm4.length()));
							logger.error("[decrypt]ECB" + "---" + input.length);
							logger.debug("[decrypt]input"+ ((input == null)?null:InnerUtils.hexString(input)));
							byte[] cipherData = encryptSm4(workingKeyIndex,
									input, cbcIv, false);
							if (cipherData == null) {
								logger.error("[decrypt]ECB proDesEncry 0x31 return null");
								return null;
							}
							outData += InnerUtils.hexString(cipherData);
							logger.debug("[decrypt]outData" + outData.length());
						}
						if (outData != null && outData != "") {
							logger.debug("[decrypt]outData" + outData);
							return new CipherResult(InnerUtils.hex2byte(outData),
									null);
						}
					} else {
						byte[] cipherData = encryptSm4(workingKeyIndex, inputData,
								params.getCbcInit(), false);
						if (cipherData == null) {
							logger.error("[decrypt]ECB proDesEncry 0x31 return null");
						} else {
							return new CipherResult(cipherData, null);
						}
					}
					break;
				case ECB:
					if (dataToDecrySm4.length() > 7968) {
						String outData = "";
						for (int i = 0; i < dataToDecrySm4.length() / 7968; i++) {
							byte[] input = InnerUtils.hex2byte(dataToDecrySm4
									.substring(i * 7968, (i + 1) * 7968));
							logger.debug("[decrypt]input"+ ((input == null)?null:InnerUtils.hexString(input)));
							byte[] cipherData = encryptSm4(workingKeyIndex,
									input, null, false);
							if (cipherData == null) {
								logger.error("[decrypt]ECB proDesEncry 0x31 return null");
								return null;
							}
							outData += InnerUtils.hexString(cipherData);
							logger.debug("[decrypt]outData" + outData.length());
						}
						if (dataToDecrySm4.length() / 7968 * 7968 != dataToDecrySm4
								.length()) {
							byte[] input = InnerUtils.hex2byte(dataToDecrySm4
									.substring((dataToDecrySm4.length() / 7968 * 7968),
											dataToDecrySm4.length()));
							logger.error("[decrypt]ECB" + "---" + input.length);
							logger.debug("[decrypt]input"+ ((input == null)?null:InnerUtils.hexString(input)));
							byte[] cipherData = encryptSm4(workingKeyIndex,
									input, null, false);
							if (cipherData == null) {
								logger.error("[decrypt]ECB proDesEncry 0x31 return null");
								return null;
							}
							outData += InnerUtils.hexString(cipherData);
							logger.debug("[decrypt]outData" + outData.length());
						}
						if (outData != null && outData != "") {
							logger.debug("[decrypt]outData" + outData);
							return new CipherResult(InnerUtils.hex2byte(outData),
									null);
						}
					} else {
						byte[] cipherData = encryptSm4(workingKeyIndex, inputData,
								null, false);
						if (cipherData == null) {
							logger.error("[decrypt]ECB proDesEncry 0x31 return null");
						} else {
							return new CipherResult(cipherData, null);
						}
					}
					break;
				default:
					break;
				}
			} else {
				switch (cipherMode) {
				case CBC:
					byte[] cbcIv = params.getCbcInit();
					if (dataToDecry.length() > 7968) {
						String outData = "";
						for (int i = 0; i < dataToDecry.length() / 7968; i++) {
							byte[] input = InnerUtils.hex2byte(dataToDecry
									.substring(i * 7968, (i + 1) * 7968));
							logger.debug("[decrypt]input"+ ((input == null)?null:InnerUtils.hexString(input)));
							byte[] cipherData = null;
							if(keyManagement==KeyManagement.DUKPT){
								cipherData = encryptDukpt(workingKeyIndex,
										input, cbcIv, false);
							}else
								cipherData = encryptOverseas(workingKeyIndex,
										input, cbcIv, false);
							if (cipherData == null) {
								logger.error("[decrypt]ECB proDesEncry 0x31 return null");
								return null;
							}
							outData += InnerUtils.hexString(cipherData);
							logger.debug("[decrypt]outData" + outData.length());
							cbcIv = new byte[8];
							System.arraycopy(cipherData,
									cipherData.length - 8, cbcIv, 0, 8);
							logger.debug("[decrypt]i:" + i + "--cbcIv:"
									+ ISOUtils.hexString(cbcIv));
						}
						if (dataToDecry.length() / 7968 * 7968 != dataToDecry
								.length()) {
							byte[] input = InnerUtils.hex2byte(dataToDecry
									.substring((dataToDecry.length() / 7968 * 7968),
											dataToDecry.length()));
							logger.error("[decrypt]ECB" + "---" + input.length);
							logger.debug("[decrypt]input"+ ((input == null)?null:InnerUtils.hexString(input)));
							byte[] cipherData = null;
							if(keyManagement==KeyManagement.DUKPT){
								cipherData = encryptDukpt(workingKeyIndex,
										input, cbcIv, false);
							}else
								cipherData = encryptOverseas(workingKeyIndex,
										input, cbcIv, false);
							if (cipherData == null) {
								logger.error("[decrypt]ECB proDesEncry 0x31 return null");
								return null;
							}
							outData += InnerUtils.hexString(cipherData);
							logger.debug("[decrypt]outData" + outData.length());
						}
						if (outData != null && outData != "") {
							logger.debug("[decrypt]outData" + outData);
							return new CipherResult(InnerUtils.hex2byte(outData),
									null);
						}
					} else {
						byte[] cipherData =null;
						if(keyManagement==KeyManagement.DUKPT){
							cipherData = encryptDukpt(workingKeyIndex, inputData, cbcIv,
									false);
						}else
						cipherData = encryptOverseas(workingKeyIndex, inputData, cbcIv,
								false);
						
						if (cipherData == null) {
							logger.error("[decrypt]ECB proDesEncry 0x31 return null");
						} else {
							return new CipherResult(cipherData, null);
						}
					}
					break;
				case ECB:
					if (dataToDecry.length() > 7968) {
						String outData = "";
						for (int i = 0; i < dataToDecry.length() / 7968; i++) {
							byte[] input = InnerUtils.hex2byte(dataToDecry
									.substring(i * 7968, (i + 1) * 7968));
							logger.debug("[decrypt]input"+ ((input == null)?null:InnerUtils.hexString(input)));
							byte[] cipherData =  null;
							if(keyManagement==KeyManagement.DUKPT){
								cipherData = encryptDukpt(workingKeyIndex,
										input, null, false);
							}else
								cipherData = encryptOverseas(workingKeyIndex,
										input, null, false);
							if (cipherData == null) {
								logger.error("[decrypt]ECB proDesEncry 0x31 return null");
								return null;
							}
							outData += InnerUtils.hexString(cipherData);
							logger.debug("[decrypt]outData" + outData.length());
						}
						if (dataToDecry.length() / 7968 * 7968 != dataToDecry
								.length()) {
							byte[] input = InnerUtils.hex2byte(dataToDecry
									.substring((dataToDecry.length() / 7968 * 7968),
											dataToDecry.length()));
							logger.error("[decrypt]ECB" + "---" + input.length);
							logger.debug("[decrypt]input"+ ((input == null)?null:InnerUtils.hexString(input)));
							byte[] cipherData =  null;
							if(keyManagement==KeyManagement.DUKPT){
								cipherData = encryptDukpt(workingKeyIndex,
										input, null, false);
							}else
								cipherData = encryptOverseas(workingKeyIndex,
										input, null, false);
							if (cipherData == null) {
								logger.error("[decrypt]ECB proDesEncry 0x31 return null");
								return null;
							}
							outData += InnerUtils.hexString(cipherData);
							logger.debug("[decrypt]outData" + outData.length());
						}
						if (outData != null && outData != "") {
							logger.debug("[decrypt]outData" + outData);
							return new CipherResult(InnerUtils.hex2byte(outData),
									null);
						}
					} else {
						byte[] cipherData =  null;
						if(keyManagement==KeyManagement.DUKPT){
							cipherData = encryptDukpt(workingKeyIndex, inputData, null,
									false);
						}else
							cipherData = encryptOverseas(workingKeyIndex, inputData, null,
									false);
						if (cipherData == null) {
							logger.error("[decrypt]ECB proDesEncry 0x31 return null");
						} else {
							return new CipherResult(cipherData, null);
						}
					}
					break;
				default:
					break;
				}
			}
		}
		return null;
	}
	@Override
	public boolean deleteAllKeys() {
		logger.debug("[deleteAllKeys]");
		if (model == PinpadModel.SP ) {			
			return clearMainKey(-1);
		}
		else {
			byte[] cmd = { 0x36, 0x30 };
			
			byte[] rspCode = transport.sendCommand(cmd, null, 2000, true);
			
			if (rspCode == null || rspCode[0] == 0x15) {
				//Failure
				logger.error("[deleteAllKeys] failure.res="+(rspCode==null?"null":InnerUtils.hexString(rspCode)));
			} else {
				transport.finishCommand();			
				if(Arrays.equals(new byte[] { rspCode[0], rspCode[1] }, new byte[] { })) 
				{
					return true;
				} 				
			}			
			return false;
		}
		
		
	}
}
