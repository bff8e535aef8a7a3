/*
 * Builds the 0800 sign-in message that delivers the terminal's working keys. After validating
 * message type, trace, terminal and merchant IDs, it sets the time, institution code and reference
 * fields. It then reads the master, PIN, MAC and optional TDK keys from ParamsUtils and encrypts
 * each working key under the master key with SM4 or DES as configured. A three-byte check value is
 * added per key, and the concatenated bytes go into field 57 as a string.
 */
package com.newland.acquire.core.trans.manage;

import com.newland.acquire.core.R;
import com.newland.acquire.core.exception.FieldException;
import com.newland.acquire.core.params.ParamsConst;
import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.core.trans.AbstractTrans;
import com.newland.acquire.core.trans.TransBean;
import com.ixmeria.crypto.DesUtils;
import com.ixmeria.crypto.Sm4Utils;
import com.ixmeria.util.BytesUtils;
import com.ixmeria.util.LoggerUtils;
import com.ixmeria.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

//签到
public class Login extends AbstractTrans{

	@Override
	public byte[] parser(TransBean bean) throws FieldException {

		LoggerUtils.i("处理类型：签到");

		iso8583.initPack();

		// 消息类型：0800
		if(emptyOrUnenqual(bean.msgId, "0800")){
			throw new FieldException("30", getString(R.string.field_0_error));
		}
		String msgId = calMsgId(bean.msgId);
		iso8583.setField(0, msgId);

		// 受卡系统跟踪号：不能为空或0
		if(emptyOrParseInt0(bean.trace)){
			throw new FieldException("30", getString(R.string.field_11_error));
		}
		iso8583.setField(11, bean.trace);

		// 受卡方所在地时间
		SimpleDateFormat time = new SimpleDateFormat("HHmmss", Locale.getDefault());
		String timeStr = time.format(new Date());
		iso8583.setField(12, timeStr);

		// 受卡方所在地日期
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMdd", Locale.getDefault());
		String dateStr = dateFormat.format(new Date());
		iso8583.setField(13, dateStr);

		// 机构代码
		iso8583.setField(32, ACQUIRE_CODE);

		// 检索参考号
		time = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
		timeStr = time.format(new Date());
		iso8583.setField(37, timeStr);

		// 应答码
		iso8583.setField(39, "00");

		// 受卡机终端标识码
		if(StringUtils.isEmpty(bean.terminalId)){
			throw new FieldException("30", getString(R.string.field_41_error));
		}
		iso8583.setField(41, bean.terminalId);

		// 受卡方标识码
		if(StringUtils.isEmpty(bean.merchantId)){
			throw new FieldException("30", getString(R.string.field_42_error));
		}
		iso8583.setField(42, bean.merchantId);

		// 主密钥加密工作密钥，工作密钥加密全0数据取前3字节作为校验值
		byte[] clear = BytesUtils.str2bcd("00000000000000000000000000000000", false);
		// Key strings are read from ParamsUtils on every call, so changed settings take effect on
		// the next sign-in.
		byte[] main = BytesUtils.str2bcd(ParamsUtils.getString(ParamsConst.MAIN_KEY), false);
		byte[] pin = BytesUtils.str2bcd(ParamsUtils.getString(ParamsConst.PIN_KEY), false);
		byte[] tdk = BytesUtils.str2bcd(ParamsUtils.getString(ParamsConst.TDK_KEY), false);
		byte[] mac = BytesUtils.str2bcd(ParamsUtils.getString(ParamsConst.MAC_KEY), false);

		byte[] encPinKey;
		byte[] encPinACK;
		// The flag picks Sm4Utils or DesUtils.softDes; in both, the encrypting key is passed first
		// and the data second.
		if(ParamsUtils.getBoolean(ParamsConst.IS_SM4)){
			encPinKey = Sm4Utils.encrypt(main, pin);
			encPinACK = Sm4Utils.encrypt(pin, clear);
		}else{
			encPinKey = DesUtils.softDes(main, pin);
			encPinACK = DesUtils.softDes(pin, clear);
		}
		// Arrays.copyOf with length 3 keeps only the first three bytes of the encrypted block as
		// the check value.
		encPinACK = Arrays.copyOf(encPinACK, 3);
		byte[] encMacKey;
		byte[] encMacACK;
		if(ParamsUtils.getBoolean(ParamsConst.IS_SM4)){
			encMacKey = Sm4Utils.encrypt(main, mac);
			encMacACK = Sm4Utils.encrypt(mac, clear);
		}else{
			encMacKey = DesUtils.softDes(main, mac);
			encMacACK = DesUtils.softDes(mac, clear);
		}

		encMacACK = Arrays.copyOf(encMacACK, 3);

		byte[] encTDKKey = null;
		byte[] encTDKACK = null;
		// With USE_TDK off, both TDK arrays stay null and the null test below leaves them out of
		// field 57.
		if(ParamsUtils.getBoolean(ParamsConst.USE_TDK)){
			if(ParamsUtils.getBoolean(ParamsConst.IS_SM4)){
				encTDKKey = Sm4Utils.encrypt(main, tdk);
				encTDKACK = Sm4Utils.encrypt(tdk, clear);
			}else{
				encTDKKey = DesUtils.softDes(main, tdk);
				encTDKACK = DesUtils.softDes(tdk, clear);
			}
			encTDKACK = Arrays.copyOf(encTDKACK, 3);
		}

		byte[] field57;
		// Order in field 57: encrypted PIN key, its check value, encrypted MAC key, its check
		// value, then the TDK pair when present.
		field57 = BytesUtils.merge(encPinKey,encPinACK,encMacKey,encMacACK);
		if(encTDKKey != null){
			field57 = BytesUtils.merge(field57,encTDKKey,encTDKACK);
		}

		// bcdToString turns the merged bytes into the string form that setField takes here.
		iso8583.setField(57, BytesUtils.bcdToString(field57));

		try {
			return iso8583.packBytes();
		} catch (Exception e) {
			// Any packing exception ends as code 30 with its message.
			throw new FieldException("30", e.getMessage());
		}
	}
}
