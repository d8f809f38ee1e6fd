/*
 * Reports whether the requested services and connectors are started. run parses the request
 * envelope, takes the text of its first payload element as escaped XML, parses that again and
 * collects the ids in its sid and cid elements. Each id list becomes an OSGi filter, and the
 * matching references are indexed by their spagic.id property. createResult looks each requested
 * id up in these maps and asks the service for its state. The result is serialized and placed as
 * escaped text inside a response element, which is serialized again as the reply body.
 */
package org.lanrovo.management.resources;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringEscapeUtils;
import org.osgi.framework.ServiceReference;
import org.lanrovo.core.BaseSpagicService;
import org.lanrovo.core.ISpagicService;
import org.lanrovo.nmr.api.Exchange;
import org.lanrovo.nmr.api.Message;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ServicesConnectorsStatusService extends BaseSpagicService {

	@Override
	public boolean run(Exchange exchange, Message in, Message out) throws Exception {
		String s = (String) in.getBody();
	
		if(s==null){
			out.setBody("");
			return true;
		}
		
		InputSource inputSource = new InputSource();
		inputSource.setCharacterStream(new StringReader(s));

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities are not resolved in the incoming request
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder db = factory.newDocumentBuilder();
		Document payload = db.parse(inputSource);
		// The payload carries a second document as escaped text, so it is unescaped and fed
		// through the same builder. At least one payload element is required.
		inputSource.setCharacterStream(new StringReader(StringEscapeUtils.unescapeXml(payload.getElementsByTagName("payload").item(0).getTextContent() )));
	
		
	
		Document res = db.parse(inputSource);
	
		if(res==null){
			out.setBody("");
			return true;
		}
		
		//-----services------
		StringBuilder filter = new StringBuilder();
		filter.append("(&(objectClass=org.lanrovo.core.ISpagicService)(SPAGIC_TYPE=SPAGIC_SERVICE)");
		NodeList sListStatus = res.getElementsByTagName("sid");
		int max = sListStatus.getLength();

		// Without any sid the OR clause is left out and the filter matches every service of this
		// type, though createResult then reports nothing, since it only walks the requested ids.
		// With sids a and b the filter reads
		// (&(objectClass=org.lanrovo.core.ISpagicService)(SPAGIC_TYPE=SPAGIC_SERVICE)(|(spagic.id=a)(spagic.id=b))).
		if(max>0){
			filter.append("(|");
			for(int i=0; i<max; i++){
				filter.append("(spagic.id=");
				filter.append(escapeFilterValue(sListStatus.item(i).getTextContent()));
				filter.append(")");
			}
			filter.append(")");
		}
	
		filter.append(")");
	
		ServiceReference[] services = context.getBundleContext().getServiceReferences(null, filter.toString());
		// getServiceReferences returns null, not an empty array, when nothing matches.
		max = services == null ? 0 : services.length;
	
		Map<String, ServiceReference> serviceMap = new HashMap<String, ServiceReference>(max);
	
		for(int i=0; i<max; i++){
			// If two references share a spagic.id, the later one replaces the earlier one in the
			// map.
			serviceMap.put((String) services[i].getProperty("spagic.id"), services[i]);
		}
	
	
	
		//-----connectors------
		filter.delete(0, filter.length());
		// The builder is cleared and reused for the connector filter, which is built the same way
		// from the cid elements.
		filter.append("(&(objectClass=org.lanrovo.core.ISpagicService)(SPAGIC_TYPE=SPAGIC_CONNECTOR)");
		NodeList cListStatus = res.getElementsByTagName("cid");
		max = cListStatus.getLength();

	
		if(max>0){
			filter.append("(|");
			for(int i=0; i<max; i++){
				filter.append("(spagic.id=");
				filter.append(escapeFilterValue(cListStatus.item(i).getTextContent()));
				filter.append(")");
			}
			filter.append(")");
		}

		filter.append(")");

	
		services = context.getBundleContext().getServiceReferences(null, filter.toString());
		max = services == null ? 0 : services.length;
	
		Map<String, ServiceReference> connectorMap = new HashMap<String, ServiceReference>(max);
	
		for(int i=0; i<max; i++){
			connectorMap.put((String) services[i].getProperty("spagic.id"), services[i]);
		}
	
		Source source = new DOMSource(createResult(db, sListStatus, cListStatus, serviceMap, connectorMap ));

		StringWriter stringWriter = new StringWriter();
		Result result = new StreamResult(stringWriter);
	
		TransformerFactory tfactory = TransformerFactory.newInstance();
		Transformer transformer;
		transformer = tfactory.newTransformer();

		transformer.transform(source, result);

	
		Document response = db.newDocument();
		Element responseRoot = response.createElement("response");
		response.appendChild(responseRoot);
	
		// setTextContent escapes the serialized result, so the reply carries it as text that the
		// caller must unescape, mirroring how the request payload arrived.
		responseRoot.setTextContent(stringWriter.getBuffer().toString());

		source = new DOMSource(responseRoot);

		stringWriter = new StringWriter();
		result = new StreamResult(stringWriter);
	
		tfactory = TransformerFactory.newInstance();
		
		transformer = tfactory.newTransformer();
		transformer.transform(source, result);

	
		out.setBody(stringWriter.getBuffer().toString());
		return true;
	}
    
	/**
	 * Emits rslt with svcs and cnts children, holding one svc or cnt per requested id in request
	 * order. Status is -1 when no reference matched or the service object is unavailable, 1 when
	 * started and 0 when stopped. Each ungetService balances a getService so the usage count is
	 * released.
	 */
	private Document createResult(DocumentBuilder db, NodeList sListStatus, NodeList cListStatus, Map<String, ServiceReference> serviceMap, Map<String, ServiceReference> connectorMap) throws DOMException, Exception {
		Document result = db.newDocument();
		Element root = result.createElement("rslt");
		result.appendChild(root);
	
		Element svcs = result.createElement("svcs");
		root.appendChild(svcs);
	
		int max = sListStatus.getLength();
		for(int i=0; i<max; i++){
			String id = sListStatus.item(i).getTextContent();
			Element svc = result.createElement("svc");
			svc.setAttribute("id", id);
		
			ServiceReference s = serviceMap.get(id);
		
			if(s==null){
				svc.setAttribute("status", "-1");
			}else{
			
				ISpagicService iss = (ISpagicService) context.getBundleContext().getService(s);
			
				svc.setAttribute("status", iss==null?"-1":((iss.isStarted())?"1":"0"));
				context.getBundleContext().ungetService(s);
			}
		
			svcs.appendChild(svc);

		}
	
		Element cnts = result.createElement("cnts");
		root.appendChild(cnts);
	
		max = cListStatus.getLength();
		for(int i=0; i<max; i++){
			String id = cListStatus.item(i).getTextContent();
			Element cnt = result.createElement("cnt");
			cnt.setAttribute("id", id);
		
		
			ServiceReference s = connectorMap.get(id);
		
			if(s==null){
				cnt.setAttribute("status", "-1");
			}else{
				ISpagicService iss = (ISpagicService) context.getBundleContext().getService(s);
			
				cnt.setAttribute("status", iss==null?"-1":((iss.isStarted())?"1":"0"));
				context.getBundleContext().ungetService(s);
			}
		
			cnts.appendChild(cnt);
		}
	
		return result;
	}

	// escapes the characters that have a meaning in an OSGi filter
	private static String escapeFilterValue(String value) {
		// Backslash-escaping \, (, ) and * keeps an id from closing the clause or acting as a
		// wildcard. For example, a*b) becomes a\*b\). A null value is returned as null.
		if(value==null){
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for(char c : value.toCharArray()){
			if(c=='\\'||c=='('||c==')'||c=='*'){
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
