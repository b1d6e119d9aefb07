/*
 * Runs a remote test suite and turns its final outcome into normal return or an exception. run
 * fetches the suite's run settings, posts them to start the suite, looks up the project name, then
 * polls the execution details until the status leaves the in-progress list, and finally checks the
 * result endpoint before judging pass or fail. Every response is JSON text wrapping a responseCode
 * and a responseObject, and each unexpected code raises RenratoErrorHandler with the server's
 * message or body.
 */
package com.renrato.action;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class RenratoAction {
	private static final String SUITE_EXECUTION_URL = "/dashboardexecution/optimize/v1/dashboard/execution/suite/";
	private static final String EXECUTION_DETAIL = "/dashboardexecution/optimize/v1/dashboard/execution/";
	private static final String EXECUTION_RESULT = "/executionresult/optimize/v1/executionResponse/result/";
	private static final String EXECUTION_RUN_SETTINGS = "/project/optimize/v1/suite/runSetting/run/";
	private static final String PROJECT_DETAILS = "/project/optimize/v1/projects/";
	/**
	 * Kept lowercase because isSuiteExecuting lowercases its input, so "Running" and "RUNNING"
	 * both match; any status not listed, such as "Completed", ends polling.
	 */
	private static final List<String> INCOMPLETE_STATUS_LIST = Arrays.asList("queued", "pending", "running",
			"initializing execution", "initialized", "parallel runs exceeded for license", "client is busy",
			"awaiting client acknowledgement", "client acknowledged", "preparing client for execution",
			"client restarting", "fetching results");
	/**
	 * For example, execution "COMPLETED" with result "Warning" passes, while "Completed" with
	 * "fail" does not.
	 */
	private static final List<String> COMPLETE_STATUS_LIST = Arrays.asList("pass", "warning", "skip");
	private static final String SUITE = "suite";
	private static final String NAME = "name";
	private static final String PROJECT_ID = "projectId";
	private static final String RESPONSE_CODE = "responseCode";
	private static final String RESPONSE_OBJECT = "responseObject";
	
	/**
	 * Callers pass "" for a missing field, which never equals "Completed", so an absent status
	 * counts as failure.
	 */
	private static boolean isSuiteExecutionPass(String executionStatus, String resultStatus) {
		return executionStatus.equalsIgnoreCase("Completed") && COMPLETE_STATUS_LIST.contains(resultStatus.toLowerCase());
	}

	private static boolean isSuiteExecuting(String executionStatus) {
		return INCOMPLETE_STATUS_LIST.contains(executionStatus.toLowerCase());
	}

	/**
	 * Blocks the calling thread until the suite leaves the in-progress states; url is the base
	 * that every path constant is appended to.
	 */
	public static void run(String url, String suiteId, String token, String projectType) throws Exception {
		try {

			String executionRunSettingRes = RenratoRestApi
					.getExecutionRunSetting(url + EXECUTION_RUN_SETTINGS + suiteId, token);
			JSONObject executionRunSetting = new JSONObject(executionRunSettingRes);
			String requestBody = null;
			if (executionRunSetting.getInt(RESPONSE_CODE) == 200) {
				ObjectMapper objectMapper = new ObjectMapper();
				JSONObject runSettingsResponseJson = executionRunSetting.getJSONObject(RESPONSE_OBJECT);
				// The settings object is parsed into a HashMap and written back as JSON, so the
				// request body carries the same fields, though key order may differ.
				Map<String, Object> runSettingsMap = objectMapper.readValue(runSettingsResponseJson.toString(),
						HashMap.class);
				requestBody = objectMapper.writeValueAsString(runSettingsMap);
			} else {
				throw new RenratoErrorHandler("Execution Run Settings Failed.: " + executionRunSetting.getString("message"));
			}
			String suiteExecutionUrl = url + SUITE_EXECUTION_URL + suiteId;
			String executionResponse = RenratoRestApi.executeSuite(suiteExecutionUrl, token, requestBody,
					projectType);
			JSONObject executionResponseJson = new JSONObject(executionResponse);
			JSONObject responseObject;
			String executionId;
			// Starting a suite answers 201, and its responseObject seeds the loop below, so no
			// polling happens if its executionStatus is already outside the in-progress list.
			if (executionResponseJson.getInt(RESPONSE_CODE) == 201) {
				responseObject = executionResponseJson.getJSONObject(RESPONSE_OBJECT);

				// Forty-five seconds between polls, applied only after a poll still reports an
				// in-progress status.
				int pollIntervalMillis = 45000;

				String projectDetailsUrl = url + PROJECT_DETAILS + responseObject.getString(PROJECT_ID);
				String projectResponse = RenratoRestApi.getSuiteExecutionDetails(projectDetailsUrl, token);
				JSONObject projectResponseJson = new JSONObject(projectResponse);

				String projectName = null;
				if (projectResponseJson.getInt(RESPONSE_CODE) == 200) {
					JSONObject projectResponseObject = projectResponseJson.getJSONObject(RESPONSE_OBJECT);
					if (Objects.nonNull(projectResponseObject)) {
						projectName = projectResponseObject.getString(NAME);
					}

				} else {
					throw new RenratoErrorHandler("Project Detail Failed.:" + projectResponse);
				}

				// The id from the start response names the execution for both the detail and
				// result URLs.
				executionId = responseObject.getString("id");

				JSONObject suite = responseObject.getJSONObject(SUITE);
				String suiteName = null;
				if (Objects.nonNull(suite)) {
					suiteName = suite.getString(NAME);
				}

				System.out.println((Objects.nonNull(projectName) ? "Project Name : " + projectName + " " : "")
						+ (Objects.nonNull(suiteName) ? "Suite Name : " + suiteName + " " : "")
						+ (Objects.nonNull(executionId) ? "Suite Execution ID : " + executionId : ""));

				String executionDetailsUrl = url + EXECUTION_DETAIL + executionId;

				// Poll the execution details until the suite leaves the in-progress states
				while (isSuiteExecuting(responseObject.getString("executionStatus"))) {
					executionResponse = RenratoRestApi.getSuiteExecutionDetails(executionDetailsUrl, token);
					executionResponseJson = new JSONObject(executionResponse);
					if (executionResponseJson.getInt(RESPONSE_CODE) == 200) {
						responseObject = executionResponseJson.getJSONObject(RESPONSE_OBJECT);
						// The server's "pending" is shown to the user as "Queued"; other statuses
						// print as received.
						if (responseObject.getString("executionStatus").equalsIgnoreCase("pending")) {
							System.out.println("Execution Status.: Queued");
						} else {
							System.out.println("Execution Status.: " + responseObject.getString("executionStatus"));
						}
					} else {
						throw new RenratoErrorHandler("Suite Execution Detail Failed.:" + executionResponse);
					}
					// Sleeping only while still in progress keeps the final poll from adding a
					// wasted interval before the loop exits.
					if (isSuiteExecuting(responseObject.getString("executionStatus"))) {
						System.out.println("Executing ...");
						Thread.sleep(pollIntervalMillis);
					}
				}
			} else {
				throw new RenratoErrorHandler("Suite Execution Failed.: " + executionResponseJson.getString("message"));
			}
			// responseObject holds the last polled details, or the start response when no polling
			// happened.
			String executionStatus = responseObject.has("executionStatus") ? responseObject.getString("executionStatus") : "";
			String resultStatus = responseObject.has("resultStatus") ? responseObject.getString("resultStatus") : "";

			String executionResultUrl = url + EXECUTION_RESULT + executionId;

			String executionResult = RenratoRestApi.getSuiteExecutionDetails(executionResultUrl, token);
			JSONObject executionResultJson = new JSONObject(executionResult);
			// Only the response code of the result call is checked; the rest of its body is not
			// used.
			if (executionResultJson.getInt(RESPONSE_CODE) != 200) {
				throw new RenratoErrorHandler("Suite execution result failed.:" + executionResult);
			}

			System.out.println("Execution status: " + executionStatus + ", result Status:" + resultStatus);

			if (isSuiteExecutionPass(executionStatus, resultStatus))
			{
				System.out.println("EXECUTION PASSED");
			}
			else
			{
				// This failure leaves run as a checked Exception through the general catch below.
				throw new RenratoErrorHandler("EXECUTION FAILED");
			}		
		}catch (JSONException e) {
			e.getStackTrace();
			// org.json's JSONException is unchecked, so it is caught here ahead of the general
			// catch and rethrown with the original's text.
			throw new JSONException("\nJSONException.:" + e);
		} catch (Exception e) {
			// RenratoErrorHandler is unchecked, so it ends up here too and is rethrown as a
			// checked Exception carrying its text.
			e.getStackTrace();
			throw new Exception("\nException.:" + e);
		}
	}
}
