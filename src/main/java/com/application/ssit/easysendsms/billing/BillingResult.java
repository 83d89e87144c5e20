package com.application.ssit.easysendsms.billing;

/**
 * The store's answer to a purchase: its response code and message.
 */
public class BillingResult
{
  /**
   * Package-private; only the message has a getter.
   */
  int code;
  String message;

  public BillingResult(int code, String message)
  {
    this.code = code;
    this.message = message;
  }

  public String getMessage()
  {
    return this.message;
  }
}
