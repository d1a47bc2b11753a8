/*
 * Runs WebHookExecutor end to end against a JDK HttpServer on a free loopback port. Setup loads
 * offline service properties with a short backoff and a retry limit, and replaces the server
 * context with a proxy that returns one fixed environment. It also writes a small file as the
 * rendered document and starts the receiver. The receiver stores each request as a Call and
 * answers from the queued Answers. Each test queues answers, builds a definition with definition()
 * and runs it through execute(), then checks the recorded calls and the invocation's prepared web
 * hook and results collector.
 */
package com.lanrarix.service.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.webhook.defn.ImmutableWebHook.WebHookMethod;
import com.lanrarix.service.webhook.defn.ImmutableWebHookDefinition;
import com.lanrarix.service.webhook.defn.WebHookDefinition;
import com.lanrarix.service.webhook.defn.WebHookDefinitionParam;
import com.lanrarix.service.webhook.preparation.FieldSubstitutingValueProcessor;
import com.lanrarix.service.webhook.preparation.PrioritisedFieldLookup;
import com.lanrarix.service.webhook.preparation.WebHookResultsCollector;
import com.lanrarix.web.service.common.ServerContext;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.common.util.NamedFile;
import com.lanrarix.web.service.init.ServiceProperties;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.core.MediaType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WebHookExecutor calling a JDK HttpServer receiver on 127.0.0.1.
 */
class WebHookExecutorTest {

	/**
	 * The definitions carry this id, and the context proxy returns env for any Long argument, so
	 * the value only has to stay consistent within this class.
	 */
	private static final long ENV_ID = 77L;

	/** One answer of the receiver: status, content type, body. */
	private static final class Answer {
		final int status;
		final String type;
		final String body;

		Answer(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/** One request the receiver got. */
	private static final class Call {
		/**
		 * The receiver's handler fills these fields on the server thread; tests read them after
		 * execute has returned.
		 */
		String method;
		String contentType;
		String authorization;
		String userAgent;
		String testHeader;
		byte[] body;

		/**
		 * Decodes the body as UTF-8; every body checked here is text or the ASCII test document.
		 */
		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	private static HttpServer receiver;
	/**
	 * Copy-on-write lists are used because the handler adds and removes entries on the server
	 * thread while the test thread reads and clears them.
	 */
	private static final List<Call> calls = new CopyOnWriteArrayList<Call>();
	private static final List<Answer> answers = new CopyOnWriteArrayList<Answer>();

	@TempDir
	static Path dir;
	private static NamedFile document;
	private static ServerContext previousContext;

	@BeforeAll
	static void setUp() throws Exception {
		ServiceProperties.shutdown();
		// A 10 ms backoff keeps the retry test fast, and a limit of 5 retries is enough to get
		// past the two 503 answers of that test.
		ServiceProperties.initOffline(new String[][] { { "webhook.execution.backoffTime", "10" },
				{ "webhook.execution.maxRetries", "5" } });
		// The name env77 is the one the User-Agent check in the JSON test expects inside "(env
		// env77)".
		final AccountEnvironment env = new AccountEnvironment(ENV_ID, 0, "env77", null, null, false, null, null,
				false, false, null, null, 0, false, null, null, null, 0);
		// The previous context is kept so that tearDown can put it back for later test classes.
		previousContext = WebServerContext.getInstance();
		WebServerContext.setContext((ServerContext) Proxy.newProxyInstance(ServerContext.class.getClassLoader(),
				new Class<?>[] { ServerContext.class }, (proxy, method, args) -> {
					// Only getAccountEnvironment with a Long argument gets env; any other call
					// gets false when it returns boolean and null otherwise.
					if (method.getName().equals("getAccountEnvironment") && args[0] instanceof Long) {
						return env;
					}
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				}));

		// The file on disk is render.tmp, but NamedFile gives it the name doc.pdf, which the
		// multipart test expects as the filename; its content %PDF-test is what the body checks
		// look for.
		File doc = dir.resolve("render.tmp").toFile();
		Files.write(doc.toPath(), "%PDF-test".getBytes(StandardCharsets.UTF_8));
		document = new NamedFile(doc, "doc.pdf");

		// Port 0 lets the system choose a free port, and url() reads it back from the server
		// address.
		receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/hook", exchange -> {
			Call call = new Call();
			call.method = exchange.getRequestMethod();
			call.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			call.authorization = exchange.getRequestHeaders().getFirst("Authorization");
			call.userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			call.testHeader = exchange.getRequestHeaders().getFirst("X-Test");
			call.body = exchange.getRequestBody().readAllBytes();
			calls.add(call);
			// The last queued answer is never removed, so it serves every later call: with 503,
			// 503, 200 queued, calls one and two each take a 503, and call three and any after it
			// get the 200.
			Answer a = answers.size() > 1 ? answers.remove(0) : answers.get(0);
			byte[] body = a.body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", a.type);
			// The receipt counts the calls so far, so the first call after a reset gets r-1, which
			// the JSON test expects back through its response-header mapping.
			exchange.getResponseHeaders().add("X-Receipt", "r-" + calls.size());
			// The content length is the exact byte length of the body, written straight after the
			// headers.
			exchange.sendResponseHeaders(a.status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		receiver.start();
	}

	@AfterAll
	static void tearDown() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		receiver.stop(0);
		WebServerContext.setContext(previousContext);
	}

	@BeforeEach
	void reset() {
		// Clearing before each test makes calls.get(0) the first request of that test and leaves
		// the answer queue empty for it to fill.
		calls.clear();
		answers.clear();
	}

	private static String url() {
		return "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook";
	}

	private static WebHookDefinition definition(String contentType, WebHookDefinitionParam... params) {
		WebHookDefinition wh = new WebHookDefinition();
		wh.setId(1L);
		wh.setAccountEnvironmentId(ENV_ID);
		wh.setName("hook");
		wh.setUrl(url());
		wh.setHttpMethod(WebHookMethod.POST);
		wh.setContentType(MediaType.valueOf(contentType));
		// The params go into a mutable ArrayList, not the fixed-size list from Arrays.asList.
		wh.setParams(new ArrayList<WebHookDefinitionParam>(Arrays.asList(params)));
		return wh;
	}

	/** Runs the definition the way WebHookStoreDestination does, with the rendered document. */
	private static WebHookInvocation execute(WebHookDefinition wh) throws Exception {
		// Giving the lookup the rendered document is what lets fields such as <<DOCUMENT>> and
		// <<DOCUMENT_MD5>> resolve to the file or its digest.
		PrioritisedFieldLookup lookup = new PrioritisedFieldLookup();
		lookup.setRenderedFiles(Collections.singletonList(document));
		// Fields between "<<" and ">>" are substituted both in the request params and in the
		// response mappings.
		WebHookInvocation invocation = new WebHookInvocation(new ImmutableWebHookDefinition(wh),
				new FieldSubstitutingValueProcessor(lookup, "<<", ">>"), new WebHookResultsCollector());
		// Tests read calls and results as soon as this returns, so they depend on the request, and
		// any retries, being finished by then.
		WebHookExecutor.execute(invocation);
		return invocation;
	}

	@Test
	void jsonHookSendsAuthHeadersBodyAndFeedsTheAnswerBack() throws Exception {
		answers.add(new Answer(200, "application/json", "{\"id\":\"A-9\",\"state\":\"stored\"}"));
		// A param with a null name holds the whole body template.
		WebHookDefinition wh = definition("application/json", new WebHookDefinitionParam(null, "{\"md5\":\"<<DOCUMENT_MD5>>\"}"));
		wh.setHttpAuthUser("user");
		wh.setHttpAuthPw("pw");
		wh.addHeader(new WebHookDefinitionParam("X-Test", "yes"));
		// The fields id and state come from the JSON answer, so the value becomes "A-9/stored".
		wh.setResponseParams(new ArrayList<WebHookDefinitionParam>(Arrays.asList(
				new WebHookDefinitionParam("docId", "<<id>>/<<state>>"))));
		// the JDK HttpServer sends header names as "X-receipt"
		wh.setResponseHeaders(new ArrayList<WebHookDefinitionParam>(Arrays.asList(
				new WebHookDefinitionParam("X-Receipt", "<<h:X-receipt>>"))));

		WebHookInvocation invocation = execute(wh);

		assertFalse(invocation.getResultsCollector().failed());
		assertEquals(1, calls.size());
		Call call = calls.get(0);
		assertEquals("POST", call.method);
		assertEquals("Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes(StandardCharsets.UTF_8)),
				call.authorization);
		assertEquals("yes", call.testHeader);
		// The version after Lanrarix-Services is optional in the pattern, so the check passes
		// whether or not a version is known.
		assertTrue(call.userAgent.matches("Lanrarix-Services(/\\S+)? \\(env env77\\)"), call.userAgent);
		// An MD5 digest in hex is 32 characters, so the body must be exactly the JSON object with
		// that digest put in.
		assertTrue(call.text().matches("\\{\"md5\":\"[0-9a-fA-F]{32}\"\\}"), call.text());
		assertEquals("A-9/stored", invocation.getPreparedWebHook().getResponseParams().get(0).getValue());
		assertEquals("r-1", invocation.getPreparedWebHook().getResponseHeaders().get(0).getValue());
	}

	@Test
	void eachBodyTypeReachesTheReceiver() throws Exception {
		answers.add(new Answer(200, "text/plain", "ok"));

		// For XML the single unnamed param is sent as the body unchanged.
		execute(definition("application/xml", new WebHookDefinitionParam(null, "<doc name=\"a\"/>")));
		assertEquals("<doc name=\"a\"/>", calls.get(0).text());

		execute(definition("multipart/form-data", new WebHookDefinitionParam("file", "<<DOCUMENT>>"),
				new WebHookDefinitionParam("note", "hello")));
		Call multipart = calls.get(1);
		assertTrue(multipart.contentType.startsWith("multipart/form-data; boundary="));
		assertTrue(multipart.text().contains("filename=\"doc.pdf\""));
		assertTrue(multipart.text().contains("%PDF-test"));
		assertTrue(multipart.text().contains("name=\"note\""));

		// With a PDF content type, the file param's bytes are the whole body.
		execute(definition("application/pdf", new WebHookDefinitionParam("file", "<<DOCUMENT>>")));
		assertEquals("%PDF-test", calls.get(2).text());

		execute(definition("text/plain", new WebHookDefinitionParam("a", "1"), new WebHookDefinitionParam("b", "2")));
		// Plain text writes each param as its name, a space, its value and a newline, in order:
		// a=1 and b=2 give "a 1\nb 2\n".
		assertEquals("a 1\nb 2\n", calls.get(3).text());
		assertEquals(4, calls.size());

		// a file part, also the last one, ends with its bytes and the line break before the boundary
		execute(definition("multipart/form-data", new WebHookDefinitionParam("note", "hello"),
				new WebHookDefinitionParam("file", "<<DOCUMENT>>")));
		assertTrue(calls.get(4).text().contains("%PDF-test\r\n--"), calls.get(4).text());
	}

	@Test
	void urlEncodedHookSendsFormAndParsesFormAnswer() throws Exception {
		// The form answer is decoded: R%2F1 becomes R/1 and a+b becomes "a b", which the check on
		// the response param expects.
		answers.add(new Answer(200, "application/x-www-form-urlencoded", "ref=R%2F1&note=a+b"));
		WebHookDefinition wh = definition("application/x-www-form-urlencoded", new WebHookDefinitionParam("name", "a b&c"),
				new WebHookDefinitionParam("n", "1"));
		wh.setResponseParams(new ArrayList<WebHookDefinitionParam>(Arrays.asList(
				new WebHookDefinitionParam("r", "<<ref>>:<<note>>"))));

		WebHookInvocation invocation = execute(wh);

		// Form encoding turns the space into + and the & into %26, and joins the pairs with & in
		// param order.
		assertEquals("name=a+b%26c&n=1", calls.get(0).text());
		assertEquals("R/1:a b", invocation.getPreparedWebHook().getResponseParams().get(0).getValue());
	}

	@Test
	void serviceUnavailableIsRetriedUntilTheReceiverAnswers() throws Exception {
		// With these three answers, success needs two retries within the limit of 5, so exactly 3
		// calls reach the receiver.
		answers.add(new Answer(503, "text/plain", "busy"));
		answers.add(new Answer(503, "text/plain", "busy"));
		answers.add(new Answer(200, "text/plain", "done"));

		WebHookInvocation invocation = execute(definition("application/json", new WebHookDefinitionParam(null, "{}")));

		assertEquals(3, calls.size());
		assertFalse(invocation.getResultsCollector().failed());
		assertEquals(200, invocation.getResultsCollector().getHttpStatus());
	}

	@Test
	void badRequestAnswerFailsWithoutRetry() throws Exception {
		// A 400 answer is not retried; the message is the standard reason phrase for 400, not the
		// body the receiver sent.
		answers.add(new Answer(400, "text/plain", "missing field"));

		WebHookInvocation invocation = execute(definition("application/json", new WebHookDefinitionParam(null, "{}")));

		assertEquals(1, calls.size());
		assertTrue(invocation.getResultsCollector().failed());
		assertEquals(400, invocation.getResultsCollector().getHttpStatus());
		assertEquals("Bad Request", invocation.getResultsCollector().getMsg());
	}
}
