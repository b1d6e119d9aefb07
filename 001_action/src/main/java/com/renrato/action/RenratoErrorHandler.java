/*
 * Unchecked exception carrying the message for failed service calls and failed outcomes.
 */
package com.renrato.action;

public class RenratoErrorHandler extends RuntimeException {
  RenratoErrorHandler(String message) {
    super(message);
  }
}
