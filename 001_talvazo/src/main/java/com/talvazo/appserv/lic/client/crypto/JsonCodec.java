package com.talvazo.appserv.lic.client.crypto;

import com.google.gson.Gson;

/**
 * @title JsonCodec
 * @desc Json序列化
 */
public final class JsonCodec {

    /**
     * 反序列化成对象
     *
     * @param signBody JSON文本
     * @param c        目标类型
     * @return 反序列化后的对象
     */
    public static <T> T fromJson2(String signBody, Class<T> c) {
        Gson gson = new Gson();
        return gson.fromJson(signBody, c);
    }

    /**
     * 序列化
     *
     * @param inst 对象
     * @return JSON文本
     */
    public static String toJson2(Object inst) {
        Gson gson = new Gson();
        return gson.toJson(inst);
    }

}
