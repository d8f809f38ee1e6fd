/*
 * Starts an embedded OSGi framework and registers four management services in it, keyed by their
 * simple class names. Each service is also served at /<simple class name> on a localhost
 * HttpServer. ServiceHandler turns each request body into the in message for run and writes the
 * out message body back. A stopped service answers 503 and a thrown exception answers 500. Every
 * service gets the shared ServiceContext before it is registered, and it is started before its
 * HTTP context exists.
 */
package org.lanrovo.management;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.ServiceLoader;

import org.lanrovo.core.BaseSpagicService;
import org.lanrovo.core.ISpagicService;
import org.lanrovo.core.ServiceContext;
import org.lanrovo.datasource.DataSourceManager;
import org.lanrovo.management.resources.DeployResourceService;
import org.lanrovo.management.resources.GetResourceService;
import org.lanrovo.management.resources.ServicesConnectorsStatusService;
import org.lanrovo.management.resources.ServicesConnectorsToggleService;
import org.lanrovo.nmr.api.Exchange;
import org.lanrovo.nmr.api.Message;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The program's start: an embedded OSGi framework in which the management services are
 * registered, each served over HTTP at /&lt;spagic.id&gt;.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		// The port comes from the first argument and defaults to 8080; a non-numeric argument
		// throws NumberFormatException.
		HttpServer server=start(args.length>0 ? Integer.parseInt(args[0]) : 8080);
		// Reads the bound port back, so a start with port 0 prints the port actually chosen.
		System.out.println("Listening on http://localhost:"+server.getAddress().getPort()+"/");
	}

	/** Starts the runtime and serves its services on the port, 0 for a free one. */
	public static HttpServer start(int port) throws Exception {
		Map<String, String> config=new HashMap<String, String>();
		// Each start uses a fresh temporary storage directory, cleaned on first init, so no bundle
		// state carries over between runs.
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("spagic-osgi").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Takes the first FrameworkFactory on the classpath; if there is none, next() throws
		// NoSuchElementException.
		Framework framework=ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext bundleContext=framework.getBundleContext();
		ServiceContext context=new ServiceContext(bundleContext);

		// One manager is shared by listing and deploying, so both use the same cache of built
		// datasources.
		DataSourceManager dataSourceManager=new DataSourceManager();
		GetResourceService getResourceService=new GetResourceService();
		getResourceService.setDataSourceManager(dataSourceManager);
		DeployResourceService deployResourceService=new DeployResourceService();
		deployResourceService.setDataSourceManager(dataSourceManager);
		BaseSpagicService[] services={getResourceService, deployResourceService,
				new ServicesConnectorsStatusService(), new ServicesConnectorsToggleService()};

		HttpServer server=HttpServer.create(new InetSocketAddress("localhost", port), 0);
		for (BaseSpagicService service : services) {
			// The simple class name, for example GetResourceService, is both the spagic.id
			// property and the URL path /GetResourceService.
			String id=service.getClass().getSimpleName();
			service.setContext(context);
			Hashtable<String, String> properties=new Hashtable<String, String>();
			properties.put("spagic.id", id);
			properties.put("SPAGIC_TYPE", "SPAGIC_SERVICE");
			bundleContext.registerService(ISpagicService.class.getName(), service, properties);
			service.start();
			server.createContext("/"+id, new ServiceHandler(service));
		}
		server.start();
		return server;
	}

	/** Hands the request body to the service as its in message and answers its out message. */
	private static class ServiceHandler implements HttpHandler {

		private final BaseSpagicService service;

		ServiceHandler(BaseSpagicService service) {
			this.service=service;
		}

		public void handle(HttpExchange http) throws IOException {
			String body=read(http.getRequestBody());
			Message in=new Message();
			// An empty request body reaches run as a null in body, not as an empty string.
			in.setBody(body.length()==0 ? null : body);
			Message out=new Message();
			int code=200;
			String answer;
			// The started flag is checked on each request, so stopping a service makes later calls
			// answer 503 without reaching run.
			if (!service.isStarted()) {
				code=503;
				answer="service stopped";
			} else {
				try {
					service.run(new Exchange(), in, out);
					// String.valueOf turns a null out body or a null exception message into the
					// text null.
					answer=String.valueOf(out.getBody());
				} catch (Exception e) {
					code=500;
					answer=String.valueOf(e.getMessage());
				}
			}
			// The content length counts UTF-8 bytes, not characters: é is one character but two
			// bytes.
			byte[] bytes=answer.getBytes("UTF-8");
			http.sendResponseHeaders(code, bytes.length);
			OutputStream os=http.getResponseBody();
			os.write(bytes);
			os.close();
		}

		private static String read(InputStream is) throws IOException {
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			byte[] buffer=new byte[4096];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n=is.read(buffer))>0) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toString("UTF-8");
		}
	}
}
