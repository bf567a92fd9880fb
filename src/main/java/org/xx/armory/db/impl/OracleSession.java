/*
 * Adapts parameter binding to Oracle. A parameter whose type maps to Types.REF_CURSOR is
 * registered as an Oracle cursor OUT parameter on a CallableStatement. Every other parameter is
 * bound by the base session. Null or out-of-range arguments are rejected before any binding.
 */
package org.xx.armory.db.impl;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbException;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.Transaction;

public final class OracleSession extends AbstractSession
{

    /**
     * Oracle存储过程的输出游标类型，值是 -10.
     * 获取游标类型的 OUT 变量时，需要先把它注册成为该类型，例如：<br>
     * <code>registerOutParameter( 4, OracleTypes.CURSOR )</code>
     */
    private static final int ORACLE_SYS_CURSOR = -10;
    private final Logger logger = LoggerFactory.getLogger( OracleSession.class );

    public OracleSession( Transaction transaction )
    {

        super( transaction );
    }

    @Override
    protected void addParameter( PreparedStatement statement,
                                 int index,
                                 Parameter parameter )
        throws SQLException
    {

        Validators.notNull( statement, "stmt" );
        // JDBC parameter indexes start at 1, so 0 or a negative index is rejected.
        Validators.greaterThanOrEqual( index, "index", 1 );
        Validators.notNull( parameter, "parameter" );

        // The parameter's own type is mapped to a java.sql.Types code; only the REF_CURSOR code
        // takes the Oracle path.
        final int sqlType = toSqlType( parameter.getParameterType() );
        if ( sqlType == Types.REF_CURSOR )
        {
            // Only a CallableStatement can register OUT parameters; for a plain PreparedStatement
            // a warning is logged and nothing is bound at this index.
            if ( statement instanceof CallableStatement )
                try
                {
                    ( (CallableStatement) statement ).registerOutParameter( index, ORACLE_SYS_CURSOR );
                } catch ( SQLException ex )
                {
                    // A failed registration is rethrown as the unchecked DbException.
                    throw new DbException( ex );
                }
            else
                logger.warn( "statement does not support out parameter[{}]", index );
        } else
        {
            super.addParameter( statement, index, parameter );
        }

    }

}
