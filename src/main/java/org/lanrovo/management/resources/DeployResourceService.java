/*
 * Deploys datasources described in an incoming XML request. run takes each DATASOURCE element
 * under spagic:payload/DEPLOY_DATASOURCES and asks the injected manager for it.
 * getSpagicDSDescriptor turns the attributes of any element the manager does not return into
 * descriptor XML, and deployDSFile writes that XML as a .ds file under the spagic.home datasources
 * folder. The reply holds one DATASOURCE_DEPLOY_RESULT per input element, giving its status.
 */
package org.lanrovo.management.resources;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.dom4j.xpath.DefaultXPath;
import org.lanrovo.core.BaseSpagicService;
import org.lanrovo.datasource.IDataSourceManager;
import org.lanrovo.nmr.api.Exchange;
import org.lanrovo.nmr.api.Message;

public class DeployResourceService extends BaseSpagicService {
	
	protected final AtomicReference<IDataSourceManager> datasourceManager=new AtomicReference<IDataSourceManager>(null);

	public IDataSourceManager getDataSourceManager() {
		return datasourceManager.get();
	}
	
	public void setDataSourceManager(IDataSourceManager dsm) {
		datasourceManager.set(dsm);
	}
	
	/**
	 * Clears the reference only if it still holds this same manager, so removing an old manager
	 * after a newer one was set leaves the newer one in place.
	 */
	public void unsetDataSourceManager(IDataSourceManager dsManager) {
		datasourceManager.compareAndSet(dsManager, null);
	}

	public boolean run(Exchange exchange, Message in, Message out) throws Exception {
		// external entities are not resolved in the incoming request
		SAXReader reader=new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc=reader.read(new StringReader((String) in.getBody()));
		
		Document responseDoc=DocumentHelper.createDocument();
		Element rootResponse=responseDoc.addElement("DEPLOYMENT_RESULT");
		
		Map <String, String> namespaces=new HashMap<String, String>();
		namespaces.put("spagic", "urn:eng:spagic");
		
		// The path is relative to the document node, so it matches only when the root element is
		// payload in the urn:eng:spagic namespace.
		XPath xPathExpression = new DefaultXPath("spagic:payload/DEPLOY_DATASOURCES/DATASOURCE");
		xPathExpression.setNamespaceURIs(namespaces);
		
		List<Node> nodes=xPathExpression.selectNodes(doc);
		
		for (Node n:nodes) {
			String id=n.valueOf("@name");
			Element rNode=rootResponse.addElement("DATASOURCE_DEPLOY_RESULT");
			rNode.addAttribute("name", id);
			
			try {
				// throws when no datasource with this id is registered
				datasourceManager.get().getDataSource(id);
				rNode.addAttribute("status", "already_deployed");
			} catch (Exception e) {
				// Any exception from the lookup leads here, not only a missing id. The status then
				// reports whether the file write succeeded, not whether the manager has loaded the
				// datasource.
				boolean result=deployDSFile(id, getSpagicDSDescriptor(id, n));
				if (result) {
					rNode.addAttribute("status", "successfully_deployed");
				} else {
					rNode.addAttribute("status", "not_deployed");
				}
			}
			
			
		}
		
		out.setBody(responseDoc.asXML());
		return true;
	}
	
	public String getSpagicDSDescriptor(String id, Node n) {
		StringBuffer sb=new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<spagic:ds ");
		sb.append("    xmlns:spagic=\"urn:org:lanrovo\"");
		sb.append("     xmlns=\"urn:org:lanrovo\"");
		sb.append("    id=\""+StringEscapeUtils.escapeXml(id)+"\">");
		sb.append("<property name=\"driverClassName\" value=\""+StringEscapeUtils.escapeXml(n.valueOf("@driver"))+"\"/>");
		sb.append("<property name=\"url\" value=\""+StringEscapeUtils.escapeXml(n.valueOf("@url"))+"\"/>");
		sb.append("<property name=\"username\" value=\""+StringEscapeUtils.escapeXml(n.valueOf("@user"))+"\"/>");
		sb.append("<property name=\"password\" value=\""+StringEscapeUtils.escapeXml(n.valueOf("@password"))+"\"/>");
		sb.append("</spagic:ds>\n");
		return sb.toString();
	}
	
	public boolean deployDSFile(String id, String xml) {
		try {
			String home=System.getProperty("spagic.home");
			String datasourcesFolder=home+File.separator+"datasources";
			checkOrCreateFolder(datasourcesFolder);
			
			File f=new File(datasourcesFolder+File.separator+id+".ds");
			String basePath=new File(datasourcesFolder).getCanonicalPath()+File.separator;
			// Canonical paths resolve .. segments, so an id such as ../x lands outside the
			// datasources folder and is refused. The trailing separator on basePath stops a
			// sibling folder such as datasourcesX from passing the prefix test.
			if (!f.getCanonicalPath().startsWith(basePath)) {
				return false;
			}
			PrintWriter pw=new PrintWriter(new FileWriter(f));
			pw.print(xml);
			pw.flush();
			pw.close();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
	
	private void checkOrCreateFolder(String fName) throws Exception {
		File f=new File(fName+File.separator);
		if (!f.exists()) 
			f.mkdirs();
	}
}
