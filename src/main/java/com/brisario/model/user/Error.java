package com.brisario.model.user;

/**
 * One entry of an errors list; merchant_id is present only when the device key is not activated.
 */
public class Error {

	Integer code;
	String message;
	/**
	 * Present only when the device key is not activated; every other error leaves it null.
	 */
	String merchant_id;
	
	public Integer getCode() { return code; }
	public void setCode(Integer code) { this.code = code; }
	
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	
	public String getMerchant_id() { return merchant_id; }
	public void setMerchant_id(String merchant_id) { this.merchant_id = merchant_id; }
}
