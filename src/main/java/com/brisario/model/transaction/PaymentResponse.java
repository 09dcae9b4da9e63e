/*
 * Holds a settled amount and a card number string; both stay null until set, and neither setter
 * checks its value.
 */
package com.brisario.model.transaction;

public class PaymentResponse {

	Integer amount_settled;
	String card_number;
	
	public Integer getAmount_settled() { return amount_settled; }
	public void setAmount_settled(Integer amount_settled) { this.amount_settled = amount_settled; }
	
	public String getCard_number() { return card_number; }
	public void setCard_number(String card_number) { this.card_number = card_number; }
}
