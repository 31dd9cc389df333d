package com.renralio.nettools;

import com.alibaba.fastjson.JSONObject;

/**
 * A saved connection item: {"name", "ip", "port", "type"}, type 0 udp client, 1 udp server,
 * 2 tcp client, 3 tcp server.
 */
public class ItemInfo {

    private final String name;
    private final String ip;
    private final int port;
    private final int type;

    public ItemInfo(JSONObject obj) {
        name = obj.getString("name");
        ip = obj.getString("ip");
        port = obj.getIntValue("port");
        type = obj.getIntValue("type");
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getType() {
        return type;
    }
}
