/*
 * A checked exception with an optional message and no other state.
 */
package com.application.ssit.easysendsms.billing;

public class ServiceException
extends Exception
{
  public ServiceException() {}
  
  public ServiceException(String message)
  {
    super(message);
  }
}
