/*
 * Builds one NDEFMessageParser for each NDEF message taken from a Bundle, a Parcel or an array,
 * and hands them out by index. Only the raw messages are written to a Parcel, and parseMessages
 * rebuilds the parsers when the object is read back. For this reason every constructor sets
 * mNdefMessages before calling it.
 */
package com.hp.android.printservice.nfc.parser.api;

import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

public class NFCDataParser implements Parcelable {

	private final NdefMessage[] mNdefMessages;
	private ArrayList<NDEFMessageParser> mParsedMessages = new ArrayList<NDEFMessageParser>();

	public NFCDataParser(Bundle data) {
		super();
		mNdefMessages = getMessagesFromBundle(data);
		parseMessages();
	}

	private NFCDataParser(Parcel in) {
		super();
		Parcelable[] rawMsgs = in.readParcelableArray(NdefMessage.class
				.getClassLoader());
		// Same typed-array copy as for a Bundle; an absent array leaves zero messages.
		mNdefMessages = (rawMsgs != null) ? Arrays.copyOf(rawMsgs,
				rawMsgs.length, NdefMessage[].class) : null;
		parseMessages();
	}

	public NFCDataParser(NdefMessage[] messagesArray) {
		super();
		mNdefMessages = messagesArray;
		parseMessages();
	}

	public int getMessageCount() {
		return (mNdefMessages != null) ? mNdefMessages.length : 0;
	}

	private void parseMessages() {
		if (mNdefMessages != null) {
			for (NdefMessage nfcMessage : mNdefMessages) {
				mParsedMessages.add(new NDEFMessageParser(nfcMessage));
			}
		}
	}

	/**
	 * An index outside 0 to count-1 returns null rather than throwing.
	 */
	public NDEFMessageParser getMessageParser(int index) {
		NDEFMessageParser parser = null;
		if (index >= 0 && index < getMessageCount()) {
			parser = mParsedMessages.get(index);
		}
		return parser;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelableArray(mNdefMessages, flags);
	}

	public static final Parcelable.Creator<NFCDataParser> CREATOR = new Parcelable.Creator<NFCDataParser>() {
		@Override
		public NFCDataParser createFromParcel(Parcel in) {
			return new NFCDataParser(in);
		}

		@Override
		public NFCDataParser[] newArray(int size) {
			return new NFCDataParser[size];
		}
	};

	/**
	 * Reads the messages stored under NfcAdapter.EXTRA_NDEF_MESSAGES and copies the Parcelable
	 * array into a typed NdefMessage array. A missing bundle or key gives null, which
	 * getMessageCount reports as zero.
	 */
	private static NdefMessage[] getMessagesFromBundle(Bundle intentExtras) {
		NdefMessage[] messages = null;
		if (intentExtras != null) {
			Parcelable[] rawMsgs = intentExtras.getParcelableArray(NfcAdapter.EXTRA_NDEF_MESSAGES);
			if (rawMsgs != null) {
				messages = Arrays.copyOf(rawMsgs,
						rawMsgs.length, NdefMessage[].class);
			}
		}
		return messages;
	}
}
