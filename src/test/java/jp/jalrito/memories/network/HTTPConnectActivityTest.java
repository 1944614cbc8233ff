/*
 * Runs HTTPConnectActivity against a local mock server. Blocking GET and POST return the body or
 * null. Asynchronous requests report to the engine through GetRequestEnd with an error type, send
 * id, status, body and length. Downloads write files or report progress, completion and errors.
 * Each test clears engine records and starts a fresh server, and because async results arrive on
 * the main looper, awaitEngine pumps it until enough engine calls exist. Custom headers, the
 * one-shot Authorization value, the network check and OpenUrl are covered too.
 */
package jp.jalrito.memories.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.jalrito.engine.Engine;
import jp.jalrito.memories.MainActivity;
import jp.jalrito.memories.network.HTTPConnectActivity.Network_ErrorType;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HTTPConnectActivityTest {
	private final MockWebServer server = new MockWebServer();
	private HTTPConnectActivity activity;

	@Before
	public void setUp() throws Exception {
		Engine.clear();
		server.start();
		activity = Robolectric.buildActivity(HTTPConnectActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	/** A URL on this machine where nothing listens. */
	private static String deadUrl() throws Exception {
		// Binding a server and then shutting it down leaves a URL whose port no longer accepts
		// connections, which the activity must treat as a failure.
		MockWebServer dead = new MockWebServer();
		dead.start();
		String url = dead.url("/gone").toString();
		dead.shutdown();
		return url;
	}

	/** Lets the main looper run until the engine got count calls of that name. */
	private static List<Object[]> awaitEngine(String name, int count) throws Exception {
		// A 20-second ceiling turns a missing callback into a failed assertion instead of a hung
		// test.
		long end = System.currentTimeMillis() + 20000;
		while (Engine.calls(name).size() < count) {
			assertTrue(name + " not reached", System.currentTimeMillis() < end);
			// Running queued main-looper messages lets results be delivered; the short sleep gives
			// worker threads time to post them.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return Engine.calls(name);
	}

	@Test
	public void blockingRequestsReturnTheBodyOrNull() throws Exception {
		server.enqueue(new MockResponse().setBody("got"));
		server.enqueue(new MockResponse().setBody("posted"));
		assertEquals("got", activity.GetRequest(server.url("/g").toString()));
		assertEquals("posted", activity.PostRequest(server.url("/p").toString(), "a=1"));
		// The first recorded request is the GET; it is discarded so the next one is the POST with
		// its form body.
		server.takeRequest();
		assertEquals("a=1", server.takeRequest().getBody().readUtf8());

		// A refused connection makes both blocking calls return null rather than throw.
		assertNull(activity.GetRequest(deadUrl()));
		assertNull(activity.PostRequest(deadUrl(), "a=1"));

		// A body that the connection cuts short is a failure, not a shorter answer.
		server.enqueue(new MockResponse().setBody("the whole body").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
		assertNull(activity.GetRequest(server.url("/cut").toString()));
	}

	@Test
	public void asyncRequestsReachGetRequestEndWithTheirMethodsAndHeaders() throws Exception {
		// On create the activity registers itself with the engine as the network object.
		assertEquals(activity, Engine.registered.get("SetNetworkJavaObject"));
		for (int i = 0; i < 5; i++) {
			server.enqueue(new MockResponse().setBody("body" + i));
		}
		byte[] param = "p=1".getBytes(StandardCharsets.UTF_8);
		// Headers come as one string in which names and values alternate, separated by #,#; here
		// that gives X-Game and X-Ver.
		activity.GetRequest_Async(server.url("/get").toString(), 11, "X-Game#,#memories#,#X-Ver#,#2");
		// Waiting for the GET keeps it the first recorded request and the first result; the other
		// four are not ordered, so their bodies are matched by method below.
		awaitEngine("GetRequestEnd", 1);
		activity.PostRequest_Async(server.url("/post").toString(), param, 12, "");
		activity.PutRequest_Async(server.url("/put").toString(), param, 13, "");
		activity.PatchRequest_Async(server.url("/patch").toString(), param, 14, "");
		activity.DeleteRequest_Async(server.url("/delete").toString(), 15, "");
		List<Object[]> ends = awaitEngine("GetRequestEnd", 5);

		// GetRequestEnd arguments after the name: [1] error type, [3] send id, [4] status, [5]
		// body bytes and [6] length, which is 5 for the five bytes of body0.
		Object[] get = ends.get(0);
		assertEquals(Network_ErrorType.Succeed.ordinal(), get[1]);
		assertEquals(11, get[3]);
		assertEquals(200, get[4]);
		assertArrayEquals("body0".getBytes(StandardCharsets.UTF_8), (byte[]) get[5]);
		assertEquals(5, get[6]);
		RecordedRequest request = server.takeRequest();
		assertEquals("GET", request.getMethod());
		assertEquals("memories", request.getHeader("X-Game"));
		assertEquals("2", request.getHeader("X-Ver"));

		Map<String, String> bodies = new HashMap<String, String>();
		for (int i = 0; i < 4; i++) {
			request = server.takeRequest();
			bodies.put(request.getMethod(), request.getBody().readUtf8());
		}
		assertEquals("p=1", bodies.get("POST"));
		assertEquals("p=1", bodies.get("PUT"));
		assertEquals("p=1", bodies.get("PATCH"));
		// DELETE is sent without a body, so its recorded body is empty.
		assertEquals("", bodies.get("DELETE"));
	}

	@Test
	public void statusesAndFailuresMapToErrorTypes() throws Exception {
		// 204, 404, 500 and a refused connection map to Succeed, NotFound, Failed and TimeOut,
		// with the loop index as send id.
		server.enqueue(new MockResponse().setResponseCode(204));
		server.enqueue(new MockResponse().setResponseCode(404));
		server.enqueue(new MockResponse().setResponseCode(500));
		String[] urls = { server.url("/a").toString(), server.url("/b").toString(), server.url("/c").toString(), deadUrl() };
		int[] types = { Network_ErrorType.Succeed.ordinal(), Network_ErrorType.NotFound.ordinal(),
				Network_ErrorType.Failed.ordinal(), Network_ErrorType.TimeOut.ordinal() };
		for (int i = 0; i < urls.length; i++) {
			activity.GetRequest_Async(urls[i], i, "");
			// Each result is awaited before the next request so the results stay in the same order
			// as the expected types.
			Object[] end = awaitEngine("GetRequestEnd", i + 1).get(i);
			assertEquals(types[i], end[1]);
			assertEquals(i, end[3]);
		}
		// A 204 response has no body, so the reported length is 0.
		assertEquals(0, Engine.calls("GetRequestEnd").get(0)[6]);
		// The real status is passed on even when the type is a failure.
		assertEquals(404, Engine.calls("GetRequestEnd").get(1)[4]);
	}

	@Test
	public void authorizationGoesWithTheNextRequestOnly() throws Exception {
		byte[] secret = "secret".getBytes(StandardCharsets.UTF_8), text = "GET /x".getBytes(StandardCharsets.UTF_8);
		// The header gives the token as id, the nonce prefixed by the timestamp, the timestamp
		// itself and a Base64 HMAC-SHA256 of the text under the secret, which is recomputed below
		// from the same inputs.
		String value = activity.CreateAuthorizationString("n1", "/x", "GET", "host", "80", secret, "token", text, 1700L);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret, "HmacSHA256"));
		String sig = Base64.encodeToString(mac.doFinal(text), Base64.NO_WRAP);
		assertEquals("MAC id=\"token\", nonce=\"1700:n1\", ts=\"1700\", mac=\"" + sig + "\"", value);

		// Of two requests, only the first one after CreateAuthorizationString carries the header.
		server.enqueue(new MockResponse());
		server.enqueue(new MockResponse());
		activity.GetRequest_Async(server.url("/x").toString(), 1, "");
		awaitEngine("GetRequestEnd", 1);
		activity.GetRequest_Async(server.url("/x").toString(), 2, "");
		awaitEngine("GetRequestEnd", 2);
		assertEquals(value, server.takeRequest().getHeader("Authorization"));
		assertNull(server.takeRequest().getHeader("Authorization"));
	}

	@Test
	public void fileDownloadsWriteTheFileAndReportToTheEngine() throws Exception {
		// MainActivity is built so that LocalData_Path and its tmp folder exist for the async
		// download.
		Robolectric.buildActivity(MainActivity.class).setup();
		server.enqueue(new MockResponse().setBody("file-data"));
		File out = new File(activity.getFilesDir(), "blocking.bin");
		activity.FileDownload(server.url("/blocking.bin").toString(), out.getPath());
		assertEquals("file-data", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));

		server.enqueue(new MockResponse().setBody("async-data"));
		// With a null destination the download's bytes go to the engine, and no async.bin may
		// remain under tmp afterwards.
		activity.FileDownload_Async(server.url("/files/async.bin?v=1").toString(), null, 21, "", 1);
		// FileDownload_Async only starts DownloadService; the test takes that intent and runs the
		// service's work itself on this thread.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
		// Idling the looper delivers the progress and completion the service posted.
		shadowOf(Looper.getMainLooper()).idle();

		Object[] progress = Engine.calls("FileReciveProgress").get(0);
		// Progress arguments: 100, then 10 and 10 for the ten bytes of async-data, then send id 21
		// and 10 again.
		assertArrayEquals(new Object[] { "FileReciveProgress", 100, 10, 10, 21, 10 }, progress);
		Object[] complete = Engine.calls("FileReciveComplete").get(0);
		assertEquals(21, complete[1]);
		assertArrayEquals("async-data".getBytes(StandardCharsets.UTF_8), (byte[]) complete[2]);
		assertFalse(new File(MainActivity.LocalData_Path + "/tmp/async.bin").exists());

		// A refused connection reports FileReciveError with the send id and TimeOut, and the test
		// reads it without idling the looper.
		activity.FileDownload_Async(deadUrl(), null, 22, "", 0);
		intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
		assertArrayEquals(new Object[] { "FileReciveError", 22, Network_ErrorType.TimeOut.ordinal() },
				Engine.calls("FileReciveError").get(0));
	}

	@Test
	public void networkStateAndOpenUrl() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network makes isConnectNetwork true; with no active network it is
		// false.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(activity.isConnectNetwork());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(activity.isConnectNetwork());

		activity.OpenUrl("https://example.com/page");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/page", intent.getDataString());
	}
}
