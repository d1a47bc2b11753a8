/*
 * Checked exception that carries only a message string.
 */
package com.lanrarix.service.account.plan;

public class PlanNotFoundException extends Exception {

	public PlanNotFoundException(String msg) {
		super(msg);
	}
}
