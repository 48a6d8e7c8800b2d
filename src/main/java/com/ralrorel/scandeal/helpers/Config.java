/*
 * Holds build-wide switches and picks the API base URL; with DEVELOPMENT false, getApiUrl returns
 * the production base, which the "scandeal.api" system property can override when the class loads.
 */
package com.ralrorel.scandeal.helpers;

public class Config
{
	private static final Boolean _DEVELOPMENT = false;
	public static final Boolean DEVELOPMENT  = Config._DEVELOPMENT;
	public static final Boolean SSL          = true;

	private static final String BASE_API_URL             = System.getProperty("scandeal.api", "https://web.example:443/cellPhoneApi/cellPhoneApi/");
	private static final String BASE_API_URL_DEVELOPMENT = "https://dev.example/app/cellPhoneApi/cellPhoneApi/";


	public static String getApiUrl()
	{
		if (DEVELOPMENT)
		{
			return BASE_API_URL_DEVELOPMENT;
		}
		else
		{
			return BASE_API_URL;
		}
	}

	/**
	 * Public and not final, so any caller can change it for everyone.
	 */
	public static String appendUrl = "promotion_device=android";
}
