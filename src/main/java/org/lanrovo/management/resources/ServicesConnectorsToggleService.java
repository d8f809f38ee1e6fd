/*
 * Flips the running state of one service or connector named by id. run parses the request
 * envelope, uses the text of its first payload element directly as the spagic.id, and finds the
 * matching ISpagicService references. It stops the first one if it is started and starts it
 * otherwise. The reply is a serialized response element holding the new state: 1 for started, 0
 * for stopped, or -1 when nothing matched or the service object was unavailable.
 */
package org.lanrovo.management.resources;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.osgi.framework.ServiceReference;
import org.lanrovo.core.BaseSpagicService;
import org.lanrovo.core.ISpagicService;
import org.lanrovo.nmr.api.Exchange;
import org.lanrovo.nmr.api.Message;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ServicesConnectorsToggleService extends BaseSpagicService {
	
	@Override
	public boolean run(Exchange exchange, Message in, Message out)
			throws Exception {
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
		
		// Unlike the status service, the payload text is not parsed as XML. The whole text,
		// whitespace included, is the id.
		String serviceId = payload.getElementsByTagName("payload").item(0).getTextContent();
		
		String newStatus = "-1";
		
		StringBuilder filter = new StringBuilder();
		// No SPAGIC_TYPE clause is added, so the id can match both services and connectors. An id
		// of a(b is sent as (spagic.id=a\(b).
		filter.append("(&(objectClass=org.lanrovo.core.ISpagicService)(spagic.id=");
		filter.append(escapeFilterValue(serviceId));
		filter.append("))");

		ServiceReference[] services = context.getBundleContext().getServiceReferences(null, filter.toString());
		
		if(services!=null&&services.length>0){
			
			// If several references match, only the first in the returned array is toggled. The
			// ungetService below releases it even when the service object is null.
			ISpagicService iss = (ISpagicService) context.getBundleContext().getService(services[0]);
			
			if(iss!=null){
				if(iss.isStarted()){
					iss.stop();
					newStatus = "0";
				}else{
					iss.start();
					newStatus = "1";
				}
			}
			context.getBundleContext().ungetService(services[0]);
		}
		
		Document response = db.newDocument();
		Element responseRoot = response.createElement("response");
		response.appendChild(responseRoot);
	
		responseRoot.setTextContent(newStatus);
		

		Source source = new DOMSource(responseRoot);

		StringWriter stringWriter = new StringWriter();
		Result result = new StreamResult(stringWriter);
	
		TransformerFactory tfactory = TransformerFactory.newInstance();
		Transformer transformer;
		transformer = tfactory.newTransformer();

		transformer.transform(source, result);
		
		out.setBody(stringWriter.getBuffer().toString());
		return true;
	}

	// escapes the characters that have a meaning in an OSGi filter
	private static String escapeFilterValue(String value) {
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
