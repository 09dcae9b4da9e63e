/*
 * Holds a single total result count, null until its setter is called.
 */
package com.brisario.model.transaction;

public class MetaTransaction {

	Integer total_results;
	
	public Integer getTotal_results() { return total_results; }
	public void setTotal_results(Integer total_results) { this.total_results = total_results; }
}
