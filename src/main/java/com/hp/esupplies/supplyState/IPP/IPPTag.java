/*
 * Maps the one-byte tag codes of IPP messages to named constants: group delimiters (0x00–0x07) and
 * value types (0x10–0x4A). fromValue turns a code read from a message back into its constant.
 */
package com.hp.esupplies.supplyState.IPP;

enum IPPTag {
	kIPPDelimeterTag(0x00),
	kIPPOperationGroupDelimeterTag(0x01),
	kIPPJobGroupDelimeterTag(0x02),
	kIPPEndOfGroupsDelimeterTag(0x03),
	kIPPPrinterGroupDelimeterTag(0x04),
	kIPPUnsupportedGroupDelimeterTag(0x05),
	kIPPSubscriptionGroupDelimeterTag(0x06),
	kIPPEventNotificationGroupDelimeterTag(0x07),
	kIPPValueUnsupportedTag(0x10),
	kIPPValueDefaultTag(0x11),
	kIPPValueUnknowTag(0x12),
	kIPPValueNoValueTag(0x13),
	kIPPValueNotSettableTag(0x15),
	kIPPValueAdmineDefineTag(0x17),
	kIPPValueIntegerTag(0x21),
	kIPPValueBooleanTag(0x22),
	kIPPValueEnumTag(0x23),
	kIPPValueOctetStringTag(0x30),
	kIPPValueDateTimeTag(0x31),
	kIPPValueResolutionTag(0x32),
	kIPPValueRangeOfIntegerTag(0x33),
	kIPPValueCollectionTag(0x34),
	kIPPValueTextWithLanguageTag(0x35),
	kIPPValueNameWithLanguageTag(0x36),
	kIPPValueEndOfCollectionTag(0x37),
	kIPPValueTextWithoutLanguageTag(0x41),
	kIPPValueNameWithoutLanguageTag(0x42),
	kIPPValueKeywordTag(0x44),
	kIPPValueUriTag(0x45),
	kIPPValueUriSchemeTag(0x46),
	kIPPValueCharsetTag(0x47),
	kIPPValueNaturalLanguageTag(0x48),
	kIPPValueMimeMediaTypeTag(0x49),
	kIPPValueCollectionMemberTag(0x4A);
	
	public final int Value;
	
	IPPTag(int aValue) {
		Value = aValue;
	}
	
	/**
	 * Scans every constant in declaration order and returns the first whose Value matches. If no
	 * constant has the code it returns null; 0x14 and 0x16, for example, have no constant, so
	 * callers must handle null.
	 */
	public static IPPTag fromValue(int aValue) {
		IPPTag theResultTag = null;
		
		for (IPPTag theTag: IPPTag.values()) {
			if (theTag.Value == aValue) {
				theResultTag = theTag;
				break;
			}
		}
		
		return theResultTag;
	}
}
