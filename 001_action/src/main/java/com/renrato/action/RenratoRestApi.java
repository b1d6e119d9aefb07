package com.renrato.action;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;

/**
 * Calls the test-automation server. The server answers with a JSON body holding responseCode,
 * message and responseObject, so each call returns that body whatever the HTTP status. A server
 * that can't be reached ends in an exception.
 */
public class RenratoRestApi {
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	public static String getExecutionRunSetting(String url, String token) throws IOException, InterruptedException {
		return send(request(url, token).GET());
	}

	public static String getSuiteExecutionDetails(String url, String token) throws IOException, InterruptedException {
		return send(request(url, token).GET());
	}

	public static String executeSuite(String url, String token, String requestBody, String projectType)
			throws IOException, InterruptedException {
		return send(request(url, token).header("projectType", projectType)
				.POST(HttpRequest.BodyPublishers.ofString(requestBody)));
	}

	/**
	 * Returns the access token of a successful sign-in, else "".
	 */
	public static String getAccessToken(String url, String userName, String password)
			throws IOException, InterruptedException {
		String body = new JSONObject().put("userName", userName).put("password", password).toString();
		JSONObject response = new JSONObject(send(HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body))));
		return response.getInt("responseCode") == 200
				? response.getJSONObject("responseObject").getString("accessToken")
				: "";
	}

	private static HttpRequest.Builder request(String url, String token) {
		return HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Bearer " + token)
				.header("Content-Type", "application/json");
	}

	private static String send(HttpRequest.Builder request) throws IOException, InterruptedException {
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}
}
