/*
 * Named subclass of the commons-dbcp2 pooled BasicDataSource that adds no behaviour.
 */
package org.lanrovo.datasource;

import org.apache.commons.dbcp2.BasicDataSource;

public class DataSource extends BasicDataSource {
}
