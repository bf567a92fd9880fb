package org.xx.armory.commons;

/**
 * A component that is initialized before use and disposed after it.
 */
public interface LifeCycle {

    /**
     * 初始化组件，之后组件为激活状态
     *
     * @throws Exception 初始化失败时抛出该异常
     */
    void initialize() throws Exception;

    /**
     * 销毁组件，之后组件不再为激活状态
     *
     * @throws Exception 销毁失败时抛出该异常
     */
    void dispose() throws Exception;

    /**
     * 判断组件是否为激活状态
     *
     * @return 组件在初始化之后、销毁之前返回true
     */
    boolean isActive();
}
