/*
 * Declares a redirect as a target URL, an HTTP 3xx status code taken from the constants below, and
 * an optional list of alternative locations.
 */
package org.dorvitor.servlet.http.rep;

public interface IHttpRedirect
	{
	public static final String HTTP_REDIRECT_METADATA_IDENTIFIER = "HTTP_REDIRECT_METADATA";
	public static final int HTTP_REDIRECT_300_MULTIPLE_CHOICES = 300;
    public static final int HTTP_REDIRECT_301_MOVED_PERMANENTLY = 301;
    public static final int HTTP_REDIRECT_302_FOUND= 302;
    public static final int HTTP_REDIRECT_303_SEE_OTHER = 303;
    public static final int HTTP_REDIRECT_304_NOT_MODIFIED = 304;
    public static final int HTTP_REDIRECT_305_USE_PROXY = 305;
    public static final int HTTP_REDIRECT_307_TEMPORARY = 307;

    public String getURL();
    public int getType();
    /**
     * Alternatives offered with a 300 Multiple Choices response; the implementation here leaves
     * them null unless they are supplied.
     */
    public String[] getChoices();
	}
