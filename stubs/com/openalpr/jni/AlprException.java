/* Stand-in for the OpenALPR Java binding's exception: see Alpr. */
package com.openalpr.jni;

public class AlprException extends Exception
{
	public AlprException(String message)
	{
		super(message);
	}
}
