/*
 * Holds the attributes of one stylesheet association, fixed once by the constructor.
 */
package com.novell.xml.util;

/**
 * Class containing information about an xml stylesheet association
 */
public class StylesheetAssociation
{
 	private String href;
	private String type;
	private String title;
	private String media;
   private String charset;
	private boolean alternate;

	public StylesheetAssociation(String href, String type,
                                String title, String media,
                                String charset, boolean alternate) {
		// Both href and type are required: null or empty throws IllegalArgumentException, so
		// getHref and getType never return null.
		if (href == null || href.length() < 1 ||
			type == null || type.length() < 1)
			throw new IllegalArgumentException("invalid href or type");

		this.href = href;
		this.type = type;
		this.title = title;
		this.media = media;
      this.charset = charset;
		this.alternate = alternate;
	}

	public String getHref() {
		return href;
	}

	public String getType() {
		return type;
	}
   
	/**
	 * Optional title, media and charset may be stored as null; their getters, this one included,
	 * return an empty string instead.
	 */
	public String getTitle() {
		return title != null ? title : "";
	}

	public String getMedia() {
		return media != null ? media : "";
	}

   	public String getCharset() {
 		return charset != null ? charset : "";
   	}

	public boolean isAlternate() {
		return alternate;
	}
}
