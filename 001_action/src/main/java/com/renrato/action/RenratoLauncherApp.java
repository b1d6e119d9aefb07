package com.renrato.action;

import java.util.Arrays;

public class RenratoLauncherApp {
	private final static String INVALID_ARGS_ERROR_MESSAGE = "INVALID ARGS.: Please provide following arguments <URL> <SUITE_ID> <TOKEN> <PROJECT_TYPE>";

	/**
	 * At least four arguments are required. Any arguments after the fourth are joined with spaces
	 * into the project type, so "Web", "and", "Mobile" become "Web and Mobile".
	 */
	public static void main(String[] args) {
		if (args.length < 4) {
			throw new RenratoErrorHandler(INVALID_ARGS_ERROR_MESSAGE);
		}
		String projectType = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
		try {
			RenratoAction.run(args[0], args[1], args[2], projectType);
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrowing unchecked from main ends the JVM with a non-zero exit status.
			throw new RenratoErrorHandler(e.toString());
		}
	}
}
