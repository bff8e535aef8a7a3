/*
 * Builds an 0800 message answering one IC card download request. After the usual checks and time
 * fields, it looks up the record named in field 62 among the stored AIDs or CA public keys,
 * depending on the constructor flag. The search walks EmvUtils by index from 0 up to the reported
 * count and stops at the first match. Field 62 then carries 31 plus the whole stored TLV record,
 * or 30 when nothing matches.
 */
package com.newland.acquire.core.trans.manage;

import com.newland.acquire.core.R;
import com.newland.acquire.core.exception.FieldException;
import com.newland.acquire.core.trans.AbstractTrans;
import com.newland.acquire.core.trans.TransBean;
import com.newland.acquire.core.utils.EmvUtils;
import com.ixmeria.util.LoggerUtils;
import com.ixmeria.util.StringUtils;
import com.ixmeria.util.TLVUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//IC卡参数下载
public class EmvDownLoad extends AbstractTrans{

	/**
	 * True selects the AID list and log text, false the public key list, for the lifetime of this
	 * instance.
	 */
	private boolean isAid;

	public EmvDownLoad(boolean isAid) {
		this.isAid = isAid;
	}

	@Override
	public byte[] parser(TransBean bean) throws FieldException {

		if(isAid){
			LoggerUtils.i("处理类型：IC卡参数下载");
		}else{
			LoggerUtils.i("处理类型：IC卡公钥下载");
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
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMdd", Locale.getDefault());
		String dateStr = dateFormat.format(new Date());
		iso8583.setField(13, dateStr);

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

		// 62：IC卡参数/公钥下载，找到时为31+数据，否则为30
		if(StringUtils.isEmpty(bean.field62)){
			throw new FieldException("30", getString(R.string.field_62_error));
		}
		boolean isExist = false;
		int count;
		if(isAid){
			count = EmvUtils.getAidCount();
		}else{
			count = EmvUtils.getCapkCount();
		}
		for(int i = 0; i < count; i ++){
			if(isAid){
				String aid = EmvUtils.getAid(i);
				// An AID record matches when its first TLV value equals field 62 exactly, case
				// included, since String.equals is used.
				String index = TLVUtils.getTLVList(aid)[0];
				if(index.equals(bean.field62)){
					LoggerUtils.i("EMV参数序号:" + i);
					LoggerUtils.i("EMV参数:" + aid);
					iso8583.setField(62, "31" + aid);
					isExist = true;
					break;
				}
			}else{
				String capk = EmvUtils.getCapk(i);
				String index = TLVUtils.getTLVList(capk)[0];
				String expiry = TLVUtils.getTLVList(capk)[1];
				// A key record matches on its first two TLV values joined with no separator, so
				// values 12 and 34 need field 62 to be 1234.
				String merge = index + expiry;
				if(merge.equals(bean.field62)){
					LoggerUtils.i("EMV公钥序号:" + i);
					LoggerUtils.i("EMV公钥:" + capk);
					iso8583.setField(62, "31" + capk);
					isExist = true;
					break;
				}
			}
		}
		// Reached when the count is zero or the loop ends without a break.
		if(!isExist){
			iso8583.setField(62, "30");
		}

		try {
			return iso8583.packBytes();
		} catch (Exception e) {
			// Any packing exception becomes code 30 with the original message.
			throw new FieldException("30", e.getMessage());
		}
	}
}
