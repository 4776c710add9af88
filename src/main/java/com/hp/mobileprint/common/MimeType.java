/*
 * Maps the document types the print path knows between MIME strings and file extensions. Each
 * constant holds its MIME string and one or more lowercase extensions. fromType and
 * getMimeTypeFromExtension scan values() in declaration order and return the first match, or null.
 * The is…Type helpers group related constants, such as the legacy and OpenXML forms of one format.
 */
package com.hp.mobileprint.common;

import java.util.Locale;

/**
 * Document types by MIME string; toString() and getType() give that string.
 */
public enum MimeType {
	TXT("text/plain", "txt"),
	DOC("application/msword", "doc"),
	DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx"),
	XLS("application/vnd.ms-excel", "xls"),
	XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx"),
	PPT("application/vnd.ms-powerpoint", "ppt"),
	PPTX("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx"),
	/**
	 * The only type with two extensions, so both "a.tif" and "a.tiff" map to TIF.
	 */
	TIF("image/tiff", "tif", "tiff"),
	JPEG("image/jpeg", "jpg", "jpeg"),
	PNG("image/png", "png"),
	PDF("application/pdf", "pdf"),
	GIF("image/gif", "gif"),
	BMP("image/bmp", "bmp");

	private final String mType;
	/**
	 * Stored lowercase; getMimeTypeFromExtension lowercases only the file name, so each entry here
	 * must stay lowercase to match.
	 */
	private final String[] mExtensions;

	private MimeType(final String type, final String... extensions) {
		mType = type;
		mExtensions = extensions;
	}

	public String getType() {
		return mType;
	}

	@Override
	public String toString() {
		return mType;
	}

	/**
	 * @return the type with this MIME string, or null
	 */
	public static MimeType fromType(final String type) {
		// Compared without regard to case, so "IMAGE/PNG" gives PNG. A null type matches nothing
		// and gives null.
		for (MimeType mimeType : values()) {
			if (mimeType.mType.equalsIgnoreCase(type)) {
				return mimeType;
			}
		}
		return null;
	}

	/**
	 * @return the type of a file name's extension, or null if it is unknown
	 */
	public static MimeType getMimeTypeFromExtension(final String fileName) {
		if (fileName != null) {
			// Takes the text after the last dot. "Photo.JPEG" gives "jpeg" and so JPEG. A name
			// with no dot, such as "README", is compared whole as "readme" and gives null.
			final String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
			for (MimeType mimeType : values()) {
				for (String known : mimeType.mExtensions) {
					if (known.equals(extension)) {
						return mimeType;
					}
				}
			}
		}
		return null;
	}

	public static boolean isPptType(final MimeType type) {
		return type == PPT || type == PPTX;
	}

	public static boolean isTxtType(final MimeType type) {
		return type == TXT;
	}

	public static boolean isDocType(final MimeType type) {
		return type == DOC || type == DOCX;
	}

	public static boolean isXlsType(final MimeType type) {
		return type == XLS || type == XLSX;
	}

	/**
	 * Only TIF, which already covers both the .tif and .tiff extensions.
	 */
	public static boolean isTiffType(final MimeType type) {
		return type == TIF;
	}
}
