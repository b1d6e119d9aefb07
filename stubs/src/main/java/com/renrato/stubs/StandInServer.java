/*
 * A stand-in for the test-automation server, not the server itself: it runs no suites and commands
 * no machines. It answers the REST calls that both parts make from a data file (users, accepted
 * tokens, projects and suites), holds executions in memory and moves each one on as it is polled.
 * Start: java -jar stubs/target/stubs-1.0-all.jar <PORT> <DATA_FILE>
 */
package com.renrato.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
	private static final String SIGNIN = "/appmanagement/optimize/v1/public/user/signin";
	private static final String RUN_SETTINGS = "/project/optimize/v1/suite/runSetting/run/";
	private static final String SUITE_EXECUTION = "/dashboardexecution/optimize/v1/dashboard/execution/suite/";
	private static final String PROJECT_DETAILS = "/project/optimize/v1/projects/";
	private static final String EXECUTION_DETAIL = "/dashboardexecution/optimize/v1/dashboard/execution/";
	private static final String EXECUTION_RESULT = "/executionresult/optimize/v1/executionResponse/result/";

	private final JSONObject users;
	private final JSONObject projects;
	private final JSONObject suites;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, JSONObject> executions = new ConcurrentHashMap<>();
	private final Map<String, Integer> polls = new ConcurrentHashMap<>();

	private StandInServer(JSONObject data) {
		users = data.getJSONObject("users");
		projects = data.getJSONObject("projects");
		suites = data.getJSONObject("suites");
		data.getJSONArray("tokens").forEach(token -> tokens.add(token.toString()));
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("Stand-in server on http://localhost:" + server.getAddress().getPort());
	}

	/**
	 * Starts the stand-in on localhost; port 0 takes a free one.
	 */
	public static HttpServer start(int port, Path dataFile) throws IOException {
		StandInServer standIn = new StandInServer(new JSONObject(Files.readString(dataFile)));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", standIn::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			answer = answer(exchange);
		} catch (JSONException e) {
			answer = reply(400, "Request is not valid JSON: " + e.getMessage(), null);
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(answer.getInt("responseCode"), body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject answer(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (method.equals("POST") && path.equals(SIGNIN)) {
			return signIn(new JSONObject(body));
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("Bearer ")
				|| !tokens.contains(authorization.substring("Bearer ".length()))) {
			return reply(401, "Access token is missing or not accepted", null);
		}
		if (method.equals("GET") && path.startsWith(RUN_SETTINGS)) {
			JSONObject suite = suites.optJSONObject(path.substring(RUN_SETTINGS.length()));
			return suite == null ? notFound(path) : reply(200, "Run settings", suite.getJSONObject("runSettings"));
		}
		if (method.equals("POST") && path.startsWith(SUITE_EXECUTION)) {
			// The run settings must come as a JSON object: anything else throws and is answered 400.
			new JSONObject(body);
			return execute(path.substring(SUITE_EXECUTION.length()), exchange.getRequestHeaders().getFirst("projectType"));
		}
		if (method.equals("GET") && path.startsWith(PROJECT_DETAILS)) {
			JSONObject project = projects.optJSONObject(path.substring(PROJECT_DETAILS.length()));
			return project == null ? notFound(path) : reply(200, "Project details", project);
		}
		if (method.equals("GET") && path.startsWith(EXECUTION_DETAIL)) {
			return poll(path.substring(EXECUTION_DETAIL.length()));
		}
		if (method.equals("GET") && path.startsWith(EXECUTION_RESULT)) {
			JSONObject execution = executions.get(path.substring(EXECUTION_RESULT.length()));
			return execution == null ? notFound(path)
					: reply(200, "Execution result", new JSONObject().put("executionId", execution.getString("id"))
							.put("resultStatus", execution.opt("resultStatus")));
		}
		return notFound(path);
	}

	private JSONObject signIn(JSONObject credentials) {
		String password = users.optString(credentials.optString("userName"), null);
		if (password == null || !password.equals(credentials.optString("password"))) {
			return reply(401, "User name or password is wrong", null);
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return reply(200, "Signed in", new JSONObject().put("accessToken", token));
	}

	private JSONObject execute(String suiteId, String projectType) {
		JSONObject suite = suites.optJSONObject(suiteId);
		if (suite == null) {
			return notFound(SUITE_EXECUTION + suiteId);
		}
		String projectId = suite.getString("projectId");
		String suiteProjectType = projects.getJSONObject(projectId).getString("projectType");
		if (!suiteProjectType.equals(projectType)) {
			return reply(400, "Project type " + projectType + " is not the suite's: " + suiteProjectType, null);
		}
		String id = "EXE" + (executions.size() + 1);
		JSONObject execution = new JSONObject().put("id", id).put("projectId", projectId)
				.put("suite", new JSONObject().put("id", suiteId).put("name", suite.getString("name")))
				.put("executionStatus", "Pending");
		executions.put(id, execution);
		return reply(201, "Suite execution started", execution);
	}

	/**
	 * Each poll moves the execution on: Running for the suite's number of polls, then Completed
	 * with the suite's result status.
	 */
	private JSONObject poll(String executionId) {
		JSONObject execution = executions.get(executionId);
		if (execution == null) {
			return notFound(EXECUTION_DETAIL + executionId);
		}
		JSONObject suite = suites.getJSONObject(execution.getJSONObject("suite").getString("id"));
		if (polls.merge(executionId, 1, Integer::sum) <= suite.getInt("runningPolls")) {
			execution.put("executionStatus", "Running");
		} else {
			execution.put("executionStatus", "Completed").put("resultStatus", suite.getString("resultStatus"));
		}
		return reply(200, "Execution details", execution);
	}

	private static JSONObject notFound(String path) {
		return reply(404, "Not found: " + path, null);
	}

	private static JSONObject reply(int responseCode, String message, Object responseObject) {
		return new JSONObject().put("responseCode", responseCode).put("message", message)
				.put("responseObject", responseObject == null ? JSONObject.NULL : responseObject);
	}
}
