/*
 * Builds the 0800 message that closes an IC card download, one instance serving either the AID
 * list or the public key list as chosen in the constructor. It checks the message type and
 * terminal and merchant IDs, stamps local time and date, a time-based reference number and answer
 * code 00, then packs the message. Unlike EmvDownLoad it sets no field 62.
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

//IC卡下载结束
public class EmvDownEnd extends AbstractTrans{

	/**
	 * Only chooses the log text in parser; the packed fields are the same in both modes.
	 */
	private boolean isAid;

	public EmvDownEnd(boolean isAid) {
		this.isAid = isAid;
	}

	@Override
	public byte[] parser(TransBean bean) throws FieldException {

		if(isAid){
			LoggerUtils.i("处理类型：IC卡参数下载结束");
		}else{
			LoggerUtils.i("处理类型：IC卡公钥下载结束");
		}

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
		time = new SimpleDateFormat("MMdd", Locale.getDefault());
		timeStr = time.format(new Date());
		iso8583.setField(13, timeStr);

		// 检索参考号
		time = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
		timeStr = time.format(new Date());
		// yyMMddHHmmss gives twelve digits, making the reference number the current local time to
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

		try {
			return iso8583.packBytes();
		} catch (Exception e) {
			// Packing failures of any kind are rewrapped as FieldException code 30.
			throw new FieldException("30", e.getMessage());
		}
	}
}
