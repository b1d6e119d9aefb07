/*
 * Runs a test suite on a remote service over REST and fails unless the suite ends in a passing
 * state. It signs in for a token, fetches the suite's run settings and sends them back as the body
 * of an execute call. It then polls the execution details every 45 seconds until the status leaves
 * the in-progress list. Finally it fetches the result record and judges the final execution and
 * result statuses. Each step depends on the token and ids from the step before, so the calls must
 * run in this order.
 */
package com.renrato.action;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RenratoAction {
	private static final String SUITE_EXECUTION_URL = "/dashboardexecution/optimize/v1/dashboard/execution/suite/";
	private static final String EXECUTION_DETAIL = "/dashboardexecution/optimize/v1/dashboard/execution/";
	private static final String EXECUTION_RESULT = "/executionresult/optimize/v1/executionResponse/result/";
	private static final String EXECUTION_RUN_SETTINGS = "/project/optimize/v1/suite/runSetting/run/";
	private static final String SIGNIN = "/appmanagement/optimize/v1/public/user/signin";
	/**
	 * Any status in this list keeps the polling loop going; statuses are lowercased before lookup.
	 */
	private static final List<String> INCOMPLETE_STATUS_LIST = Arrays.asList("queued", "pending", "running",
			"initializing execution", "initialized", "parallel runs exceeded for license", "client is busy",
			"awaiting client acknowledgement", "client acknowledged", "preparing client for execution",
			"client restarting", "fetching results");
	/**
	 * Result statuses that count as success once execution is "Completed".
	 */
	private static final List<String> COMPLETE_STATUS_LIST = Arrays.asList("pass", "warning", "skip");

	
	/**
	 * Both conditions must hold: for example "COMPLETED" with "Warning" passes, while "Completed"
	 * with "fail" does not.
	 */
	private static boolean isSuiteExecutionPass(String executionStatus, String resultStatus) {
		return executionStatus.equalsIgnoreCase("Completed") && COMPLETE_STATUS_LIST.contains(resultStatus.toLowerCase());
	}

	private static boolean isSuiteExecuting(String executionStatus) {
		return INCOMPLETE_STATUS_LIST.contains(executionStatus.toLowerCase());
	}


	/**
	 * Any failure ends in an exception, so a caller sees a failed run as a thrown error rather
	 * than a return value.
	 */
	public static void run(String url, String suiteId, String passtoken, String projectType, String userName) throws Exception {
		String token = "";
		try {
			token = RenratoRestApi.getAccessToken(url + SIGNIN, userName, passtoken);
			// A blank token stops the run before any suite call is made.
			if(token.isBlank()){
				throw new RenratoErrorHandler("SignIn Failed");
			}
			System.out.println("Argument details.: url: [" + url + "], suite: [" + suiteId + "], accessToken: ["
					+ "*****" + "], projectType: [" + projectType + "], user name: [" + userName + "]");

			String executionRunSettingRes = RenratoRestApi.getExecutionRunSetting(url + EXECUTION_RUN_SETTINGS + suiteId,
					token);
			JSONObject executionRunSetting = new JSONObject(executionRunSettingRes);
			String requestBody = null;
			// The check reads the responseCode field inside the JSON body, not the HTTP status.
			if (executionRunSetting.getInt("responseCode") != 200) {
				throw new RenratoErrorHandler("Execution Run Settings Failed.: " + executionRunSetting.getString("message"));
			}

			ObjectMapper objectMapper = new ObjectMapper();
			JSONObject runSettingsResponseJson = executionRunSetting.getJSONObject("responseObject");
			// The settings object is read into a map with Jackson and written back out as the JSON
			// request body.
			Map<String, Object> runSettingsMap = objectMapper.readValue(runSettingsResponseJson.toString(),
					HashMap.class);
			requestBody = objectMapper.writeValueAsString(runSettingsMap);

			String suiteExecutionUrl = url + SUITE_EXECUTION_URL + suiteId;
			System.out.println("Suite execution url.: " + suiteExecutionUrl);
			String executionResponse = RenratoRestApi.executeSuite(suiteExecutionUrl, token, requestBody,
					projectType);
			
			JSONObject executionResponseJson = new JSONObject(executionResponse);
			// Starting an execution is expected to report 201, unlike the 200 expected from the
			// other calls.
			if(executionResponseJson.getInt("responseCode") != 201) {
				throw new RenratoErrorHandler("Suite Execution Failed.: " + executionResponseJson.getString("message"));
			}
			
			JSONObject responseObject = executionResponseJson.getJSONObject("responseObject");
			// 45000 ms, so each poll waits 45 seconds.
			final int pollIntervalMillis = 45000; 
			String executionId = responseObject.getString("id");
			String executionDetailsUrl = url + EXECUTION_DETAIL + executionId;
			System.out.println("Suite execution detail url.: " + executionDetailsUrl);
			// Poll the execution details until the suite leaves an in-progress state
			while (isSuiteExecuting(responseObject.getString("executionStatus"))) {
				// The first loop test uses the status from the execute response; if that status is
				// already final, no detail call is made.
				executionResponse = RenratoRestApi.getSuiteExecutionDetails(executionDetailsUrl, token);
				executionResponseJson = new JSONObject(executionResponse);
				if(executionResponseJson.getInt("responseCode") != 200) {
					throw new RenratoErrorHandler("Suite Execution Detail Failed.:" + executionResponse);
				}
				responseObject = executionResponseJson.getJSONObject("responseObject");
				// A "pending" status is printed as "Queued".
				if(responseObject.getString("executionStatus").equalsIgnoreCase("pending"))
					System.out.println("Execution Status.: Queued");
				else
					System.out.println("Execution Status.: " + responseObject.getString("executionStatus"));
				// Sleeps only while the suite is still in progress, so the loop exits without a
				// final wait.
				if (isSuiteExecuting(responseObject.getString("executionStatus"))) {
					System.out.println("Executing ...");
					Thread.sleep(pollIntervalMillis);
				}
			}
			
			// Missing fields become empty strings, which always fail the pass check.
			String executionStatus = responseObject.has("executionStatus") ? responseObject.getString("executionStatus") : "";
			String resultStatus = responseObject.has("resultStatus") ? responseObject.getString("resultStatus") : ""; 
			String executionResultUrl = url + EXECUTION_RESULT + executionId;
			
			System.out.println("Suite execution result url.: " + executionResultUrl);
			String executionResult = RenratoRestApi.getSuiteExecutionDetails(executionResultUrl, token);
			JSONObject executionResultJson = new JSONObject(executionResult);
			if(executionResultJson.getInt("responseCode") != 200) {
				// Only this call's responseCode is checked; the rest of the result body is not
				// used for the verdict.
				throw new RenratoErrorHandler("Suite execution result failed.:" + executionResult);
			}
			System.out.println("Execution status: " + executionStatus + ", result Status:" + resultStatus);
			
			if (!isSuiteExecutionPass(executionStatus, resultStatus)) {
				throw new RenratoErrorHandler("EXECUTION FAILED");
			}
			System.out.println("EXECUTION PASSED");

		} catch (JSONException e) {
		    e.getStackTrace();
			throw new JSONException("\nJSONException.:" + e);
		} catch (Exception e) {
		    e.getStackTrace(); 
			throw new Exception("\nException.:" + e);
		}
	}
}
