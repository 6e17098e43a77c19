// Stand-in for the app's registration server (async-gcm/regist-gcm, not here): a small HTTP server
// on loopback that keeps and prints each JSON body posted to that path and answers 200.
package jp.co.syrirex.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegistrationServerStandIn {
	private static final String PATH = "/async/async-gcm/regist-gcm";

	private final HttpServer mServer;
	public final List<String> bodies = new CopyOnWriteArrayList<String>();

	/** Starts on a free loopback port and points Const's REGIST_URL and UNREGISTURL settings at it. */
	public RegistrationServerStandIn() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext(PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				ByteArrayOutputStream aBody = new ByteArrayOutputStream();
				InputStream aIn = exchange.getRequestBody();
				byte[] aBuffer = new byte[4096];
				for (int n; (n = aIn.read(aBuffer)) > 0;) {
					aBody.write(aBuffer, 0, n);
				}
				String aJson = aBody.toString("UTF-8");
				bodies.add(aJson);
				System.out.println("Registration server received " + exchange.getRequestMethod() + " " + aJson);
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		mServer.start();
		String aUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
		System.setProperty("jp.co.syrirex.push.REGIST_URL", aUrl);
		System.setProperty("jp.co.syrirex.push.UNREGISTURL", aUrl);
	}

	public void stop() {
		mServer.stop(0);
	}
}
