/*
 * Holds one redirect's values. The shorter constructors delegate to the three-argument one, which
 * defaults the status to 302 Found and the choices to null.
 */
package org.dorvitor.servlet.http.rep;

public class RepHttpRedirect implements IHttpRedirect
	{
	private String mURL;
	private int mType;
	private String[] mChoices;
	
	public RepHttpRedirect(String aURL)
		{
		this(aURL,HTTP_REDIRECT_302_FOUND,null);
		}
	
	public RepHttpRedirect(String aURL,int aType)
		{
		this(aURL,aType,null);
		}
	
	/**
	 * Choices are only accepted with type 300. For example, type 302 with a non-null array throws
	 * IllegalArgumentException, while a null array is accepted with any type value.
	 */
	public RepHttpRedirect(String aURL, int aType, String[] aChoices)
		{
		mURL = aURL;
		mType = aType;
		
		if (aChoices != null)
			{
			if (mType != HTTP_REDIRECT_300_MULTIPLE_CHOICES)
				{
				throw new IllegalArgumentException("Cannot set choices unless type is "+HTTP_REDIRECT_300_MULTIPLE_CHOICES+" MULTIPLE CHOICES");
				}
			mChoices = aChoices;
			}
		}

	@Override
	public int getType()
		{
		return mType;
		}

	@Override
	public String getURL()
		{
		return mURL;
		}

	@Override
	public String[] getChoices()
		{
		// Returns the array the caller passed in, not a copy, or null if no choices were given.
		return mChoices;
		}
	}
