/*
 * Thin wrapper over one static ISO8583 object shared by every ClientPacket, so unpacking through
 * one instance changes what all of them return. unpack also keeps the raw bytes, which TransBean
 * turns into hex for MAC checking.
 */
package com.newland.acquire.core.trans;

import com.ixmeria.util.ISO8583;

/**
 * 收集了所有客户端请求的域信息
 */
public class ClientPacket {
    protected static ISO8583 iso8583 = ISO8583.getDefault();
    private byte[] oriData;

    public void initPack() {
        iso8583.initPack();
    }

    public String getField(int n) {
        return iso8583.getField(n);
    }

    public void setField(int n, String value) {
        iso8583.setField(n, value);
    }

    public byte[] packBytes() throws Exception {
        return iso8583.packBytes();
    }

    public String pack() throws Exception {
        return iso8583.pack();
    }

    public void unpack(byte[] data) throws Exception {
        this.oriData = data;
        iso8583.unpack(data);
    }

    public byte[] getOriData() {
        return oriData;
    }
}
