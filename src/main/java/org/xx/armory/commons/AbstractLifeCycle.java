package org.xx.armory.commons;

/**
 * Base of a {@link LifeCycle}: active from {@link #initialize()} until {@link #dispose()}. A
 * disposed object may be initialized again.
 */
public abstract class AbstractLifeCycle implements LifeCycle, AutoCloseable {

    private volatile boolean active = false;

    @Override
    public void initialize() throws Exception {

        assertNotInitialized();
        active = true;
    }

    @Override
    public void dispose() throws Exception {

        assertInitialized();
        active = false;
    }

    @Override
    public final boolean isActive() {

        return active;
    }

    /**
     * 销毁激活状态的组件，对未激活的组件不做任何操作
     *
     * @throws Exception 销毁失败时抛出该异常
     */
    @Override
    public void close() throws Exception {

        if(active)
            dispose();
    }

    /**
     * 确认组件为激活状态
     *
     * @throws IllegalStateException 组件未激活时抛出该异常
     */
    protected final void assertInitialized() {

        if(!active)
            throw new IllegalStateException(getClass().getName() + " is not initialized");
    }

    /**
     * 确认组件不是激活状态
     *
     * @throws IllegalStateException 组件已激活时抛出该异常
     */
    protected final void assertNotInitialized() {

        if(active)
            throw new IllegalStateException(getClass().getName() + " is already initialized");
    }
}
