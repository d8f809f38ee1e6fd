/*
 * Starts the program once on a free port, with spagic.home pointing to a temporary folder. The
 * tests then drive the four services over HTTP: deploying writes descriptors, GetResourceService
 * lists them, and the status and toggle services report and flip a service's started state. Every
 * test shares one server and one home folder, so each test deploys different names (orders, stock,
 * crm, twice). The toggle test also restores the service it stops. One test starts its own OSGi
 * framework and calls the status and toggle services directly, to check that they release every
 * service reference they obtain.
 */
package org.lanrovo.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Scanner;
import java.util.ServiceLoader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lanrovo.core.BaseSpagicService;
import org.lanrovo.core.ISpagicService;
import org.lanrovo.core.ServiceContext;
import org.lanrovo.management.resources.GetResourceService;
import org.lanrovo.management.resources.ServicesConnectorsStatusService;
import org.lanrovo.management.resources.ServicesConnectorsToggleService;
import org.lanrovo.nmr.api.Exchange;
import org.lanrovo.nmr.api.Message;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import com.sun.net.httpserver.HttpServer;

/** Runs the four services through the program's start, over HTTP. */
public class MainTest {

	@ClassRule
	public static TemporaryFolder home=new TemporaryFolder();

	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		// Set before the server starts, so every datasource lookup resolves under the temporary
		// root.
		System.setProperty("spagic.home", home.getRoot().getPath());
		// Port 0 lets the system pick a free port; call reads the real port back from the server
		// address.
		server=Main.start(0);
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void deployWritesADescriptorPerDatasource() throws Exception {
		String answer=deploy("orders", "stock");
		// Each name in one deploy request gets its own status entry in the answer.
		assertTrue(answer, answer.contains("name=\"orders\" status=\"successfully_deployed\""));
		assertTrue(answer, answer.contains("name=\"stock\" status=\"successfully_deployed\""));
		assertTrue(new File(home.getRoot(), "datasources/orders.ds").isFile());
		assertTrue(new File(home.getRoot(), "datasources/stock.ds").isFile());
	}

	@Test
	public void listReturnsTheDeployedDatasources() throws Exception {
		deploy("crm");
		String answer=call("GetResourceService", null, 200);
		// The deployed password is p&w"< and the listing is expected to escape &, the quote and <
		// the same way the deploy request did.
		assertTrue(answer, answer.contains("<DATASOURCE name=\"crm\" driver=\"org.h2.Driver\" user=\"sa\" url=\"jdbc:h2:mem:crm\" password=\"p&amp;w&quot;&lt;\"/>"));
	}

	@Test
	public void deployRefusesRepeatsAndNamesOutsideTheFolder() throws Exception {
		deploy("twice");
		// twice already exists from the line above, and ../outside would resolve outside the
		// datasources folder.
		String answer=deploy("twice", "../outside");
		assertTrue(answer, answer.contains("name=\"twice\" status=\"already_deployed\""));
		assertTrue(answer, answer.contains("name=\"../outside\" status=\"not_deployed\""));
		// ../outside.ds relative to datasources would land directly in the home root, so this
		// checks that nothing was written there.
		assertFalse(new File(home.getRoot(), "outside.ds").exists());
	}

	@Test
	public void statusReportsARegisteredService() throws Exception {
		// A registered, started service is expected to report status 1.
		assertTrue(status("sid", "GetResourceService").contains("id=\"GetResourceService\" status=\"1\""));
	}

	@Test
	public void toggleStopsAndStartsAService() throws Exception {
		// The toggle answer is expected to be the new state: 0 after stopping a running service.
		assertEquals("<response>0</response>", toggle("GetResourceService"));
		assertTrue(status("sid", "GetResourceService").contains("id=\"GetResourceService\" status=\"0\""));
		// With the flag off, ServiceHandler answers 503 without calling run.
		call("GetResourceService", null, 503);
		// Toggling back to 1 keeps GetResourceService usable by the other tests on the shared
		// server.
		assertEquals("<response>1</response>", toggle("GetResourceService"));
		assertTrue(status("sid", "GetResourceService").contains("id=\"GetResourceService\" status=\"1\""));
		call("GetResourceService", null, 200);
	}

	@Test
	public void unknownIdsAndRequestsWithoutBody() throws Exception {
		// Ids with no matching registration are expected to report -1 for both service and
		// connector lookups.
		assertTrue(status("sid", "Unknown").contains("<svc id=\"Unknown\" status=\"-1\"/>"));
		assertTrue(status("cid", "Unknown").contains("<cnt id=\"Unknown\" status=\"-1\"/>"));
		assertEquals("<response>-1</response>", toggle("Unknown"));
		// Without a body, run receives a null in body; the expected answer is empty, with code
		// 200.
		assertEquals("", call("ServicesConnectorsStatusService", null, 200));
		assertEquals("", call("ServicesConnectorsToggleService", null, 200));
	}

	@Test
	public void statusAndToggleReleaseTheServicesTheyGet() throws Exception {
		Map<String, String> config=new HashMap<String, String>();
		// Storage goes in a new temporary folder, so this framework does not clash with the one
		// Main started.
		config.put(Constants.FRAMEWORK_STORAGE, home.newFolder().getPath());
		Framework framework=ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		try {
			BundleContext bundleContext=framework.getBundleContext();
			// spagic.id equals the type, so each registration has a unique id and one of each
			// SPAGIC_TYPE exists.
			String[] types={"SPAGIC_SERVICE", "SPAGIC_CONNECTOR"};
			ServiceReference[] references=new ServiceReference[types.length];
			for (int i=0; i<types.length; i++) {
				Hashtable<String, String> properties=new Hashtable<String, String>();
				properties.put("spagic.id", types[i]);
				properties.put("SPAGIC_TYPE", types[i]);
				// These instances are never started, which is why both are expected to report
				// status 0 and why a toggle is expected to answer 1.
				references[i]=bundleContext.registerService(ISpagicService.class.getName(), new GetResourceService(), properties).getReference();
			}
			String ids="<ids><sid>SPAGIC_SERVICE</sid><cid>SPAGIC_CONNECTOR</cid></ids>";
			// The ids document is sent as escaped text inside the payload, in the same way the
			// status helper builds it.
			String status=run(new ServicesConnectorsStatusService(), bundleContext, "<payload>"+ids.replace("<", "&lt;").replace(">", "&gt;")+"</payload>");
			assertTrue(status, status.contains("id=\"SPAGIC_SERVICE\" status=\"0\"") && status.contains("id=\"SPAGIC_CONNECTOR\" status=\"0\""));
			assertTrue(run(new ServicesConnectorsToggleService(), bundleContext, "<payload>SPAGIC_SERVICE</payload>").contains("<response>1</response>"));
			// getUsingBundles returns null when no bundle holds the service, so these checks
			// confirm that both services ungot each reference.
			assertNull(references[0].getUsingBundles());
			assertNull(references[1].getUsingBundles());
		} finally {
			// Stopped in finally so that a failed assertion does not leave the framework running.
			framework.stop();
		}
	}

	/**
	 * Calls run directly with no HTTP and no start call, so the started flag plays no part here; a
	 * non-String out body would throw ClassCastException.
	 */
	private static String run(BaseSpagicService service, BundleContext bundleContext, String body) throws Exception {
		service.setContext(new ServiceContext(bundleContext));
		Message in=new Message();
		in.setBody(body);
		Message out=new Message();
		service.run(new Exchange(), in, out);
		return (String) out.getBody();
	}

	/**
	 * Names go unescaped into the name attribute, while the password is already written
	 * entity-escaped.
	 */
	private static String deploy(String... names) throws IOException {
		StringBuilder body=new StringBuilder("<spagic:payload xmlns:spagic=\"urn:eng:spagic\"><DEPLOY_DATASOURCES>");
		for (String name : names) {
			body.append("<DATASOURCE name=\""+name+"\" driver=\"org.h2.Driver\" url=\"jdbc:h2:mem:"+name+"\" user=\"sa\" password=\"p&amp;w&quot;&lt;\"/>");
		}
		return call("DeployResourceService", body.append("</DEPLOY_DATASOURCES></spagic:payload>").toString(), 200);
	}

	/**
	 * The ids document is escaped into the payload text, for example <sid>x</sid> becomes
	 * &lt;sid&gt;x&lt;/sid&gt;. The answer is unescaped so that assertions can match plain tags.
	 */
	private static String status(String element, String id) throws IOException {
		String ids="<ids><"+element+">"+id+"</"+element+"></ids>";
		return call("ServicesConnectorsStatusService", "<payload>"+ids.replace("<", "&lt;").replace(">", "&gt;")+"</payload>", 200)
				.replace("&lt;", "<").replace("&gt;", ">");
	}

	private static String toggle(String id) throws IOException {
		// Drops the XML declaration with a non-greedy match, so that the equality checks compare
		// only the response element.
		return call("ServicesConnectorsToggleService", "<payload>"+id+"</payload>", 200).replaceFirst("<\\?xml.*?\\?>", "");
	}

	private static String call(String service, String body, int expectedCode) throws IOException {
		HttpURLConnection connection=(HttpURLConnection) new URL("http://localhost:"+server.getAddress().getPort()+"/"+service).openConnection();
		// Without a body the request stays a GET; setDoOutput(true) makes HttpURLConnection send a
		// POST.
		if (body!=null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes("UTF-8"));
		}
		assertEquals(expectedCode, connection.getResponseCode());
		// For error codes getInputStream throws, so the body is read from the error stream
		// instead.
		InputStream is=expectedCode==200 ? connection.getInputStream() : connection.getErrorStream();
		// The \A delimiter makes the whole stream one token; an empty stream has no token and
		// yields the empty string.
		Scanner scanner=new Scanner(is, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}
}
