/*
 * RemoteComms runs blocking request/reply exchanges with the remote-control protocol on one
 * RawComms slot: listing variables, reading a variable and writing one. Each public call resets
 * mHandle, sends a message, then waits up to 5000 ms on mHandle. The three listeners set mHandle
 * when a link event for mSlot or a reply arrives, and the data listener decodes replies into the
 * shared fields mItems or mValue, which the waiting call then reads. link() must run first because
 * it registers the listeners, and closeLink() removes them.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class RemoteComms {

	private RawComms				mRawComms;
	private byte					mSlot;
	private AutoResetEvent			mHandle			= new AutoResetEvent(false);
	private ArrayList<Variable>		mItems;
	private Object					mValue;

	/**
	 * Link events for other slots are ignored, so only this slot's link-up releases a waiting
	 * link().
	 */
	private RawComms.OnLinkUpListener		mLinkUpListener	= new RawComms.OnLinkUpListener() {

														@Override
														public void onLinkUp(byte slot, Protocols protocol) {
															if (slot == mSlot) {
																mHandle.set();
															}
														}
													};

	/**
	 * Releases closeLink() when this slot reports its link is down.
	 */
	private RawComms.OnLinkDownListener		mLinkDownListener = new RawComms.OnLinkDownListener() {

														@Override
														public void onLinkDown(byte slot, SlotStates links) {
															if (slot == mSlot) {
																mHandle.set();
															}
														}
													};
	/**
	 * Decodes replies with message code 0x25; other codes never set mHandle. The slot argument is
	 * not checked here.
	 */
	private RawComms.OnDataRXListener		mDataRXListener	= new RawComms.OnDataRXListener() {

														@Override
														public void onDataRX(byte slot, byte protocol, byte[] Data) {

															Message msg = new Message();
															msg.setBytes(Data);
															short m = (short) (msg.getMsg() & ((short)0xFF));
															RemoteControlDescriptionMessage description = new RemoteControlDescriptionMessage();

															if (m == (short)0x25) {
																description.setBytes(Data);
																// The type word holds a byte length in its low 8
																// bits and a kind in bits 8 to 13. For example,
																// 0x0104 gives varLen 4 and varType 0x100, which is
																// a 4-byte integer.
																short varLen = (short) (description.getVarType() & 0xFF);
																short varType = (short) (description.getVarType() & 0x3F00);
																
																// Kind 0x800 is a name-list reply, and every other
																// kind carries one variable's value.
																if (0x800 == varType) {
																	// get variable names
																	synchronized (this) {
																		mItems = new ArrayList<Variable>();
																		// entries of 18 bytes each: 2-byte type followed by a 16-byte name
																		for (int i = 20; i + 18 <= Data.length; i += 18) {
																			byte[] b = new byte[18];
																			System.arraycopy(Data, i, b, 0, 18);
																			ByteBuffer c = ByteBuffer.wrap(Data, i, 18);
																			c.order(ByteOrder.LITTLE_ENDIAN);
																			
																			short nextVarType = c.getShort();

																			// Entries whose type is 0xFFFF are skipped.
																			if ((nextVarType & 0xFFFF) != 0xFFFF) {
																				byte[] n = new byte[16];
																				c.get(n);
																				String name = "";
																				try {
																					name = new String(n, "UTF8");
																				} catch (UnsupportedEncodingException e) {
																					// UTF8 is always supported
																				}
																				// trim() also strips trailing NUL padding from the
																				// fixed 16-byte name, because NUL is below the space
																				// character.
																				mItems.add(new Variable(name.trim(), nextVarType));
																			}
																		}
																	}
																	mHandle.set();
																} else {

																	// get variable value
																	int l = Math.max(Data.length - 20, 0);
																	byte[] value = new byte[l];
																	if (l > 0) {
																		System.arraycopy(Data, 20, value, 0, l);
																	}
																	
																	// Integers are little-endian, and they are decoded
																	// only when the reply holds at least varLen bytes.
																	// Otherwise mValue is left as it was, and
																	// getVariable clears it to null beforehand.
																	if (0x100 == varType && varLen <= value.length) {
																		// var type is an integer
																		switch (varLen) {
																		
																		case 1:
																			// A 1-byte value is stored as a boxed Byte.
																			mValue = value[0];
																			break;
																		case 2:
																			// Bytes 0x34, 0x12 give 0x1234.
																			short sint = (short) ((value[0] & 0xFF)
																					+ ((value[1] & 0xFF) << 8));
																			mValue = sint;
																			break;
																			
																		case 4: {
																			int int32 = (int) ((value[0] & 0xFF)
																					+ ((value[1] & 0xFF) << 8)
																					+ ((value[2] & 0xFF) << 16)
																					+ ((value[3] & 0xFF) << 24));
																			mValue = int32;
																		}
																			break;
																		
																		case 8: {
																			long int64 = 0;
																			// The loop walks from the highest byte down so that
																			// value[0] ends up least significant.
																			for (int k = 7; k >= 0; k--) {
																				int64 = (int64 << 8) | (value[k] & 0xFF);
																			}
																			mValue = int64;
																		}
																			break;
																		
																		// Widths other than 1, 2, 4 or 8 yield null.
																		default:
																			mValue = null;
																			break;
																		}
																	}

																	else if (0xA00 == varType && value.length >= 4) {
																		// var type is an float
																		int int32 = (int) ((value[0] & 0xFF)
																				+ ((value[1] & 0xFF) << 8)
																				+ ((value[2] & 0xFF) << 16)
																				+ ((value[3] & 0xFF) << 24));
																		// The four little-endian bytes are IEEE-754
																		// single-precision bits.
																		mValue = Float.intBitsToFloat(int32);
																	}

																	else if (0x300 == varType) {
																		String strvalue = "";
																		// The loop reads at most varLen bytes, and a NUL
																		// byte is appended before the loop stops.
																		for (int i = 0; i < (Math.min(varLen, value.length)); i++) {
																			char myval = (char) value[i];
																			strvalue += myval;
																			if (myval == 0) {
																				break;
																			}
																		}
																		mValue = strvalue;
																	}
																	else if (0x900 == varType) {
																		// Byte-array variables return the whole payload
																		// after the header.
																		mValue = value;
																	}
																	else {
																		mValue = null;
																	}
																	// Any non-list 0x25 reply releases the waiting
																	// caller, including replies to setVariable.
																	mHandle.set();
																}
															}
														} // on datarx
													};

	public RemoteComms(RawComms rawComms, byte slot) {
		mRawComms = rawComms;
		mSlot = slot;
	}

	/**
	 * Resetting before registering means a stale signal cannot satisfy this wait.
	 * InterruptedException surfaces as a RuntimeException.
	 */
	public void link() {
		mHandle.reset();
		mRawComms.setOnLinkUpListener(mLinkUpListener);
		mRawComms.setOnLinkDownListener(mLinkDownListener);
		mRawComms.setOnDataRXListener(mDataRXListener);
		mRawComms.link(mSlot, Protocols.RemoteControl);
		try {
			mHandle.waitOne(5000);
		} catch (InterruptedException e) {
			throw new RuntimeException("link timeout");
		}
	}

	/**
	 * The listeners are removed only after the wait, so the link-down event can still release it.
	 */
	public void closeLink() {
		mHandle.reset();
		mRawComms.closeLink(mSlot);
		try {
			mHandle.waitOne(5000);
		} catch (InterruptedException e) {
			throw new RuntimeException("closeLink timeout");
		}
		mRawComms.removeOnLinkUpListener(mLinkUpListener);
		mRawComms.removeOnLinkDownListener(mLinkDownListener);
		mRawComms.removeOnDataRXListener(mDataRXListener);
	}

	public ArrayList<Variable> getVariables() {
		mHandle.reset();
		RemoteControlDescriptionMessage message = new RemoteControlDescriptionMessage();
		// The loop runs once, writing "*" followed by a NUL terminator as the requested name.
		for (int i = 0; (i < message.getData().length) && (i < 1); i++) {
			message.getData()[i] = (byte) "*".charAt(i);
			i++;
			message.getData()[i] = 0;
		}
		// Code 35 is the read/describe request; setVariable uses 36.
		message.setMsg((short) 35);
		mRawComms.sendMessage(mSlot, message);
		try {
			mHandle.waitOne(5000);
		} catch (InterruptedException e) {
			throw new RuntimeException("getVariables timeout");
		}
		synchronized (this) {
			// The list is handed over and the field cleared, so a later call only sees a list that
			// arrives after it was issued.
			ArrayList<Variable> items = mItems;
			mItems = null;
			return items;
		}
	}
	
	/**
	 * Integer, float and 1-byte replies are all Number subclasses. A null, String or byte[] result
	 * makes this throw.
	 */
	public int getIntVariable(Variable variable) {
		return ((Number) getVariable(variable)).intValue();
	}

	public Object getVariable(Variable variable) {
		mHandle.reset();
		mValue = null;
		RemoteControlDescriptionMessage getVarible = new RemoteControlDescriptionMessage();
		// Each character is copied as one byte and followed by a NUL, which a later character
		// overwrites. "TEMP" becomes T, E, M, P, 0.
		for (int i = 0; (i < getVarible.getData().length) && (i < variable.getName().length());) {
			getVarible.getData()[i] = (byte) variable.getName().charAt(i);
			i++;
			getVarible.getData()[i] = 0;
		}
		getVarible.setMsg((short) 35);
		mRawComms.sendMessage(mSlot, getVarible);
		try {
			mHandle.waitOne(5000);
		} catch (InterruptedException e) {
			throw new RuntimeException("getVariable timeout");
		}
		// The value is whatever the data listener decoded, or null.
		return mValue;
	}

	public void setVariable(Variable variable, int value) {
		mHandle.reset();
		RemoteControlValueMessage valueMessage = new RemoteControlValueMessage();
		for (int i = 0; (i < valueMessage.getData().length) && (i < variable.getName().length());) {
			valueMessage.getData()[i] = (byte) variable.getName().charAt(i);
			i++;
			valueMessage.getData()[i] = 0;
		}
		valueMessage.setMsg((short) 36);
		
		// The same split of the type word used when decoding replies.
		int varLen = (short) (variable.getVarType() & 0xFF);
		short varType = (short) (variable.getVarType() & 0x3F00);
		if (0x100 == varType) {
			long longValue;
			longValue = value;
			valueMessage.setValueSize(varLen);
			// The cases fall through, filling from the highest index down in little-endian order.
			// With varLen 2 and a value of 0x1234, index 1 gets 0x12 and index 0 gets 0x34.
			switch(varLen)
			{
			case 8:
				valueMessage.getValue()[--varLen] = (byte) ((longValue >> 56) & 0xFF);
				valueMessage.getValue()[--varLen] = (byte) ((longValue >> 48) & 0xFF);
				valueMessage.getValue()[--varLen] = (byte) ((longValue >> 40) & 0xFF);
				valueMessage.getValue()[--varLen] = (byte) ((longValue >> 32) & 0xFF);
			case 4:
				valueMessage.getValue()[--varLen] = (byte) ((longValue >> 24) & 0xFF);
				valueMessage.getValue()[--varLen] = (byte) ((longValue >> 16) & 0xFF);
			case 2:
				valueMessage.getValue()[--varLen] = (byte) ((longValue >> 8) & 0xFF);
			case 1:
				valueMessage.getValue()[--varLen] = (byte) (longValue & 0xFF);
			}
		}
		else {
			// Non-integer kinds receive the decimal text with a NUL terminator, so 42 is sent as
			// '4', '2', 0 with a size of 3.
			String s = String.valueOf(value);
			valueMessage.setValueSize(s.length() + 1);
			for (int i = 0; i < (s.length()) + 1; i++) {
				if (i >= s.length()) {
					valueMessage.getValue()[i] = 0;
				} else {
					valueMessage.getValue()[i] = (byte) s.charAt(i);
				}
			}
		}
		mRawComms.sendMessage(mSlot, valueMessage);
		try {
			mHandle.waitOne(5000);
		} catch (InterruptedException e) {
			throw new RuntimeException("setVariables timeout");
		}
	}

	public void setVariable(Variable variable, String value) {
		mHandle.reset();
		RemoteControlValueMessage valueMessage = new RemoteControlValueMessage();
		for (int i = 0; (i < valueMessage.getData().length) && (i < variable.getName().length());) {
			valueMessage.getData()[i] = (byte) variable.getName().charAt(i);
			i++;
			valueMessage.getData()[i] = 0;
		}
		valueMessage.setMsg((short) 36);

		int varLen = (short) (variable.getVarType() & 0xFF);
		short varType = (short) (variable.getVarType() & 0x3F00);
		if (0x100 == varType) {
			long longValue;
			// Long.valueOf throws NumberFormatException for text that is not a decimal integer,
			// before anything is sent.
			longValue = Long.valueOf(value);
			valueMessage.setValueSize(varLen);
			switch (varLen) {
			case 8:
				valueMessage.getValue()[--varLen] = (byte) ((longValue >> 56) & 0xFF);
				valueMessage.getValue()[--varLen] = (byte) ((longValue >> 48) & 0xFF);
				valueMessage.getValue()[--varLen] = (byte) ((longValue >> 40) & 0xFF);
				valueMessage.getValue()[--varLen] = (byte) ((longValue >> 32) & 0xFF);
			case 4:
				valueMessage.getValue()[--varLen] = (byte) ((longValue >> 24) & 0xFF);
				valueMessage.getValue()[--varLen] = (byte) ((longValue >> 16) & 0xFF);
			case 2:
				valueMessage.getValue()[--varLen] = (byte) ((longValue >> 8) & 0xFF);
			case 1:
				valueMessage.getValue()[--varLen] = (byte) (longValue & 0xFF);
			}
		} else {
			// For non-integer kinds the text is sent one byte per character, with the size
			// counting the trailing NUL.
			valueMessage.setValueSize(value.length() + 1);
			for (int i = 0; i < (value.length()) + 1; i++) {
				if (i >= value.length()) {
					valueMessage.getValue()[i] = 0;
				} else {
					valueMessage.getValue()[i] = (byte) value.charAt(i);
				}
			}
		}
		mRawComms.sendMessage(mSlot, valueMessage);
		try {
			mHandle.waitOne(5000);
		} catch (InterruptedException e) {
			throw new RuntimeException("SetVariables timeout");
		}
	}

	public void setVariable(Variable variable, byte[] value) {
		mHandle.reset();
		RemoteControlValueMessage valueMessage = new RemoteControlValueMessage();
		for (int i = 0; (i < valueMessage.getData().length) && (i < variable.getName().length());) {
			valueMessage.getData()[i] = (byte) variable.getName().charAt(i);
			i++;
			valueMessage.getData()[i] = 0;
		}
		valueMessage.setMsg((short) 36);
		
		short varType = (short) (variable.getVarType() & 0x3F00);
		// Only kind 0x900 accepts raw bytes; any other kind throws before a message is sent.
		if ( 0x900 == varType ) {
			valueMessage.setValueSize(value.length);
			for (int i = 0; i < (value.length); i++) {
				valueMessage.getValue()[i] = (byte) value[i];
			}
		} else {
			throw new RuntimeException("Variable is not a byte array");
		}
		mRawComms.sendMessage(mSlot, valueMessage);
		try {
			mHandle.waitOne(5000);
		} catch (InterruptedException e) {
			throw new RuntimeException("SetVariables timeout");
		}
	}

}
