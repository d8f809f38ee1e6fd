/*
 * Resolves datasource ids to pooled JDBC datasources and lists the ids that exist. Each datasource
 * is built from an XML descriptor file in the datasources folder under the spagic.home system
 * property. A datasource is built once per id and cached in memory, and later lookups reuse it.
 * The descriptor file must still exist for a lookup to succeed, because the file check runs before
 * the cache is consulted.
 */
package org.lanrovo.datasource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The datasources are the descriptor files that DeployResourceService writes:
 * one &lt;id&gt;.ds file each in ${spagic.home}/datasources.
 */
public class DataSourceManager implements IDataSourceManager {

	private static final String EXTENSION=".ds";

	private final Map<String, DataSource> dataSources=new HashMap<String, DataSource>();

	private File getDatasourcesFolder() {
		return new File(System.getProperty("spagic.home")+File.separator+"datasources");
	}

	/**
	 * Synchronized so that two concurrent lookups of one new id cannot each build and cache a
	 * separate pool.
	 */
	public synchronized javax.sql.DataSource getDataSource(String id) throws Exception {
		File folder=getDatasourcesFolder();
		// For the id ../outside the file resolves to outside.ds beside the folder, so the parent
		// check below rejects it.
		File f=new File(folder, id+EXTENSION);
		// only a descriptor that lies in the folder itself is registered
		if (!f.isFile() || !f.getCanonicalFile().getParentFile().equals(folder.getCanonicalFile())) {
			throw new IllegalArgumentException("No datasource registered with id "+id);
		}
		DataSource ds=dataSources.get(id);
		if (ds==null) {
			Element root=new SAXReader().read(f).getRootElement();
			ds=new DataSource();
			ds.setDriverClassName(getProperty(root, "driverClassName"));
			ds.setUrl(getProperty(root, "url"));
			ds.setUsername(getProperty(root, "username"));
			ds.setPassword(getProperty(root, "password"));
			dataSources.put(id, ds);
		}
		return ds;
	}

	private String getProperty(Element root, String name) {
		// The first property element whose name attribute matches wins; a property with no such
		// element yields null.
		for (Element property : root.elements("property")) {
			if (name.equals(property.attributeValue("name"))) {
				return property.attributeValue("value");
			}
		}
		return null;
	}

	public Set<String> getRegisteredDatasourcesIDs() {
		Set<String> ids=new TreeSet<String>();
		File[] files=getDatasourcesFolder().listFiles();
		// listFiles returns null when the folder does not exist yet, which gives an empty set.
		if (files!=null) {
			for (File f : files) {
				if (f.isFile() && f.getName().endsWith(EXTENSION)) {
					// orders.ds becomes orders; the TreeSet keeps the ids sorted.
					ids.add(f.getName().substring(0, f.getName().length()-EXTENSION.length()));
				}
			}
		}
		return ids;
	}
}
