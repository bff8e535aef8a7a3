/*
 * Holds reply fields in a per-object map and writes them into the static ISO8583 object only at
 * packing time. Reads see a value set here first, otherwise the ISO8583 object's current field.
 * initPack must run first, because it creates the map.
 */
package com.newland.acquire.core.trans;

import android.util.SparseArray;

import com.ixmeria.util.ISO8583;

/**
 * 收集了所有需要返回给客户端的域信息，由具体的交易继承
 */
public class ServerPacket {
    protected static ISO8583 iso8583 = ISO8583.getDefault();
    private SparseArray<String> packet;

    public void initPack() {
        packet = new SparseArray<>(128);
        iso8583.initPack();
    }

    public void setField(int n, String value) {
        // SparseArray.append replaces an existing key, so the last value set for a field wins.
        packet.append(n, value);
    }

    public String getField(int n) {
        if (packet.get(n) == null)
            return iso8583.getField(n);
        return packet.get(n);
    }

    public byte[] packBytes() throws Exception {
        // Only field numbers 0 to 127 are copied before packing.
        for (int n = 0; n < 128; n++) {
            if (packet.get(n) != null)
                iso8583.setField(n, packet.get(n));
        }
        return iso8583.packBytes();
    }
}
