/*
 * Lets a holder create a fresh DataSource on demand, with failures reported as SQLException.
 */
package com.talvazo.enterprise.gjc.spi.managed.ext;

import java.sql.SQLException;

import javax.sql.DataSource;

public interface RebuildableDataSource {
    
    /**
     * doCreateDataSource.
     * 
     * @return DataSource
     * @throws java.sql.SQLException SQLException
     */
    public DataSource doCreateDataSource() throws SQLException;
    
}
