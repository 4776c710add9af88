/*
 * Turns a capability map, keyed like the one ePrinterInformation builds, into the Bundle that
 * IPrinterCapabilities callers read. It also supplies fixed lists of MIME types for cloud
 * printing. List-valued keys are copied only when the map has them, while the printer name fills
 * both the name and make-and-model entries. supports-cancel and is-supported are always true.
 */
package com.hp.mobileprint.cloud.eprint.device;

import android.os.Bundle;

import com.hp.mobileprint.common.IPrinterCapabilities;
import com.hp.mobileprint.common.MimeType;

import java.util.ArrayList;
import java.util.HashMap;

public class ePrintPrinterCapabilities implements IPrinterCapabilities {

	/**
	 * Must be non-null, because every getPrinterCapabilities call queries it. Its lists are put
	 * into the Bundle directly rather than rebuilt.
	 */
	private HashMap<String, ArrayList<String>> mEPrintCaps;
	private String mPrinterName;
	
	public ePrintPrinterCapabilities(HashMap<String, ArrayList<String>> eprintCaps, String printerName) {
		mEPrintCaps = eprintCaps;
		mPrinterName = printerName;
	}
	
	@Override
	public Bundle getPrinterCapabilities(Boolean cloudSetup) {
		Bundle caps = new Bundle();
		
		caps.putString("printer-name", mPrinterName);
		caps.putString("printer-make-model", mPrinterName);
		if(mEPrintCaps.containsKey("sides")) {
			caps.putStringArrayList("sides", mEPrintCaps.get("sides"));
		}
		if(mEPrintCaps.containsKey("print-color-mode")) {
			caps.putStringArrayList("print-color-mode", mEPrintCaps.get("print-color-mode"));
		}
		caps.putBoolean("supports-cancel", true);

		caps.putBoolean("is-supported", true);
		
		if(mEPrintCaps.containsKey("media-size-name")) {
			caps.putStringArrayList("media-size-name", mEPrintCaps.get("media-size-name"));
		}
		if(mEPrintCaps.containsKey("media-source")) {
			caps.putStringArrayList("media-source", mEPrintCaps.get("media-source"));
		}
		if(mEPrintCaps.containsKey("media-type")) {
			caps.putStringArrayList("media-type", mEPrintCaps.get("media-type"));
		}
		if(mEPrintCaps.containsKey("print-quality")) {
			caps.putStringArrayList("print-quality", mEPrintCaps.get("print-quality"));
		}
		// Becomes true only when the list contains "on". ePrinterInformation's list always holds
		// "off" and gains "on" only for marginless printers, so the key being present is not
		// enough.
		boolean fullBleedSupported = false;
		if(mEPrintCaps.containsKey("full-bleed-supported")) {
			if(mEPrintCaps.get("full-bleed-supported").contains("on")) {
				fullBleedSupported = true;
			}
		}
		caps.putBoolean("full-bleed-supported", fullBleedSupported);
		caps.putStringArrayList("mime-types", cloudMimeTypes());
		return caps;
	}
	
	/**
	 * Builds new lists on each call, so a caller may change the result freely. It returns 13
	 * entries: the eight types from getCloudRenderTypes, then the five standard ones.
	 */
	public static ArrayList<String> cloudMimeTypes() {
		ArrayList<String> cloudMimeTypes = getCloudRenderTypes();
		cloudMimeTypes.addAll(getStandardCloudTypes());
		return cloudMimeTypes;
	}
	
	public static ArrayList<String> getCloudRenderTypes() {
		ArrayList<String> cloudMimeTypes = new ArrayList<String>();
		cloudMimeTypes.add(MimeType.TXT.toString());
		cloudMimeTypes.add(MimeType.DOC.toString());
		cloudMimeTypes.add(MimeType.DOCX.toString());
		cloudMimeTypes.add(MimeType.XLS.toString());
		cloudMimeTypes.add(MimeType.XLSX.toString());
		cloudMimeTypes.add(MimeType.PPT.toString());
		cloudMimeTypes.add(MimeType.PPTX.toString());
		cloudMimeTypes.add(MimeType.TIF.toString());
		return cloudMimeTypes;
	}
	
	private static ArrayList<String> getStandardCloudTypes() {
		ArrayList<String> mimeTypes = new ArrayList<String>();
		mimeTypes.add(MimeType.JPEG.toString());
		mimeTypes.add(MimeType.PNG.toString());
		mimeTypes.add(MimeType.PDF.toString());
		mimeTypes.add(MimeType.GIF.toString());	
		mimeTypes.add(MimeType.BMP.toString());	
		return mimeTypes;
	}
	
	/**
	 * True when the type passes any of MimeType's ppt, txt, doc, xls or tiff checks. For any other
	 * type it is false.
	 */
	public static boolean isTypeForCloudToRender(MimeType type){
		return MimeType.isPptType(type) || 
			   MimeType.isTxtType(type) || 
			   MimeType.isDocType(type) ||
			   MimeType.isXlsType(type) ||
			   MimeType.isTiffType(type);
	}
}
