/*
 * A checked exception that carries only a message string.
 */
package com.torrotix.network;

public class HTTPNotOkException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public HTTPNotOkException(String msg){
		super(msg);
	}
}
