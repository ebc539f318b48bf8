package se.ixdazo.android.util;

/**
 * The kind of build an app is, told by the suffix of its name. Only PROD talks to the production
 * servers; every other type, an unrecognised one included, uses the stage servers.
 */
public enum AppType
{
	PROD("");

	private final String suffix;

	private AppType(String suffix)
	{
		this.suffix = suffix;
	}

	public String getSuffix()
	{
		return suffix;
	}

	/**
	 * @return the type with the given suffix, or null when no type has it
	 */
	public static AppType getAppTypeFromSuffix(String suffix)
	{
		for (AppType appType : values())
		{
			if (appType.suffix.equals(suffix))
			{
				return appType;
			}
		}
		return null;
	}
}
