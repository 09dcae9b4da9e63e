package com.brisario.model.user;

import java.util.List;

/**
 * Login answer: the merchant on success, the errors otherwise; either may be null.
 */
public class AuthResponse {

	/**
	 * Both fields may be null at once, so callers must handle an answer that has neither.
	 */
	Merchant merchant;
	List<Error> errors;
	
	public Merchant getMerchant() { return merchant; }
	public void setMerchant(Merchant merchant) { this.merchant = merchant; }
	
	public List<Error> getErrors() { return errors; }
	public void setErrors(List<Error> errors) { this.errors = errors; }
}
