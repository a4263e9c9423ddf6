package com.talvazo.appserv.lic.support;

/**
 * <p>能够返回实体名称的接口</p>
 *
 */
public interface NameProvider {

    /**
     * <p>获取名称</p>
     * @return 名称.
     */
    String getName();
}
