package org.lanrovo.datasource;

import java.util.Set;

import javax.sql.DataSource;

public interface IDataSourceManager {

	/** @throws Exception when no datasource with this id is registered */
	DataSource getDataSource(String id) throws Exception;

	Set<String> getRegisteredDatasourcesIDs();
}
