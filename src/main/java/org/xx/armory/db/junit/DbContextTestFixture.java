/*
 * JUnit 4 base class for database tests. A class rule reads the DataSourceArguments annotation on
 * the test class and builds a SimpleDataSource from it. The data source is initialized before the
 * class's tests run and disposed after them. For each test, init creates a session factory by
 * provider name on that data source, stores it, and then calls doInit. destroy calls doDestroy and
 * then closes the factory. Static helpers convert query results to numbers and dates and build
 * dates at second precision. get() creates other DbContext classes wired to the same factory.
 */
package org.xx.armory.db.junit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Date;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.commons.NotThreadSafe;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbContext;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.impl.SimpleDataSource;

/**
 * {@link DbContext}的单元测试夹具.
 * <p>
 * 子类必须使用{@link DataSourceArguments}注解指定数据源参数。
 * <p>
 * 子类如果需要任何初始化和销毁工作，请重写本类的{@link #doInit()}
 * 和{@link #doDestroy()}方法。
 * 
 * @see SessionFactory
 * 
 */
@NotThreadSafe( "单元测试需要使用数据库时，不能并发进行，因为多个线程对数据库的访问会导致数据随机不一致" )
public abstract class DbContextTestFixture implements DbContext
{

    /**
     * 数据源
     */
    @ClassRule
    public static final DataSourceRef DATA_SOURCE = initDataSourceRef();
    private final String providerName;
    private final Logger logger = LoggerFactory.getLogger( DbContextTestFixture.class );
    /**
     * Set once per fixture instance by init through setSessionFactory, which refuses a second
     * value.
     */
    private SessionFactory sessionFactory;

    protected DbContextTestFixture( String providerName )
    {

        // Blank names are rejected and the rest is trimmed, so " h2 " is stored as "h2".
        this.providerName =  Validators.notBlank( providerName, "providerName" ).trim();
    }

    private static DataSourceRef initDataSourceRef()
    {

        return new DataSourceRef();
    }

    /**
     * 获取数据源
     * 
     * @return 返回数据源
     */
    protected static DataSource getDataSource()
    {

        // Returns the data source that the class rule built in apply; this is null before the rule
        // has run.
        return DATA_SOURCE.get();
    }

    protected static String toStr( Object obj )
    {

        // null becomes the empty string rather than "null".
        return obj != null ? obj.toString() : "";
    }

    protected static long toInt( Object obj )
    {

        Validators.notNull( obj, "obj" );

        // intValue keeps only the low 32 bits, so 3.9 gives 3 and the Long 4294967297 gives 1; the
        // int is then widened to long.
        if ( obj instanceof Number )
            return ( (Number) obj ).intValue();
        if ( obj instanceof String )
            return Integer.parseInt( (String) obj );
        throw new IllegalArgumentException( "cannot cast " + obj + " to int" );
    }

    protected static long toLong( Object obj )
    {

        Validators.notNull( obj, "obj" );

        if ( obj instanceof Number )
            return ( (Number) obj ).longValue();
        // Same conversions as toInt, but with 64-bit range.
        if ( obj instanceof String )
            return Long.parseLong( (String) obj );
        throw new IllegalArgumentException( "cannot cast " + obj + " to long" );
    }

    protected static Date toDate( Object obj )
    {

        Validators.notNull( obj, "obj" );

        // Only Date instances and their subclasses pass; strings and numbers are rejected.
        if ( obj instanceof Date )
            return (Date) obj;
        throw new IllegalArgumentException( "cannot cast " + obj + " to java.util.Date" );
    }

    protected static Date currentDate()
    {

        final Date now = new Date();
        // Drops the milliseconds by integer division: a time value of 1700000000123 becomes
        // 1700000000000.
        return new Date( ( now.getTime() / 1000L ) * 1000L );
    }

    /**
     * 指定年月日，生成日期类
     * 
     * @param year
     *            年
     * @param month
     *            月，1 - 12
     * @param day
     *            日
     * @return 返回日期类
     */
    protected static Date time( int year, int month, int day )
    {

        // Delegates with hour, minute and second at zero, giving midnight.
        return time( year, month, day, 0, 0, 0 );
    }

    /**
     * 指定年月日时分秒，生成日期类
     * 
     * @param year
     *            年
     * @param month
     *            月，1 - 12
     * @param day
     *            日
     * @param hour
     *            时，0 - 23
     * @param minute
     *            分，0 - 59
     * @param second
     *            秒，0 - 59
     * @return 返回日期类
     */
    protected static Date time( int year, int month, int day, int hour, int minute, int second )
    {

        return DateTimeUtils.createLocalDate( year, month, day, hour, minute, second ).getTime();
    }

    @Before
    public final void init()
        throws Exception
    {

        logger.info( "initializing test fixture \"{}\"", getClass().getSimpleName() );

        // The data source is set before initialize, and the factory is stored before doInit, so
        // doInit can already use getSessionFactory and get().
        final SessionFactory sessionFactory = SessionFactories.createFactory( providerName );
        sessionFactory.setDataSource( getDataSource() );
        sessionFactory.initialize();
        setSessionFactory( sessionFactory );

        doInit();

        logger.info( "initialized test fixture \"{}\"", getClass().getSimpleName() );
    }

    @After
    public final void destroy()
        throws Exception
    {

        logger.info( "destroying test fixture \"{}\"", getClass().getSimpleName() );

        // Runs before the factory is closed, so doDestroy() can still use the database. The
        // factory is closed even if it throws.
        try
        {
            doDestroy();
        } finally
        {
            sessionFactory.close();
        }

        logger.info( "destroyed test fixture \"{}\"", getClass().getSimpleName() );
    }

    /**
     * 初始化动作。子类如果需要初始化工作，请重写本方法。
     * 
     * @throws Exception
     *             初始化失败时抛出该异常
     */
    protected void doInit()
        throws Exception
    {

    }

    /**
     * 销毁动作。子类如果需要销毁工作，请重写本方法。
     * 
     * @throws Exception
     */
    protected void doDestroy()
        throws Exception
    {

    }

    /**
     * 获取给定数据库访问类的实例，并为它注入当前已经创建的会话管理器
     * 
     * @param clazz
     *            数据库访问类配置信息
     * @return 返回创建好的数据库访问类实例
     */
    protected final <T extends DbContext> T get( Class<T> clazz )
    {

        Validators.notNull( clazz, "clazz" );

        try
        {
            // Needs a public no-argument constructor; a missing constructor or one that throws is
            // wrapped in IllegalStateException.
            final T ret = clazz.getConstructor().newInstance();
            ret.setSessionFactory( getSessionFactory() );
            return ret;
        } catch ( ReflectiveOperationException ex )
        {
            throw new IllegalStateException( "cannot create " + clazz, ex );
        }
    }

    @Override
    public final SessionFactory getSessionFactory()
    {

        return sessionFactory;
    }

    @Override
    public final void setSessionFactory( SessionFactory sessionFactory )
    {

        Validators.notNull( sessionFactory, "sessionFactory" );
        // A second call throws, so an instance's factory cannot be replaced once set.
        if ( this.sessionFactory != null )
            throw new IllegalStateException( "current session factory already exists" );
        this.sessionFactory = sessionFactory;
    }

    private static class DataSourceRef implements TestRule
    {

        private final Logger logger = LoggerFactory.getLogger( DbContextTestFixture.class );
        /**
         * Built fresh in each apply call, so it is null until the rule has been applied.
         */
        private SimpleDataSource value;

        /**
         * 获取数据库连接信息
         */
        public final DataSource get()
        {

            return value;
        }

        private void initDataSource()
        {

            try
            {
                // Failures are only logged, so the tests still run, with a data source that was
                // not initialized.
                value.initialize();
            } catch ( Exception ex )
            {
                logger.error( "cannot initialize data source", ex );
            }
        }

        private void destroyDataSource()
        {

            try
            {

                value.dispose();
            } catch ( Exception ex )
            {
                logger.error( "cannot dispose data source", ex );
            }
        }

        @Override
        public Statement apply( final Statement statement,
                                Description description )
        {

            Validators.notNull( statement, "statement" );
            Validators.notNull( description, "description" );

            // 当前测试类必须是数据库测试基类的子类，且必须注解了数据源信息
            Class<?> clazz = description.getTestClass();
            Validators.notNull( clazz, "description.testClass" );
            // The rule is accepted only for test classes that extend this fixture.
            if ( !DbContextTestFixture.class.isAssignableFrom( clazz ) )
                throw new IllegalArgumentException( clazz.getName() + " cannot convert to "
                                                    + DbContextTestFixture.class.getName() );

            // The annotation is @Inherited, so a test class can also get it from a superclass.
            DataSourceArguments arg = description.getAnnotation( DataSourceArguments.class );
            if ( arg == null )
                throw new IllegalStateException( "class " + clazz + " has not annotation "
                                                 + DataSourceArguments.class.getName() );

            // 根据注解生成数据源
            SimpleDataSource dataSource = new SimpleDataSource();
            // Only configured here; initialize runs later, when the returned statement is
            // evaluated.
            dataSource.setDriverClassName( arg.driverClass() );
            dataSource.setUrl( arg.url() );
            dataSource.setUsername( arg.userName() );
            dataSource.setPassword( arg.password() );
            this.value = dataSource;

            return new Statement() {

                @Override
                public void evaluate()
                    throws Throwable
                {

                    // Initializes once before all tests of the class and disposes in finally, so
                    // the data source is released even when tests fail.
                    initDataSource();
                    try
                    {
                        statement.evaluate();
                    } finally
                    {
                        destroyDataSource();
                    }

                }

            };
        }

    }


    /**
     * 数据源相关的构建参数
     * 
     */
    @Retention( RetentionPolicy.RUNTIME )
    @Target( ElementType.TYPE )
    @Inherited
    public @interface DataSourceArguments
    {

        /**
         * 驱动类
         */
        String driverClass();

        /**
         * 数据库连接字符串
         */
        String url();

        /**
         * 连接数据库的用户名
         */
        String userName() default "";

        /**
         * 连接数据库的口令
         */
        String password() default "";
    }

}
