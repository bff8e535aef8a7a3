/*
 * Handles one request from a POS terminal: it checks and strips a two-byte length header, strips
 * and saves the five-byte TPDU, unpacks the rest into a ClientPacket and runs the transaction
 * chosen from its type. The reply is then prefixed with the saved TPDU and a new length. The
 * packet and the TPDU are instance fields that handle overwrites on each call and that later steps
 * read, so one instance must process one message at a time.
 */
package com.newland.acquire.core;

import com.newland.acquire.core.exception.ParseException;
import com.newland.acquire.core.trans.AbstractTrans;
import com.newland.acquire.core.trans.ClientPacket;
import com.newland.acquire.core.trans.TransExecutor;
import com.newland.acquire.core.trans.TransFactory;
import com.newland.acquire.core.trans.TransUtils;
import com.ixmeria.util.BytesUtils;
import com.ixmeria.util.LoggerUtils;

import java.util.Arrays;

/**
 * 报文解析类
 *
 */

public class CupParser {
    /**
     * The length header counts only the bytes after it, not its own two bytes.
     */
    private static final int LEN_BYTE_COUNT = 2;
    private static final int TPDU_BYTE_COUNT = 5;

    private ClientPacket clientPacket;
    /**
     * unpackTpdu sets this, and packTpdu copies it unchanged to the front of the reply.
     */
    private byte[] mTpdu;

    /**
     * 解析pos发送过来的报文
     *
     * @param bytes pos发送的报文数据
     */
    public byte[] handle(byte[] bytes) throws ParseException {
        clientPacket = new ClientPacket();
        //删除前面两位的长度
        bytes = unpackLen(bytes);
        LoggerUtils.i("删除长度后:" + BytesUtils.bcdToString(bytes));
        //删除tpdu
        bytes = unpackTpdu(bytes);
        LoggerUtils.i("删除Tpdu后:" + BytesUtils.bcdToString(bytes));
        // The reply body comes from the executed transaction; the TPDU and length are then added
        // back in the reverse order of their removal.
        byte[] retBytes = parserContent(bytes);
        //打包tpdu
        retBytes = packTpdu(retBytes);
        //打包长度
        retBytes = packLen(retBytes);

        return retBytes;
    }

    /**
     * 校验长度，并且删除长度内容，返回后续字节
     */
    private byte[] unpackLen(byte[] bytes) throws ParseException {
        byte[] bLen = new byte[LEN_BYTE_COUNT];
        System.arraycopy(bytes, 0, bLen, 0, LEN_BYTE_COUNT);
        int len = BytesUtils.bytesToInt(bLen);
        // The declared length must be nonzero and must equal the bytes that follow. For example, a
        // 12-byte message must declare 10; declaring 9 or 11 is rejected.
        if (len != bytes.length - LEN_BYTE_COUNT || len == 0) {
            throw new ParseException(BaseApplication.getInstance()
                    .getString(R.string.parser_packet_length_error));
        }
        byte[] retBytes = new byte[bytes.length - LEN_BYTE_COUNT];
        System.arraycopy(bytes, LEN_BYTE_COUNT, retBytes, 0, len);
        return retBytes;
    }

    /**
     * 删除TPDU，存储TPDU
     */
    private byte[] unpackTpdu(byte[] bytes) throws ParseException {
        if (bytes.length < TPDU_BYTE_COUNT) {
            throw new ParseException(BaseApplication.getInstance()
                    .getString(R.string.parser_tpdu_length_error));
        }
        // Exactly five bytes is accepted and leaves an empty body for the 8583 unpack.
        mTpdu = Arrays.copyOfRange(bytes, 0, TPDU_BYTE_COUNT);
        return Arrays.copyOfRange(bytes, TPDU_BYTE_COUNT, bytes.length);
    }

    /**
     * 解析出8583的内容,构建对应的交易对象并执行
     */
    private byte[] parserContent(byte[] bytes) throws ParseException {
        clientPacket.initPack();
        try {
            // Any exception from unpack is reported as one localized ParseException.
            clientPacket.unpack(bytes);
        } catch (Exception e) {
            throw new ParseException(BaseApplication.getInstance()
                    .getString(R.string.parser_unpack_to_8583_error));
        }
        Integer type = TransUtils.getTransType(clientPacket);
        if (type == null) {
            throw new ParseException(BaseApplication.getInstance()
                    .getString(R.string.parser_type_error));
        }
        AbstractTrans trans = TransFactory.getTrans(type);
        // A type that cannot be read and a type with no transaction produce the same error
        // message.
        if (trans == null) {
            throw new ParseException(BaseApplication.getInstance()
                    .getString(R.string.parser_type_error));
        }
        TransExecutor executor = new TransExecutor(trans);
        return executor.execute(clientPacket);
    }

    /**
     * 打包TPDU
     */
    private byte[] packTpdu(byte[] bytes) {
        byte[] retBytes = new byte[bytes.length + mTpdu.length];
        System.arraycopy(mTpdu, 0, retBytes, 0, mTpdu.length);
        System.arraycopy(bytes, 0, retBytes, mTpdu.length, bytes.length);
        return retBytes;
    }

    /**
     * 打包长度
     */
    private byte[] packLen(byte[] bytes) {
        byte[] retBytes = new byte[bytes.length + LEN_BYTE_COUNT];
        // Worked case: a 20-byte body becomes 25 bytes after packTpdu, so 25 is written into the
        // two length bytes and 27 bytes are returned.
        byte[] bLen = BytesUtils.intToBytes(bytes.length, LEN_BYTE_COUNT);
        System.arraycopy(bLen, 0, retBytes, 0, bLen.length);
        System.arraycopy(bytes, 0, retBytes, bLen.length, bytes.length);
        return retBytes;
    }
}
