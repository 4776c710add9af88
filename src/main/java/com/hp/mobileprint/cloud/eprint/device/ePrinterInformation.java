/*
 * Looks up a cloud-registered printer by email address, then collects its id, model,
 * make-and-model and capabilities through GET requests on the connector, parsing each XML reply
 * with DOMUtil. collectPrinterInformation runs two stages. storeBasicPrinterInfo queries the
 * printer list and follows the returned Link to get the printer id; storePrinterCaps then requests
 * the processing elements, follows a second Link and fills mCaps. Results stay in fields that the
 * getters return, so collectPrinterInformation must run first. Failures come back as a string in
 * mErrorResult rather than as exceptions, and null means success.
 */
package com.hp.mobileprint.cloud.eprint.device;

import android.util.Log;

import com.hp.mobileprint.cloud.common.CloudConstants;
import com.hp.mobileprint.cloud.common.DOMUtil;
import com.hp.mobileprint.cloud.common.ICloudResponse;
import com.hp.mobileprint.cloud.common.IConnector;
import com.hp.mobileprint.cloud.eprint.auth.IEPrintAccount;
import com.hp.mobileprint.cloud.eprint.job.CloudBundleTranslation;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParserException;

public class ePrinterInformation implements IePrinterInformation
{
	final private static String TAG = ePrinterInformation.class.getSimpleName();
	
	private final IConnector mConnector;
	private final IEPrintAccount mAccount;
	private String mPrinterEmailAddress;
	/**
	 * Once set by a successful lookup it acts as a cache: storeBasicPrinterInfo skips the network
	 * while it is non-null, and setPrinterEmailAddress clears it.
	 */
	private String mPrinterID;
	/**
	 * Null after a successful collect; otherwise eprint-printer-forbidden, eprint-printer-error or
	 * eprint-cloud-error.
	 */
	private String mErrorResult;
	/**
	 * Uses the same keys that ePrintPrinterCapabilities copies into its Bundle. Stays null until a
	 * caps document has been parsed.
	 */
	private HashMap<String, ArrayList<String> > mCaps;
	private String mPrinterName;
	private String mPrinterModel;
	
	public ePrinterInformation(IConnector connector, IEPrintAccount account)
	{
		mConnector = connector;
		mAccount = account;
		mCaps = null;
		mPrinterName = null;
		mPrinterModel = null;
	}
	
	public ePrinterInformation(IConnector connector, IEPrintAccount account, String emailAddress)
	{
		this(connector, account);
		setPrinterEmailAddress(emailAddress);
	}
	
	/**
	 * Clearing the id makes the next collectPrinterInformation look the printer up again for the
	 * new address.
	 */
	public void setPrinterEmailAddress(String emailAddress)
	{
		mPrinterEmailAddress = emailAddress;
		mPrinterID = null;
	}
	
	@Override
	public void collectPrinterInformation()
	{
		// Reset first, so a failure from an earlier call does not block this one.
		mErrorResult = null;
		storeBasicPrinterInfo();
		// A reply without a Link element, or a linked document that does not parse, leaves the id
		// null without setting an error. Both cases are reported here as eprint-cloud-error.
		if(mErrorResult == null && mPrinterID == null){
			mErrorResult = "eprint-cloud-error";
		}
		// Caps are requested again on every successful call, even when the cached id let the
		// lookup be skipped.
		if(mErrorResult == null){
			storePrinterCaps();
		}
	}
	
	@Override
	public HashMap<String, ArrayList<String>> getPrinterCaps()
	{
		return mCaps;
	}
	
	@Override
	public String getPrinterName()
	{
		return mPrinterName;
	}
	
	@Override
	public String getPrinterModel()
	{
		return mPrinterModel;
	}
	
	@Override
	public String getErrorResult(){
		return mErrorResult;
	}
	
	private void storeBasicPrinterInfo()
	{
		// Printer information has already been collected.
		if (mPrinterID != null) {
			return;
		}

		// Get printer information.
		try {
			final ICloudResponse response = getPrinterByEmailAddress(mPrinterEmailAddress);

			// Check status code.
			int errorCode = response.getStatusCode();
			// 401 and 403 set eprint-printer-forbidden without an exception. Any other status of
			// 400 or more throws, and the catch below turns that into eprint-printer-error.
			if (errorCode >= 400) {
				response.close();
				
				if (errorCode == 401 || errorCode == 403) {
					mErrorResult = "eprint-printer-forbidden";
				} else {
					throw new IOException(response.getReasonPhrase());
				}
			} else {
				// Parse XML.
				Document xmlDoc = DOMUtil.buildDocument(response.getContentAsStream());
				response.close();

				if (xmlDoc == null) {
					mErrorResult = "eprint-cloud-error";
					Log.w(TAG, "Could not get printer info");
				} else {
					// Get the PrinterReference element.
					Element topElement = xmlDoc.getDocumentElement();
					Element printerRefElem = DOMUtil.findFirstElementByTagName(topElement, "PrinterReference");
	
					Log.d(TAG, "# -------------");
	
					// Get PrinterModelNumber, empty if missing.
					Element tmpElem = DOMUtil.findFirstElementByTagName(printerRefElem, "PrinterModelNumber");
					// The model is stored as soon as it is read, so it stays set even if a later
					// step fails.
					String PrinterModelNumberString = (tmpElem != null) ? tmpElem.getFirstChild().getNodeValue() : "";
					mPrinterModel = PrinterModelNumberString;
					Log.d(TAG, "PrinterModelNumber: " + PrinterModelNumberString);
	
					// Get link to onramp that contains additional printer info. End if failure.
					tmpElem = DOMUtil.findFirstElementByTagName(printerRefElem, "Link");
					// Without a Link nothing more is read, and mPrinterID stays null.
					if (tmpElem != null) {
						String lastLinkHref = tmpElem.getAttribute("href");
						
						// Create URL to get printer information.
						final ICloudResponse printerResponse = mConnector.get(mAccount, CloudConstants.ONRAMP_BASE_URL + lastLinkHref, null);
						int statusCode = printerResponse.getStatusCode();
	
						// Check status code.
						if (statusCode >= 400) {
							mErrorResult = "eprint-printer-error";
							// The reason phrase is read before the response is closed and becomes
							// the message that the catch below logs.
							final String reasonPhrase = printerResponse.getReasonPhrase();
							printerResponse.close();
							throw new IOException(reasonPhrase);
						} else {
							// Parse XML.
							xmlDoc = DOMUtil.buildDocument(printerResponse.getContentAsStream());
							printerResponse.close();
	
							if (xmlDoc != null) {
								topElement = xmlDoc.getDocumentElement();
	
								// Get EmailAddress, empty if missing.
								tmpElem = DOMUtil.findFirstElementByTagName(topElement, "EmailAddress");
								// Used only for logging; the address is not compared with the one
								// that was requested.
								String emailAddressString = (tmpElem != null) ? tmpElem.getFirstChild().getNodeValue() : "";
								Log.d(TAG, "EmailAddress: " + emailAddressString);
	
								// Get PrinterId & store, empty if missing.
								tmpElem = DOMUtil.findFirstElementByTagName(topElement, "PrinterId");
								String printerIdString = (tmpElem != null) ? tmpElem.getFirstChild().getNodeValue() : "";
								// A missing PrinterId stores an empty string rather than null, so
								// collectPrinterInformation treats the lookup as a success and
								// goes on to request caps.
								mPrinterID = printerIdString;
								Log.d(TAG, "PrinterId: " + printerIdString);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// Handles IOExceptions from either request, from parsing and from the throws above
			// alike.
			mErrorResult = "eprint-printer-error";
			Log.e(TAG, "Could not get printer info", e);
		}
	}
	
	/**
	 * emailID is URL-encoded into the query.
	 */
	private ICloudResponse getPrinterByEmailAddress(String emailID) throws IOException {
		// URLEncoder with UTF-8 escapes reserved characters, so "a+b@x" is sent as "a%2Bb%40x".
		return mConnector.get(mAccount, CloudConstants.PRINTERS_LIST_URL + "?emailid=" + URLEncoder.encode(emailID, "UTF-8"), null);
	}
	

	/**
	 * A status of 400 or more, or an IOException or XmlPullParserException from parsing, sets
	 * eprint-printer-error.
	 */
	private void storePrinterCaps()
	{
		ICloudResponse capsResponse = null;
		try {
			// Unlike the email address, the id goes into the path without encoding.
			capsResponse = mConnector.get(mAccount, CloudConstants.PRINTERS_LIST_URL + mPrinterID + "/supportedprocessingelements", null);
			if (capsResponse.getStatusCode() >= 400) {
				mErrorResult = "eprint-printer-error";
				final String reasonPhrase = capsResponse.getReasonPhrase();
				capsResponse.close();
				throw new IOException(reasonPhrase);
			}		
			parsePrinterCapabilities(capsResponse);
		} catch (IOException e) {
			mErrorResult = "eprint-printer-error";
			Log.e(TAG, "IOException retrieving printer caps");
		} catch (XmlPullParserException e) {
			mErrorResult = "eprint-printer-error";
			Log.e(TAG, "XmlPullParserException retrieving printer caps");
		} finally {
			if (capsResponse != null) {
				capsResponse.close();
			}
		}
	}
	
	/**
	 * Reads the make-and-model, then fetches the document behind the
	 * PrinterSupportedProcessingElements Link and builds mCaps from it. A missing element or Link
	 * throws IOException and an unparsable document throws XmlPullParserException;
	 * storePrinterCaps handles both.
	 */
	private void parsePrinterCapabilities(ICloudResponse response) throws IOException, XmlPullParserException
	{
		// Parse XML.
		Document xmlDoc = DOMUtil.buildDocument(response.getContentAsStream());
		if (xmlDoc == null) {
			throw new XmlPullParserException("Invalid XML");
		}

		// Get inner text of PrinterMakeAndModel element.
		Element topElement = xmlDoc.getDocumentElement();
		Element tmpElem = DOMUtil.findFirstElementByTagName(topElement, "PrinterMakeAndModel");
		String printerMakeAndModelString = (tmpElem != null) ? tmpElem.getFirstChild().getNodeValue() : "";
		// Stored before the checks below, so the name survives a later failure.
		mPrinterName = printerMakeAndModelString;
		Log.d(TAG, "PrinterName: " + printerMakeAndModelString);

		// Go into element PrinterSupportedProcessingElements and follow its link to get the data needed to complete the bundle.
		tmpElem = DOMUtil.findFirstElementByTagName(topElement, "PrinterSupportedProcessingElements");
		if (tmpElem == null) {
			throw new IOException("Could not find PrinterSupportedProcessingElements element");
		}

		// Get link to onramp that contains additional printer info. End if failure.
		tmpElem = DOMUtil.findFirstElementByTagName(tmpElem, "Link");
		if (tmpElem == null) {
			throw new IOException("Could not find Link element");
		}

		String lastLinkHref = tmpElem.getAttribute("href");
		final ICloudResponse capsLinkResponse = mConnector.get(mAccount, CloudConstants.ONRAMP_BASE_URL + lastLinkHref, null);
		int statusCode = capsLinkResponse.getStatusCode();

		// Check status code.
		if (statusCode >= 400) {
			// storePrinterCaps's catch sets this same value again after the throw.
			mErrorResult = "eprint-printer-error";
			final String reasonPhrase = capsLinkResponse.getReasonPhrase();
			capsLinkResponse.close();
			throw new IOException(reasonPhrase);
		}else{
			// Parse XML.
			xmlDoc = DOMUtil.buildDocument(capsLinkResponse.getContentAsStream());
			capsLinkResponse.close();

			// If the linked document fails to parse, XmlPullParserException is thrown and mCaps
			// keeps its previous value.
			if (xmlDoc != null) {
				topElement = xmlDoc.getDocumentElement();

				// Store capabilities for future use
				mCaps = new HashMap<String, ArrayList<String>>();

				// US Letter is always the first size. Later sizes are added only when their
				// translation is non-null and not already in the list.
				ArrayList<String> mediaSizeList = new ArrayList<String>();
				mediaSizeList.add(CloudBundleTranslation.getBundleMediaSizeValue("NaLetter_8.5x11in"));

				ArrayList<String> mediaTypeList = new ArrayList<String>();
				// auto is always the first media type, and each translated type is added only
				// once.
				mediaTypeList.add("auto");

				// Becomes true if any bin's Plex text passes checkDuplexSupport. Once it is true,
				// later bins' Plex elements are not examined.
				boolean duplexSupported = false;
				tmpElem = DOMUtil.findFirstElementByTagName(topElement, "InputBins");
				if (tmpElem != null) {
					List<Element> allInputBinsElements = DOMUtil.findAllElementsByTagName(tmpElem, "InputBin");
					int inputBinListSize = allInputBinsElements.size();
					Log.d(TAG, "Received InputBin list with size: " + inputBinListSize);
					for (Element inputBinElement : allInputBinsElements) {

						// Extract Plex string
						tmpElem = DOMUtil.findFirstElementByTagName(inputBinElement, "Plex");
						if (tmpElem != null && tmpElem.hasChildNodes()) {
							if (duplexSupported == false) {
								String duplexString = tmpElem.getFirstChild().getNodeValue();
								duplexSupported = CloudBundleTranslation.checkDuplexSupport(duplexString);
							}
						}

						// Extract supported media size names.
						tmpElem = DOMUtil.findFirstElementByTagName(inputBinElement, "MediaSizeNamesSupported");

						if (tmpElem != null && tmpElem.hasChildNodes()) {
							// Name children take precedence, and the Default attribute is used
							// only for a bin that has none. A bin listing two Names ignores its
							// Default, while a bin with no Name elements adds only its translated
							// Default.
							String defaultSizeString = tmpElem.getAttribute("Default");

							List<Element> allNameElements = DOMUtil.findAllElementsByTagName(tmpElem, "Name");
							if (allNameElements.size() > 0) {
								for (Element nameElement : allNameElements) {
									String currentMediaSizeString = CloudBundleTranslation.getBundleMediaSizeValue(nameElement.getFirstChild().getNodeValue());
									if ((currentMediaSizeString != null) && (!mediaSizeList.contains(currentMediaSizeString))) {
										mediaSizeList.add(currentMediaSizeString);
									}
								}
							} else {
								String defaultMediaSize = CloudBundleTranslation.getBundleMediaSizeValue(defaultSizeString);
								if ((defaultMediaSize != null) && (!mediaSizeList.contains(defaultMediaSize))) {
									mediaSizeList.add(defaultMediaSize);
								}
							}
						}

						// Extract MediaType string.
						tmpElem = DOMUtil.findFirstElementByTagName(inputBinElement, "MediaTypesSupported");

						if (tmpElem != null && tmpElem.hasChildNodes()) {
							// Uses the same rule as sizes: Type children first, and the Default
							// attribute only when a bin has none.
							String defaultString = tmpElem.getAttribute("Default");

							List<Element> allTypeElements = DOMUtil.findAllElementsByTagName(tmpElem, "Type");
							if (allTypeElements.size() > 0) {
								for (Element typeElement : allTypeElements) {
									// Check against table and add a translated version if needed.
									String mediaTypeString = typeElement.getFirstChild().getNodeValue();
									String translatedMediaType = CloudBundleTranslation.getBundleMediaType(mediaTypeString);
									if (!mediaTypeList.contains(translatedMediaType)) {
										mediaTypeList.add(translatedMediaType);
									}
								}
							} else {
								String translatedMediaType = CloudBundleTranslation.getBundleMediaType(defaultString);
								if (!mediaTypeList.contains(translatedMediaType)) {
									mediaTypeList.add(translatedMediaType);
								}
							}
						}

					}
				}

				mCaps.put("media-size-name", mediaSizeList);
				mCaps.put("media-type", mediaTypeList);

				// Continue with sides
				mCaps.put("sides", CloudBundleTranslation.getBundlePlexList(duplexSupported));

				// Continue with full bleed supported
				ArrayList<String> fullBleedOptions = new ArrayList<String>();
				// off is always offered, and on is added when any Margin is reported marginless.
				// ePrintPrinterCapabilities looks for that "on" to set full bleed.
				fullBleedOptions.add("off");

				tmpElem = DOMUtil.findFirstElementByTagName(topElement, "Margins");
				if (tmpElem != null && tmpElem.hasChildNodes()) {
					boolean marginlessSupported = false;
					List<Element> allMarginElements = DOMUtil.findAllElementsByTagName(tmpElem, "Margin");
					for (Element marginElement : allMarginElements) {
						String marginText = marginElement.getFirstChild().getNodeValue();
						// The non-short-circuit | still translates every remaining Margin after
						// one returns true, so the result is the OR of all of them.
						marginlessSupported = marginlessSupported | CloudBundleTranslation.getBundleMarginLessSupported(marginText);
					}

					if (marginlessSupported == true) {
						fullBleedOptions.add("on");
					}
				}

				mCaps.put("full-bleed-supported", fullBleedOptions);

				// Continue with print quality
				ArrayList<String> printQualities = new ArrayList<String>();
				// normal is always first, and each translated PQ is added only once.
				printQualities.add("normal");

				tmpElem = DOMUtil.findFirstElementByTagName(topElement, "PrintQualities");
				if (tmpElem != null && tmpElem.hasChildNodes()) {
					List<Element> allPQElements = DOMUtil.findAllElementsByTagName(tmpElem, "PQ");
					for (Element PQElement : allPQElements) {
						String bundleTranslatedPQ = CloudBundleTranslation.getBundlePrintQuality(PQElement.getFirstChild().getNodeValue());
						if (!printQualities.contains(bundleTranslatedPQ)) {
							printQualities.add(bundleTranslatedPQ);
						}
					}
				}

				mCaps.put("print-quality", printQualities);

				// Continue with print-color-mode
				ArrayList<String> colors = new ArrayList<String>();
				// monochrome is always first, so a document without Colors still reports one color
				// mode.
				colors.add("monochrome");

				tmpElem = DOMUtil.findFirstElementByTagName(topElement, "Colors");
				if (tmpElem != null && tmpElem.hasChildNodes()) {
					List<Element> allColorElements = DOMUtil.findAllElementsByTagName(tmpElem, "Color");
					for (Element colorElement : allColorElements) {
						String bundleTranslatedColor = CloudBundleTranslation.getBundleColorMode(colorElement.getFirstChild().getNodeValue());
						if (!colors.contains(bundleTranslatedColor)) {
							colors.add(bundleTranslatedColor);
						}
					}
				}

				mCaps.put("print-color-mode", colors);

				// Finish with media-source. There is always an auto mode here.
				ArrayList<String> mediaSource = new ArrayList<String>();
				// auto is the only source offered, and the document is not consulted for it.
				mediaSource.add("auto");

				mCaps.put("media-source", mediaSource);
			} else {
				// Reached when the linked document does not parse, so mCaps is left as it was.
				throw new XmlPullParserException("Invalid XML");
			}
		}		
	}
	
}
