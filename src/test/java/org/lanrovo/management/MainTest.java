package org.lanrovo.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** Runs the four services through the program's start, over HTTP. */
public class MainTest {

	@ClassRule
	public static TemporaryFolder home=new TemporaryFolder();

	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("spagic.home", home.getRoot().getPath());
		server=Main.start(0);
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void deployWritesADescriptorPerDatasource() throws Exception {
		String answer=deploy("orders", "stock");
		assertTrue(answer, answer.contains("name=\"orders\" status=\"successfully_deployed\""));
		assertTrue(answer, answer.contains("name=\"stock\" status=\"successfully_deployed\""));
		assertTrue(new File(home.getRoot(), "datasources/orders.ds").isFile());
		assertTrue(new File(home.getRoot(), "datasources/stock.ds").isFile());
	}

	@Test
	public void listReturnsTheDeployedDatasources() throws Exception {
		deploy("crm");
		String answer=call("GetResourceService", null, 200);
		assertTrue(answer, answer.contains("<DATASOURCE name=\"crm\" driver=\"org.h2.Driver\" user=\"sa\" url=\"jdbc:h2:mem:crm\" password=\"p&amp;w&quot;&lt;\"/>"));
	}

	@Test
	public void deployRefusesRepeatsAndNamesOutsideTheFolder() throws Exception {
		deploy("twice");
		String answer=deploy("twice", "../outside");
		assertTrue(answer, answer.contains("name=\"twice\" status=\"already_deployed\""));
		assertTrue(answer, answer.contains("name=\"../outside\" status=\"not_deployed\""));
		assertFalse(new File(home.getRoot(), "outside.ds").exists());
	}

	@Test
	public void statusReportsARegisteredService() throws Exception {
		assertTrue(status("sid", "GetResourceService").contains("id=\"GetResourceService\" status=\"1\""));
	}

	@Test
	public void toggleStopsAndStartsAService() throws Exception {
		assertEquals("<response>0</response>", toggle("GetResourceService"));
		assertTrue(status("sid", "GetResourceService").contains("id=\"GetResourceService\" status=\"0\""));
		call("GetResourceService", null, 503);
		assertEquals("<response>1</response>", toggle("GetResourceService"));
		assertTrue(status("sid", "GetResourceService").contains("id=\"GetResourceService\" status=\"1\""));
		call("GetResourceService", null, 200);
	}

	@Test
	public void unknownIdsAndRequestsWithoutBody() throws Exception {
		assertTrue(status("sid", "Unknown").contains("<svc id=\"Unknown\" status=\"-1\"/>"));
		assertTrue(status("cid", "Unknown").contains("<cnt id=\"Unknown\" status=\"-1\"/>"));
		assertEquals("<response>-1</response>", toggle("Unknown"));
		assertEquals("", call("ServicesConnectorsStatusService", null, 200));
		assertEquals("", call("ServicesConnectorsToggleService", null, 200));
	}

	private static String deploy(String... names) throws IOException {
		StringBuilder body=new StringBuilder("<spagic:payload xmlns:spagic=\"urn:eng:spagic\"><DEPLOY_DATASOURCES>");
		for (String name : names) {
			body.append("<DATASOURCE name=\""+name+"\" driver=\"org.h2.Driver\" url=\"jdbc:h2:mem:"+name+"\" user=\"sa\" password=\"p&amp;w&quot;&lt;\"/>");
		}
		return call("DeployResourceService", body.append("</DEPLOY_DATASOURCES></spagic:payload>").toString(), 200);
	}

	private static String status(String element, String id) throws IOException {
		String ids="<ids><"+element+">"+id+"</"+element+"></ids>";
		return call("ServicesConnectorsStatusService", "<payload>"+ids.replace("<", "&lt;").replace(">", "&gt;")+"</payload>", 200)
				.replace("&lt;", "<").replace("&gt;", ">");
	}

	private static String toggle(String id) throws IOException {
		return call("ServicesConnectorsToggleService", "<payload>"+id+"</payload>", 200).replaceFirst("<\\?xml.*?\\?>", "");
	}

	private static String call(String service, String body, int expectedCode) throws IOException {
		HttpURLConnection connection=(HttpURLConnection) new URL("http://localhost:"+server.getAddress().getPort()+"/"+service).openConnection();
		if (body!=null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes("UTF-8"));
		}
		assertEquals(expectedCode, connection.getResponseCode());
		InputStream is=expectedCode==200 ? connection.getInputStream() : connection.getErrorStream();
		Scanner scanner=new Scanner(is, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}
}
