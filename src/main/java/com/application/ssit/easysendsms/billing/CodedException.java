/*
 * An exception that carries a BillingResult. Every constructor ends in the (result, cause) one,
 * which uses the result's message as the exception message and keeps the result for getError.
 */
package com.application.ssit.easysendsms.billing;

public class CodedException
extends Exception
{
  BillingResult error;
  
  public CodedException(BillingResult result)
  {
    this(result, null);
  }
  
  public CodedException(int code, String message)
  {
    this(new BillingResult(code, message));
  }
  
  public CodedException(BillingResult result, Exception cause)
  {
    super(result.getMessage(), cause);
    this.error = result;
  }
  
  public CodedException(int code, String message, Exception cause)
  {
    this(new BillingResult(code, message), cause);
  }
  
  public BillingResult getError()
  {
    return this.error;
  }
}
