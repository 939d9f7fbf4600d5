package org.dorvitor.servlet.http.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * The named parts of a multipart request body, parsed once. A body that is not multipart has none.
 */
public class MultiPartRequest
	{
	private final Map<String, FileItem> mParts = new HashMap<String, FileItem>();
	
	public MultiPartRequest(HttpServletRequest aRequest) throws FileUploadException
		{
		if (ServletFileUpload.isMultipartContent(aRequest))
			{
			for (FileItem part : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(aRequest))
				{
				mParts.put(part.getFieldName(), part);
				}
			}
		}
	
	/**
	 * @return the content of the named part, null when the body has no such part
	 */
	public InputStream getInputStream(String aName) throws IOException
		{
		FileItem part = mParts.get(aName);
		return part == null ? null : part.getInputStream();
		}
	
	/**
	 * @return the length of the named part, -1 when the body has no such part
	 */
	public int getContentLength(String aName)
		{
		FileItem part = mParts.get(aName);
		return part == null ? -1 : (int)part.getSize();
		}
	}
