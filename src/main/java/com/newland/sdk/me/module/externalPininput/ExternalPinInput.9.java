package com.newland.sdk.me.module.externalPininput;

import android.content.Context;
import android.util.Log;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.externalPin.MessageExtParams;
import com.newland.sdk.module.externalPin.PinpadExtParams;
import com.newland.sdk.module.font.FontUtils;
import com.newland.sdk.module.pin.AccountInputType;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.KeyManagement;
import com.newland.sdk.module.pin.PinInputListener;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.mtype.DeviceRTException;
import com.newland.sdk.mtype.log.DeviceLogger;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.AbstractDeviceModule;
import com.newland.sdk.utils.ISOUtils;
import java.util.Arrays;
import java.util.List;

/**
 * Drives an external pinpad over a serial link. Only PinpadModel.SP_OVERSEAS builds its own
 * command frames here; showMessage rejects SP, and PIN entry on SP is delegated to startPinInput.
 */
public class ExternalPinInput extends AbstractDeviceModule implements ExtPinpadModule {

	private static final int DEFAULT_FLAG = 1;
	private DeviceLogger logger = DeviceLoggerFactory.getLogger("MEExternalPinInput");
	private PinpadModel model = PinpadModel.SP;
	private String cachedKeyData;
	private PinpadSerialLink transport;
	private PinpadExtParams pinpadParams;

	private int currentIndex = -1;
	private Context context;

	
	/**
	 * Pairs the text to draw with the code that showMessage sends as that line's length byte.
	 */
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

	/**
	 * Returns false for a null or empty list, for the SP model, and on any exception, since the
	 * try below catches them. Only lists of one or two entries are drawn; a longer list sends both
	 * lines empty.
	 */
	@Override
	public boolean showMessage(List<String> inputData, MessageExtParams para) {
		try {
			if (inputData == null || inputData.size() < 1) {
				logger.error("[showMessage] inputData should not be null.");
				return false;
			}
			if (model == PinpadModel.SP) {
				throw new UnsupportedOperationException("Don't support this method [showMessage2].");
			}

			if (model == PinpadModel.SP_OVERSEAS) {

				String version = getVersion();
				if (version != null) {
					// This is a plain string comparison, so the version must sort at or after
					// "V04.00.03". A null version skips the check.
					if ("V04.00.03".compareTo(version) > 0) {
						throw new UnsupportedOperationException("Don't support this method [showMessage2], the version "
								+ "must be greater than or equal to V04.00.03.");
					}
				}

				byte[] cmd = new byte[] { 0x33, 0x36 }; // 36
				int line1Len = 0;
				int line2Len = 0;
				byte[] line1Dot = new byte[0];
				byte[] line2Dot = new byte[0];
				FontUtils fontUtils = new FontUtils();
				// A null or empty entry leaves that line with no dot data and length 0.
				if (inputData.size() == 1) {
					if (inputData.get(0) != null && inputData.get(0).length() > 0) {
						DisplayLine displayLine = fitToDisplayWidth(inputData.get(0));
						line1Dot = fontUtils.getDot_16x16(context, displayLine.getText());
						line1Len = displayLine.getCode();
						logger.debug("[showMessage] line1Len:" + line1Len + ", line1:"
								+ displayLine.getText() + ", dot:" + ISOUtils.hexString(line1Dot));
					}
				} else if (inputData.size() == 2) {
					if (inputData.get(0) != null && inputData.get(0).length() > 0) {
						DisplayLine displayLine = fitToDisplayWidth(inputData.get(0));
						line1Dot = fontUtils.getDot_16x16(context, displayLine.getText());
						line1Len = displayLine.getCode();
						logger.debug("[showMessage] line1Len:" + line1Len + ", line1:"
								+ displayLine.getText() + ", dot:" + ISOUtils.hexString(line1Dot));
					}

					if (inputData.get(1) != null && inputData.get(1).length() > 0) {
						DisplayLine displayLine = fitToDisplayWidth(inputData.get(1));
						line2Dot = fontUtils.getDot_16x16(context, displayLine.getText());
						line2Len = displayLine.getCode();
						logger.debug("[showMessage] line2Len:" + line2Len + ", line2Len:"
								+ displayLine.getText() + ", dot:" + ISOUtils.hexString(line2Dot));
					}
				}

				byte[] reqData = new byte[2 + line1Dot.length + 1 + line2Dot.length + 1];
				// Only the low 8 bits of each code are sent.
				reqData[0] = (byte) line1Len;
				reqData[1] = (byte) line2Len;
				if (line1Dot.length == 0) {
					reqData[2] = 0x1c;
				} else {
					System.arraycopy(line1Dot, 0, reqData, 2, line1Dot.length);
					reqData[2 + line1Dot.length] = 0x1c;
				}
				if (line2Dot.length == 0) {
					reqData[2 + 1 + line1Dot.length + line2Dot.length] = 0x1c;
				} else {
					System.arraycopy(line2Dot, 0, reqData, 2 + line1Dot.length + 1, line2Dot.length);
					reqData[2 + line1Dot.length + 1 + line2Dot.length] = 0x1c; // 分割符
				}

				byte[] res = transport.sendCommand(cmd, reqData, 2000, true);
				if (res != null || res[0] == 0x06) {
					transport.endCommand();
				} else {
					logger.error("[showMessage] Show message failure, the result:"
							+ (res == null ? "null" : InnerUtils.hexString(res)));
					return false;
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}


	@Override
	public void startExternalPinInput(final KeyManagement keyManagement, final AlgorithmMode algorithmMode,
                                      final int masterKeyIndex, final int workingKeyIndex, String extPan, final int timeOut,
                                      final PinInputListener pinInputListener, PinpadExtParams pinpadExtParams) {
		// The worker thread reads these fields rather than the parameters, so another call made
		// before the thread runs replaces them.
		this.pinpadParams = pinpadExtParams;
		cachedKeyData = extPan;
		// Returns at once; every outcome reaches the caller only through pinInputListener.
		new Thread(new Runnable() {

			@Override
			public void run() {
				logger.debug("[startExternalPinInput] pinpadModel:" + model);
				logger.debug("[startExternalPinInput] keyManagement:" + keyManagement + "; algorithmMode:"
						+ algorithmMode + "; masterKeyIndex:" + masterKeyIndex + "; workingKeyIndex:" + workingKeyIndex);
				logger.debug("[startExternalPinInput] extPan:" + cachedKeyData + "; timeOut:" + timeOut + ": pinInputListener:" + pinInputListener
						+ "; pinpadExtParams:" + pinpadParams);
				// Without explicit params, the length range is 0 to 6, and the account mode
				// depends on whether a PAN was given.
				if (pinpadParams == null) {
					if (cachedKeyData == null) {
						pinpadParams = new PinpadExtParams(AccountInputType.UNUSE_ACCOUNT, 0, 6);
					} else {
						// 使用账号
						pinpadParams = new PinpadExtParams(AccountInputType.USE_ACCOUNT, 0, 6);
					}
				}

				if (model == PinpadModel.SP) {
					if (keyManagement == KeyManagement.MKSK && algorithmMode == AlgorithmMode.DES) {
						// Input pin by master key, support account type: use pan or not use pan.
						if (pinpadParams.getAcctInputType() == AccountInputType.USE_ACCOUNT) {
							// 使用账号
							try {
								// 0x31 selects DES and 0x32 selects SM4 for the same master-key
								// entry path.
								startPinInput(0x31, pinpadParams.getInputMinLen(), pinpadParams.getInputMaxLen(), masterKeyIndex, cachedKeyData, timeOut, pinInputListener);
							} catch (Exception e) {
								pinInputListener.onError(-1, e.getMessage());
							}
						} else if (pinpadParams.getAcctInputType() == AccountInputType.UNUSE_ACCOUNT) {

							try {
								startPinInput(0x31, pinpadParams.getInputMinLen(), pinpadParams.getInputMaxLen(), masterKeyIndex, null, timeOut, pinInputListener);
							} catch (Exception e) {
								pinInputListener.onError(-1, e.getMessage());
							}
						} else {
							logger.error("--------Don`t support this account type.----------");
							pinInputListener.onError(-1, "Don`t support this account type.");
						}
					} else if (keyManagement == KeyManagement.MKSK && algorithmMode == AlgorithmMode.SM4) {
						// Input pin by master key, support account type: use pan or not use pan.
						if (pinpadParams.getAcctInputType() == AccountInputType.USE_ACCOUNT) {
							// 使用账号
							try {
								startPinInput(0x32, pinpadParams.getInputMinLen(), pinpadParams.getInputMaxLen(), masterKeyIndex, cachedKeyData, timeOut, pinInputListener);
							} catch (Exception e) {
								pinInputListener.onError(-1, e.getMessage());
							}
						} else if (pinpadParams.getAcctInputType() == AccountInputType.UNUSE_ACCOUNT) {

							try {
								startPinInput(0x32, pinpadParams.getInputMinLen(), pinpadParams.getInputMaxLen(), masterKeyIndex, null, timeOut, pinInputListener);
							} catch (Exception e) {
								pinInputListener.onError(-1, e.getMessage());
							}
						} else {
							logger.error("--------Don`t support this account type.----------");
							pinInputListener.onError(-1, "Don`t support this account type.");
						}
					} else {
						throw new UnsupportedOperationException("Don`t support this key manage type or algorithm");
					}

				} else if (model == PinpadModel.SP_OVERSEAS) {

					if (pinpadParams != null) {
						byte[] pwdRange = pinpadParams.getPwdRange();
						if (pwdRange != null) {
							byte[] cmd = new byte[]{0x42, 0x48}; // 设置密码范围
							// At most 12 range bytes are sent, after a count byte. A 15-byte range
							// sends 13 bytes that start with 12.
							int len = pwdRange.length > 12 ? 12 : pwdRange.length;
							byte[] reqData = new byte[len+1];
							reqData[0] = (byte) len;
							System.arraycopy(pwdRange, 0, reqData, 1, len);

							// timeOut is in seconds, and one extra second is allowed for the
							// reply. For example, 60 gives 61000 ms.
							byte[] result = transport.sendCommand(cmd, reqData, timeOut * 1000 + 1000, true);
							Log.d("[][]", "startExternalPinInput: reqData=" + InnerUtils.hexString(reqData));
							if ((result == null) || (result[0] == (byte) 0x15)) {
								throw new DeviceRTException(-103, "set pwd range,res=" + (result != null ? InnerUtils.hexString(result) : "null"));
							}
							logger.debug("set pwdrange ....."
									+ (result == null ? "null" : ISOUtils.hexString(result)));
							transport.endCommand();

							boolean success = Arrays.equals(new byte[] { result[0], result[1] }, new byte[] { 0x42, 0x49 });
							if (success) {
								if (Arrays.equals(new byte[] { result[3], result[4] }, new byte[] { 0x30, 0x30 })) {
									logger.debug("set pwdrange succ");
								} else {
									logger.debug("set pwdrange fail..");
								}
							} else {
								logger.debug("set pwdrange fail");
							}

							try {
								// Short pause between the range command and the PIN request.
								Thread.sleep(10);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					// With no PAN, sixteen '0' characters are substituted so the PAN field is
					// never empty.
					if ((cachedKeyData == null) || ("".equals(cachedKeyData))) {
						logger.debug("[startExternalPinInput]Don't have pan.");
						cachedKeyData = "0000000000000000";
					}

					byte[] panData = cachedKeyData.getBytes();

					byte[] cmd = new byte[] { 0x33, 0x32 }; // 请求PIN
					// The frame holds 3 header bytes, the PAN, and 11 trailing bytes that end at
					// index pan+13. A 16-character PAN gives 30 bytes.
					byte[] reqData = new byte[panData.length + 14];

					reqData[0] = (byte) workingKeyIndex;
					// Key type byte: MKSK and IBM3624 send 0, which becomes 2 for AES or 3 for
					// SM4. DUKPT sends 1, and any other type ends with onError.
					if ((keyManagement == KeyManagement.MKSK) || (keyManagement == KeyManagement.IBM3624)) {
						reqData[1] = (byte) 0x0;
						if (algorithmMode == AlgorithmMode.AES) {
							reqData[1] = (byte) 0x02;
						}
						if (algorithmMode == AlgorithmMode.SM4) {
							reqData[1] = (byte) 0x03;
						}
					} else if (keyManagement == KeyManagement.DUKPT) {
						reqData[1] = (byte) 0x1;
					} else {
						logger.error("--------Don`t support this key manage type.---------");
						pinInputListener.onError(-1, "Don`t support this key manage type.");
						return;
					}

					reqData[2] = (byte) 0x0;
					logger.debug("[startExternalPinInput] clearPan：" + InnerUtils.hexString(panData));
					System.arraycopy(panData, 0, reqData, 3, panData.length);

					reqData[panData.length + 3] = 0x1c;
					reqData[panData.length + 3 + 1] = 1;
					reqData[panData.length + 3 + 2] = 0;
					reqData[panData.length + 3 + 3] = (byte) pinpadParams.getInputMaxLen();
					reqData[panData.length + 3 + 3 + 1] = 0;
					// Only the low 8 bits of timeOut are sent, so values above 255 seconds wrap.
					reqData[panData.length + 3 + 5] = (byte) timeOut;

					logger.debug("[startExternalPinInput] timeOut：" + timeOut);
					// Algorithm byte: SM4 sends 8 with IBM3624, otherwise 6. AES, DES and other
					// modes send 7 with IBM3624, otherwise 0.
					switch (algorithmMode) {
						case SM4:
							if (keyManagement.equals(KeyManagement.IBM3624)) {
								reqData[panData.length + 3 + 6] = (byte) 0x08;
							} else {
								reqData[panData.length + 3 + 6] = (byte) 0x06;
							}
							break;
						case AES:
						case DES:
						default:
							if (keyManagement.equals(KeyManagement.IBM3624)) {
								reqData[panData.length + 3 + 6] = (byte) 0x07;
							} else {
								reqData[panData.length + 3 + 6] = 0x0;
							}
							break;
					}
					reqData[panData.length + 3 + 6 + 1] = (byte) 0x1c;
					reqData[panData.length + 3 + 6 + 2] = (byte) 0x1c;

					reqData[panData.length + 3 + 6 + 3] = (byte) 0x1c;

					reqData[panData.length + 3 + 6 + 4] = (byte) 0x1c;

					byte[] result = transport.sendCommand(cmd, reqData, timeOut * 1000 + 1000, true);
					if ((result == null) || (result[0] == (byte) 0x15)) {
						logger.error("Input pin failure,res=" + (result == null ? "null" : InnerUtils.hexString(result)));
						pinInputListener.onError(-1, "Input pin failure,res=" + (result != null ? InnerUtils.hexString(result) : "null"));
						return;
					}

					transport.endCommand();

					// Reply layout: bytes 0-1 hold the ASCII code "33", bytes 3-4 the ASCII
					// status, byte 5 the key value, byte 6 the PIN length, then the PIN block and,
					// for DUKPT, the KSN.
					boolean success = Arrays.equals(new byte[] { result[0], result[1] }, new byte[] { 0x33, 0x33 });
					if (success) {
						if (Arrays.equals(new byte[] { result[3], result[4] }, new byte[] { 0x30, 0x30 })) {
							logger.debug("[startExternalPinInput] Input pin successful，key value" + result[5]);
							// Key value 0x36 means the cancel key ended entry.
							if (Arrays.equals(new byte[] { result[5] }, new byte[] { 0x36 })) {
								logger.info("[startExternalPinInput] Press cancel key");
								pinInputListener.onCancel();
							} else if (Arrays.equals(new byte[] { result[5] }, new byte[] { 0x30 }) && result[6] == (byte) 0x00) {
								logger.debug("[startExternalPinInput] Press confirmation key");
								pinInputListener.onFinish(0, new byte[0], null); // 密码为空
							} else {
								byte pinLenByte = result[6];
								byte[] pinBlockByte;
								logger.debug("[startExternalPinInput] Password length:" + pinLenByte);

								if (algorithmMode == AlgorithmMode.SM4) {
									pinBlockByte = new byte[16];
								} else {
									pinBlockByte = new byte[8];
								}
								// 密文PinBlock，如果pin运算类型为SM4算法，PinBlock则为16个字节，否则PinBlock为8个字节。
								if (pinLenByte > 0) {
									System.arraycopy(result, 7, pinBlockByte, 0, pinBlockByte.length);
									logger.debug("[startExternalPinInput] Get pin，response" + InnerUtils.hexString(pinBlockByte));
								} else {
									pinBlockByte = new byte[0];
								}

								byte[] ksn = null;
								if (keyManagement == KeyManagement.DUKPT) {
									ksn = new byte[10];
									// The 10-byte KSN follows the PIN block. With a zero PIN
									// length the block is empty, so the KSN starts at index 7.
									System.arraycopy(result, 7 + pinBlockByte.length, ksn, 0, 10);
								}
								// The length passed is the PIN block's byte count, not the number
								// of digits entered.
								pinInputListener.onFinish(pinBlockByte.length, pinBlockByte, ksn);
							}
						} else {
							logger.error("[startExternalPinInput] Input pin failure");
							String res = new String(new byte[] { result[3], result[4] });
							String errorInfo = "Error";
							// Status "04" is reported as a cancel and "01" as a timeout. Every
							// other status goes to onError with -103.
							if ("02".equals(res)) {
								errorInfo = "General error";
							} else if ("04".equals(res)) {
								pinInputListener.onCancel();
								return;
							} else if ("42".equals(res)) {
								errorInfo = " Bad Key Tag";
							} else if ("43".equals(res)) {
								errorInfo = "Bad Key Index";
							} else if ("01".equals(res)) {
								pinInputListener.onTimeout();
								return;
							}
							logger.error("[startExternalPinInput] Input pin failure,errorInfo:" + errorInfo);
							pinInputListener.onError(-103, errorInfo);
						}
					} else {
						logger.error("[startExternalPinInput] input pin  failed,res=" + (result == null? "null": InnerUtils.hexString(result)));
						pinInputListener.onError(-103, "input pin  failed,res=" + (result != null ? InnerUtils.hexString(result) : "null"));
					}
				}
			}
		}).start();
	}
}
