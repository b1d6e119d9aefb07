/*
 * Runs RenratoLauncherApp.main over HTTP against a StandInServer shared by all tests, with a
 * password and user name so the launch signs in before running the suite. The passing case is read
 * from captured standard output; each other case must throw RenratoErrorHandler whose message
 * contains a given text.
 */
package com.renrato.action;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.renrato.stubs.StandInServer;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs 002's start, which signs in first, against the stand-in server.
 */
class RenratoLauncherAppTest {
	private static HttpServer server;
	private static String url;

	@BeforeAll
	static void startServer() throws IOException {
		// Port 0 takes a free port; the relative data path needs the module folder as the working
		// directory.
		server = StandInServer.start(0, Path.of("../stubs/data.json"));
		url = "http://localhost:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@Test
	void signedInSuiteWithSeveralWordProjectTypePasses() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// The <TOKEN> slot carries the password, then the user name; the remaining words give
			// the project type.
			RenratoLauncherApp.main(new String[] { url, "SUITE1002", "ci-password", "ci-user", "Web", "and", "Mobile" });
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("EXECUTION PASSED"), printed.toString());
	}

	@Test
	void wrongPasswordFailsSignIn() {
		assertFails("SignIn Failed", url, "SUITE1002", "wrong-password", "ci-user", "Web and Mobile");
	}

	@Test
	void argumentsAreCheckedUnderTheirOwnNames() {
		assertFails("INVALID USER NAME.:", url, "SUITE1002", "ci-password", " ", "Web");
		assertFails("INVALID TOKEN.:", url, "SUITE1002", " ", "ci-user", "Web");
		// Only four arguments, one short of the five in the usage text.
		assertFails("<URL> <SUITE_ID> <TOKEN> <USER_NAME> <PROJECT_TYPE>", url, "SUITE1002", "ci-password", "ci-user");
	}

	private static void assertFails(String message, String... args) {
		RenratoErrorHandler error = assertThrows(RenratoErrorHandler.class, () -> RenratoLauncherApp.main(args));
		assertTrue(error.getMessage().contains(message), error.getMessage());
	}
}
