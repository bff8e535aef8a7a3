/*
 * Builds the 0800 message answering a BinB table download request. It checks the message type and
 * terminal and merchant IDs, stamps local time, date, a time-based reference number and answer
 * code 00, then packs the message. A non-empty field 62 is required, but that field is always
 * answered with 30, whatever was asked.
 */
package com.newland.acquire.core.trans.manage;

import com.newland.acquire.core.R;
import com.newland.acquire.core.exception.FieldException;
import com.newland.acquire.core.trans.AbstractTrans;
import com.newland.acquire.core.trans.TransBean;
import com.ixmeria.util.LoggerUtils;
import com.ixmeria.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//BinB表下载
public class LoadBinB extends AbstractTrans{

	@Override
	public byte[] parser(TransBean bean) throws FieldException {
		LoggerUtils.i("处理类型：BinB表下载");

		iso8583.initPack();

		// 消息类型：0800
		if(emptyOrUnenqual(bean.msgId, "0800")){
			throw new FieldException("30", getString(R.string.field_0_error));
		}
		String msgId = calMsgId(bean.msgId);
		iso8583.setField(0, msgId);

		// 受卡方所在地时间
		SimpleDateFormat time = new SimpleDateFormat("HHmmss", Locale.getDefault());
		String timeStr = time.format(new Date());
		iso8583.setField(12, timeStr);

		// 受卡方所在地日期
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMdd", Locale.getDefault());
		String dateStr = dateFormat.format(new Date());
		iso8583.setField(13, dateStr);

		// 检索参考号
		time = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
		timeStr = time.format(new Date());
		// The twelve-digit yyMMddHHmmss stamp serves as the reference number, so two messages in
		// the same second share it.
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

		// 62：BinB表下载，返回30
		if(StringUtils.isEmpty(bean.field62)){
			throw new FieldException("30", getString(R.string.field_62_error));
		}
		iso8583.setField(62, "30");

		try {
			// Any packing exception becomes FieldException code 30 with the original message.
			return iso8583.packBytes();
		} catch (Exception e) {
			throw new FieldException("30", e.getMessage());
		}
	}
}
