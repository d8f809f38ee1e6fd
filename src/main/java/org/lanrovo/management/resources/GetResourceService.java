/*
 * Answers a request with the datasources the injected manager has registered, as a DATASOURCES
 * document with one DATASOURCE element per id. The manager reference uses the same set and
 * compareAndSet-based unset pattern as the deploy service, and it must be set before run is
 * called.
 */
package org.lanrovo.management.resources;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.sql.DataSource;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.lanrovo.core.BaseSpagicService;
import org.lanrovo.datasource.IDataSourceManager;
import org.lanrovo.nmr.api.Exchange;
import org.lanrovo.nmr.api.Message;

public class GetResourceService extends BaseSpagicService {
	
	protected final AtomicReference<IDataSourceManager> datasourceManager=new AtomicReference<IDataSourceManager>(null);

	public IDataSourceManager getDataSourceManager() {
		return datasourceManager.get();
	}
	
	public void setDataSourceManager(IDataSourceManager dsm) {
		datasourceManager.set(dsm);
	}
	
	public void unsetDataSourceManager(IDataSourceManager dsManager) {
		datasourceManager.compareAndSet(dsManager, null);
	}

	public boolean run(Exchange exchange, Message in, Message out) throws Exception {
		Document doc=DocumentHelper.createDocument();
		Element rootElement=doc.addElement("DATASOURCES");
		Set<String> ids=this.getDataSourceManager().getRegisteredDatasourcesIDs();
		DataSource ds=null;
		for (String id:ids) {
			ds=this.getDataSourceManager().getDataSource(id);
			Element dsElement=rootElement.addElement("DATASOURCE");
			dsElement.addAttribute("name", id);
			// Only this project's DataSource type exposes connection details, so other DataSource
			// implementations get just the name attribute. The driver, user, url and password
			// attribute names are the ones DeployResourceService reads from its DATASOURCE input.
			if (ds instanceof org.lanrovo.datasource.DataSource) {
				dsElement.addAttribute("driver", ((org.lanrovo.datasource.DataSource)ds).getDriverClassName());
				dsElement.addAttribute("user", ((org.lanrovo.datasource.DataSource)ds).getUsername());
				dsElement.addAttribute("url", ((org.lanrovo.datasource.DataSource)ds).getUrl());
				dsElement.addAttribute("password", ((org.lanrovo.datasource.DataSource)ds).getPassword());
			}
		}	
		out.setBody(doc.asXML());
		return true;
	}

}
