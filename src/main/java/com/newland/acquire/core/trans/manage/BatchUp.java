/*
 * Builds a 0320-type ISO 8583 message from a TransBean. It checks the request's message type,
 * trace number, terminal and merchant IDs and MAC, then fills the packer field by field with local
 * time stamps and answer code 00. The packed bytes go to replaceMac together with bean.ksn. Any
 * failed check or packing error surfaces as a FieldException carrying a two-character code and a
 * message.
 */
package com.newland.acquire.core.trans.manage;

import com.newland.acquire.core.R;
import com.newland.acquire.core.exception.FieldException;
import com.newland.acquire.core.trans.AbstractTrans;
import com.newland.acquire.core.trans.FieldInspector;
import com.newland.acquire.core.trans.TransBean;
import com.ixmeria.util.LoggerUtils;
import com.ixmeria.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//批上送
public class BatchUp extends AbstractTrans{

	/**
	 * Checks run in field order, so the first bad field decides which error is thrown, and no
	 * bytes are returned once any check fails.
	 */
	@Override
	public byte[] parser(TransBean bean) throws FieldException {
		LoggerUtils.i("处理类型：批上送");

		iso8583.initPack();

		// 消息类型：0320
		if(emptyOrUnenqual(bean.msgId, "0320")){
			throw new FieldException("30", getString(R.string.field_0_error));
		}
		String msgId = calMsgId(bean.msgId);
		iso8583.setField(0, msgId);

		// 金额：有值时才上送
		if(bean.amount != null){
			iso8583.setField(4, bean.amount);
		}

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
		time = new SimpleDateFormat("MMdd", Locale.getDefault());
		timeStr = time.format(new Date());
		iso8583.setField(13, timeStr);

		// 检索参考号
		time = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
		timeStr = time.format(new Date());
		// yyMMddHHmmss yields twelve digits, so the reference number is the current local time to
		// the second.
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

		// 64域:Mac校验
		if(FieldInspector.invalidMac(bean)) {
			throw new FieldException("A0", getString(R.string.field_64_error));
		}
		// Field 64 only gets a placeholder here; the packed bytes are then handed to replaceMac
		// with bean.ksn.
		iso8583.setField(64, "00");

		try {
			byte[] data = iso8583.packBytes();
			return replaceMac(data, bean.ksn);
		} catch (Exception e) {
			// Any exception from packing or from replaceMac, checked or not, is rewrapped as code
			// 30 with its message.
			throw new FieldException("30", e.getMessage());
		}
	}
}
