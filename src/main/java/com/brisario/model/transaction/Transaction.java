/*
 * A mutable holder for one activity row with no logic of its own. Every field has a plain getter
 * and setter, nothing is validated, and any field stays null until it is set.
 */
package com.brisario.model.transaction;

/**
 * One row of the activity list; amounts are in cents and created_at is a UTC
 * "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" timestamp.
 */
public class Transaction {

	String id;
	/**
	 * Kept as raw text. When parsing it with that pattern, set the UTC zone yourself, since the
	 * quoted 'Z' is literal text and not a zone field.
	 */
	String created_at;
	String status;
	/**
	 * Boxed cents, so 1999 reads as 19.99; it may be null.
	 */
	Integer amount_settled;
	Integer amount_refunded;
	String description;
	String card_type;
	String card_number;
	
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	
	public String getCreated_at() { return created_at; }
	public void setCreated_at(String created_at) { this.created_at = created_at; }
	
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	
	public Integer getAmount_settled() { return amount_settled; }
	public void setAmount_settled(Integer amount_settled) { this.amount_settled = amount_settled; }
	
	public Integer getAmount_refunded() { return amount_refunded; }
	public void setAmount_refunded(Integer amount_refunded) { this.amount_refunded = amount_refunded; }
	
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	
	public String getCard_type() { return card_type; }
	public void setCard_type(String card_type) { this.card_type = card_type; }
	
	public String getCard_number() { return card_number; }
	public void setCard_number(String card_number) { this.card_number = card_number; }
}
