/*
 * Plain holder for an overall total and a list of MonthAmount entries; neither is checked, and
 * either stays null until its setter is called.
 */
package com.brisario.model;

import java.util.List;

public class MonthlyAmount {

	Integer total_amount;
	List<MonthAmount> amount_by_month;
	
	public Integer getTotal_amount() { return total_amount; }
	public void setTotal_amount(Integer total_amount) { this.total_amount = total_amount; }
	
	public List<MonthAmount> getAmount_by_month() { return amount_by_month; }
	public void setAmount_by_month(List<MonthAmount> amount_by_month) { this.amount_by_month = amount_by_month; }
}
