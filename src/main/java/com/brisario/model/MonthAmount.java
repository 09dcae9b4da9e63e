package com.brisario.model;

/**
 * One month's entry of MonthlyAmount.amount_by_month; amount is in cents.
 */
public class MonthAmount {

	/**
	 * Boxed, so an unset amount reads null, not 0; check it before unboxing.
	 */
	Integer amount;
	
	public Integer getAmount() { return amount; }
	public void setAmount(Integer amount) { this.amount = amount; }
}
