/*
 * Pairs a list of Error objects with a list of Transaction objects; either list may be null until
 * set.
 */
package com.brisario.model.transaction;

import com.brisario.model.user.Error;

import java.util.List;

public class TransactionResponse {

	List<Error> errors;
	List<Transaction> list;
	
	public List<Error> getErrors() { return errors; }
	public void setErrors(List<Error> errors) { this.errors = errors; }
	
	public List<Transaction> getList() { return list; }
	public void setList(List<Transaction> list) { this.list = list; }
}
