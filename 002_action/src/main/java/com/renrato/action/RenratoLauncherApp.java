/*
 * Command-line entry point that checks the arguments and then hands them to RenratoAction.run.
 * Validation runs first so that bad input fails before any network call. Any failure from the run
 * is printed and then rethrown unchecked.
 */
package com.renrato.action;

public class RenratoLauncherApp {
	private final static String INVALID_ARGS_ERROR_MESSAGE = "INVALID ARGS.: Please provide following arguments <URL> <SUITE_ID> <TOKEN> <USER_NAME> <PROJECT_TYPE>";
	private final static String INVALID_URL_ERROR_MESSAGE 	 = "INVALID URL.: Please provide valid url";
	private final static String INVALID_SUITE_ID_ERROR_MESSAGE 	 = "INVALID SUITE ID.: Please provide valid suite id";
	private final static String INVALID_USER_NAME_ERROR_MESSAGE 	 = "INVALID USER NAME.: Please provide valid user name";
	private final static String INVALID_TOKEN_ERROR_MESSAGE 	 = "INVALID TOKEN.: Please provide valid token";
	private final static String INVALID_PROJECT_TYPE_ERROR_MESSAGE = "INVALID PROJECT TYPE.: Please provide valid project type";

	public static void main(String[] args) {
		doValidation(args);
		String url = args[0];
		String suiteId = args[1];
		String passtoken = args[2];
		String userName = args[3];
		String projectType = args[4];
		// A project type given as several words is rebuilt with single spaces, e.g. args "Web" and
		// "Service" give "Web Service".
		if (args.length > 5) {
			for (int i = 5; i < args.length; i++) {
				projectType = projectType + " " + args[i];
			}
		}
		try {
			RenratoAction.run(url, suiteId, passtoken, projectType, userName);
		} catch (Exception e) {
			e.printStackTrace();
			// The error is rethrown unchecked, so main needs no throws clause.
			throw new RenratoErrorHandler(e.toString());
		}
	}

	/**
	 * Needs at least five arguments in the order url, suite id, token, user name, project type.
	 * The url must start with "http" and the suite id with "SUITE"; the other fields must not be
	 * blank.
	 */
	private static void doValidation(String[] args) {
		if (args.length < 5) {
			throw new RenratoErrorHandler(INVALID_ARGS_ERROR_MESSAGE);
		}
		String url = args[0];
		String suiteId = args[1];
		String passtoken = args[2];
		String userName = args[3];
		String projectType = args[4];

		if (!url.startsWith("http")) {
			throw new RenratoErrorHandler(INVALID_URL_ERROR_MESSAGE);
		}
		if (!suiteId.startsWith("SUITE")) {
			throw new RenratoErrorHandler(INVALID_SUITE_ID_ERROR_MESSAGE);
		}
		if (projectType.isBlank()) {
			throw new RenratoErrorHandler(INVALID_PROJECT_TYPE_ERROR_MESSAGE);
		}
		if (userName.isBlank()) {
			throw new RenratoErrorHandler(INVALID_USER_NAME_ERROR_MESSAGE);
		}
		if (passtoken.isBlank()) {
			throw new RenratoErrorHandler(INVALID_TOKEN_ERROR_MESSAGE);
		}
	}
}
