/*
 * Checked exception that carries only a message, handed straight to Exception.
 */
package com.eltario.teamcall.ui.async;

/**
 * 异常
 *
 */
public class DException extends Exception {
	
	public DException(String message) {
		super(message);
	}

}
