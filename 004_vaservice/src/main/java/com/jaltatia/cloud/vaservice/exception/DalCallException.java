/*
 * Unchecked exception that the DAO throws when a data access call returns a non-zero error code;
 * VaServiceImpl maps it to an internal-server error.
 */
package com.jaltatia.cloud.vaservice.exception;

public class DalCallException extends RuntimeException {

	private static final long serialVersionUID = -7314564419459177911L;

	public DalCallException() {
		super();
	}

	public DalCallException(String message) {
		super(message);
	}

	public DalCallException(String message, Throwable cause) {
		super(message, cause);
	}

}
