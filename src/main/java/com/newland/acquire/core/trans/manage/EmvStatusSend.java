/*
 * Builds the 0820 message that reports, in pages, which IC card AIDs or public keys are stored.
 * The request's field 62 is decoded from hex, and its characters 1 and 2 give the index to resume
 * from. That index is compared with the EmvUtils count, and up to four entries are returned per
 * call, led by a two-character status. AID entries contribute their first TLV value, key entries
 * their first three.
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

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//IC卡状态上送
public class EmvStatusSend extends AbstractTrans{

	/**
	 * True pages through AIDs, false through public keys; set once in the constructor.
	 */
	private boolean isAid;

	public EmvStatusSend(boolean isAid) {
		this.isAid = isAid;
	}

	@Override
	public byte[] parser(TransBean bean) throws FieldException {
		if(isAid){
			LoggerUtils.i("处理类型：IC卡参数状态上送");
		}else{
			LoggerUtils.i("处理类型：IC卡公钥状态上送");
		}

		iso8583.initPack();

		// 消息类型：0820
		if(emptyOrUnenqual(bean.msgId, "0820")){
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

		// 62：IC卡状态上送
		if(StringUtils.isEmpty(bean.field62) || !StringUtils.isDigital(bean.field62) || !bean.field62.startsWith("31")){
			throw new FieldException("30", getString(R.string.field_62_error));
		}
		int count;
		if(isAid){
			count = EmvUtils.getAidCount();
		}else{
			count = EmvUtils.getCapkCount();
		}
		// If hexToStr throws, field stays empty and the length check below rejects it, so a decode
		// failure still ends as code 30.
		String field = "";
		try {
			field = StringUtils.hexToStr(bean.field62);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		if(field == null || field.length() < 3 || !StringUtils.isDigital(field.substring(1, 3))){
			throw new FieldException("30", getString(R.string.field_62_error));
		}
		// Two digits cap the resume index at 99.
		int client_count = Integer.parseInt(field.substring(1, 3));
		// An index past the stored count answers 30 with no entries.
		if(client_count > count){
			iso8583.setField(62, "30");
		}else{
			// 每次最多返回4条，还有剩余时为32
			int end = count;
			String status;
			// Count 10 and index 3 give end 7, status 32 and entries 3 to 6; count 5 and index 3
			// give status 33 with entries 3 and 4; count 3 and index 0 give status 31 with entries
			// 0 to 2. An index equal to the count yields no entries with 33, or 31 when both are
			// 0.
			if(count - client_count > 4){
				end = client_count + 4 ;
				status = "32";
			}else if(client_count == 0){
				status = "31";
			}else{
				status = "33";
			}
			StringBuilder builder = new StringBuilder();
			for(int i = client_count; i < end; i ++){
				if(isAid){
					String aid = EmvUtils.getAid(i);
					// Empty entries are skipped, so a page may hold fewer than four records while
					// the status still follows the index range.
					if(!StringUtils.isEmpty(aid)){
						aid = TLVUtils.getTLVList(aid)[0];
						builder.append(aid);
					}
				}else{
					String capk = EmvUtils.getCapk(i);
					if(!StringUtils.isEmpty(capk)){
						String[] keys = TLVUtils.getTLVList(capk);
						builder.append(keys[0]);
						builder.append(keys[1]);
						builder.append(keys[2]);
					}
				}
			}
			iso8583.setField(62, status + builder);
		}

		try {
			return iso8583.packBytes();
		} catch (Exception e) {
			throw new FieldException("30", e.getMessage());
		}
	}
}
