/*
 * Reads connection details from an NDEF tag and writes the phone's own details back to it.
 * Ao_GetTagInfo parses the first record of the intent's first NDEF message into a single
 * Ao_Dsc_Info that the manager holds and reuses across reads. The write methods choose the
 * tag-model class from the Dsc_Tag_Type of that read, so a tag should be read before it is
 * written; otherwise type 0 is used. getInstance shares one manager, although the constructor is
 * also public. Ao_GetBLEAddr extracts an address carried on a tag, and Ao_InvokeBP performs a
 * dummy write to a FeliCa tag.
 */
package torvinor.apk.Utils.ao_nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Parcelable;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import torvinor.apk.Utils.ao_nfc.tagmodel.Pana_MN63Y1213_FeliCa;
import torvinor.apk.Utils.ao_nfc.tagmodel.Pana_MN63Y1213_TypeB;

public class Ao_Nfc_Manager {

	/**
	 * Values of Dsc_Tag_Type that select the tag-model class used for writing.
	 */
	private static final int AOF_NFC_TAGTYPE_PANA_1213 = 0;
	private static final int AOF_NFC_TAGTYPE_PANA_1213_FeliCa = 1;

	private static Ao_Nfc_Manager mInstance = null;
	private final String version = "1.0.2";

	private final String TAG = "Aof_NFC_LIB";

	private Ao_Dsc_Info mDsc_Info = null;

	final int LEN_Column_COUNT = 7;
	final int WIFI_CHANEL = 1;

	public static Ao_Nfc_Manager getInstance() {
		synchronized (Ao_Nfc_Manager.class) {
			if (mInstance == null) {
				mInstance = new Ao_Nfc_Manager();
			}
			return mInstance;
		}
	}

	/**
	 * Drops the shared instance, so the next getInstance builds a new one with a fresh
	 * Ao_Dsc_Info; callers still holding the old instance keep using it.
	 */
	public static void DeInit_NfcManager() {
		synchronized (Ao_Nfc_Manager.class) {
			if (mInstance != null) {
				mInstance = null;
			}
		}
	}

	/**
	 * Returns false for a null intent and for any action other than ACTION_NDEF_DISCOVERED.
	 */
	public static boolean isNDEFTag(Intent intent) {
		boolean rlt = false;
		if (intent != null) {
			String action = intent.getAction();
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
				rlt = true;
			}
		}
		return rlt;
	}

	public Ao_Nfc_Manager() {
		mDsc_Info = new Ao_Dsc_Info();

		Log.i(TAG, "version : " + version);
	}

	public Ao_Dsc_Info Ao_Get_DscInfo() {
		return mDsc_Info;
	}

	/**
	 * Parses the first record's payload as a series of fields, each preceded by one unsigned
	 * length byte: SSID, password and IP, then an optional tag type and Wi-Fi state. A second
	 * record, if present, holds the default app name. When a field runs past the end of the
	 * payload the method returns early, and any fields not reached keep their values from earlier
	 * reads, because mDsc_Info is never reset.
	 */
	public Ao_Dsc_Info Ao_GetTagInfo(Intent intent) {

		String[] result = { "", "", "" };

		NdefMessage[] messages = null;

		Parcelable[] rawMsgs = intent
				.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

		if (rawMsgs != null) {
			messages = new NdefMessage[rawMsgs.length];
			for (int i = 0; i < rawMsgs.length; i++) {
				messages[i] = (NdefMessage) rawMsgs[i];
			}
		}

		if (messages != null && messages.length > 0 && messages[0] != null) {
			String data = "";
			int i = 0;
			int j = 0;

			byte[] payload = messages[0].getRecords()[0].getPayload();
			int total_len = payload.length;
			if (!hasBytes(payload, i, 1)) {
				return mDsc_Info;
			}
			int data_len = payload[i++] & 0xFF;
			// The check covers the field plus the next field's length byte, which is read right
			// afterwards without a check of its own.
			if (!hasBytes(payload, i, data_len + 1)) {
				return mDsc_Info;
			}

			for (j = 0; j < data_len; j++) {
				// Each byte is cast to one char, so the text is not decoded with any charset.
				data += (char) payload[i++];
			}
			result[0] = data;
			mDsc_Info.Dsc_SSID = data;
			data = "";
			data_len = payload[i++] & 0xFF;
			if (!hasBytes(payload, i, data_len + 1)) {
				return mDsc_Info;
			}
			for (j = 0; j < data_len; j++) {
				data += (char) payload[i++];
			}
			result[1] = data;
			mDsc_Info.Dsc_PWD = data;
			/*
			 * IP is a string when longer than 4 bytes, raw bytes otherwise
			 */
			data = "";

			data_len = payload[i++] & 0xFF;
			if (!hasBytes(payload, i, data_len)) {
				return mDsc_Info;
			}
			if (data_len > 4) {
				for (j = 0; j < data_len; j++) {
					data += (char) payload[i++];
				}
				result[2] = data;
			} else {
				byte[] ip = new byte[4];
				for (j = 0; j < data_len; j++) {
					ip[j] = payload[i++];
				}
				try {
					// Get the ip adress by byte.
					result[2] = InetAddress.getByAddress(ip).getHostAddress();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
			mDsc_Info.Client_IP = result[2];

			/*
			 * Tag type
			 */
			if (i < total_len) {
				// The tag type is read only if bytes remain; its 1 to 3 bytes are big-endian, so
				// {0x00, 0x01} gives 1 (FeliCa), and any other length gives 0.
				data_len = payload[i++] & 0xFF;
				if (!hasBytes(payload, i, data_len)) {
					return mDsc_Info;
				}
				byte[] which_mode = new byte[data_len];
				System.arraycopy(payload, i, which_mode, 0, which_mode.length);
				i += data_len;

				switch (data_len) {
				case 1:
					mDsc_Info.Dsc_Tag_Type = which_mode[0] & 0xFF;
					break;
				case 2:
					mDsc_Info.Dsc_Tag_Type = ((which_mode[0] & 0xFF) << 8)
							+ (which_mode[1] & 0xFF);
					break;
				case 3:
					mDsc_Info.Dsc_Tag_Type = ((which_mode[0] & 0xFF) << 16)
							+ ((which_mode[1] & 0xFF) << 8)
							+ (which_mode[2] & 0xFF);
					break;
				default:
					mDsc_Info.Dsc_Tag_Type = 0;
					break;
				}
			} else {
				/*
				 * Default is panasonic
				 */
				mDsc_Info.Dsc_Tag_Type = AOF_NFC_TAGTYPE_PANA_1213;
			}

			/*
			 * wifi state.
			 */
			if (i < total_len) {
				// Only the first byte of the Wi-Fi state field is kept; an empty or absent field
				// gives 0.
				data_len = payload[i] & 0xFF;
				i++;
				if (!hasBytes(payload, i, data_len)) {
					return mDsc_Info;
				}
				byte[] wifi_state = new byte[data_len];
				System.arraycopy(payload, i, wifi_state, 0, wifi_state.length);
				i += data_len;
				mDsc_Info.wifi_state = data_len > 0 ? wifi_state[0] & 0xFF : 0;
			} else {
				mDsc_Info.wifi_state = 0;
			}

			/*
			 * 2nd record : AAR - Default App.
			 */
			if (messages[0].getRecords().length > 1) {

				String AAR_data = "";
				byte[] AAR_payload = messages[0].getRecords()[1].getPayload();
				total_len = AAR_payload.length;
				for (i = 0; i < total_len; i++) {
					AAR_data += (char) AAR_payload[i];
				}
				mDsc_Info.Default_APP_Name = AAR_data;

			}
		}

		return mDsc_Info;
	}

	/**
	 * True when count bytes starting at offset fit inside buf; a negative count fails.
	 */
	private static boolean hasBytes(byte[] buf, int offset, int count) {
		return count >= 0 && offset + count <= buf.length;
	}

	/**
	 * Writes using the tag type found by the last Ao_GetTagInfo call.
	 */
	public boolean Ao_WritePhoneInfoToTag(Tag mTag,
			Ao_Mobile_Info mobile_info) {
		return Ao_WritePhoneInfoToTag(mTag, mobile_info,
				mDsc_Info.Dsc_Tag_Type);
	}

	public boolean Ao_WritePhoneInfoToTag(Intent nfcIntent,
			Ao_Mobile_Info mobile_info) {

		boolean result = false;
		String action = nfcIntent.getAction();

		// An intent with any other action is only logged, and the method returns false.
		if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			Log.e(TAG, "Intent without ACTION_NDEF_DISCOVERED !");
		} else {
			Tag nfcTag = nfcIntent
					.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			result = Ao_WritePhoneInfoToTag(nfcTag, mobile_info,
					mDsc_Info.Dsc_Tag_Type);
		}

		return result;
	}

	private boolean Ao_WritePhoneInfoToTag(Tag mTag,
			Ao_Mobile_Info mobile_info, int which_tag) {
		// Stays false when the info or any of its five strings is null; empty strings pass the
		// check.
		boolean result = false;

		/*
		 * Check null and argument.
		 */
		if (!Ao_IsErrorMobileInfo(mobile_info)) {

			long startTime = System.currentTimeMillis();
			Log.i(TAG, "Write phone info start..");

			// Only types 0 and 1 have a writer; any other type writes nothing and returns false.
			switch (which_tag) {
			case AOF_NFC_TAGTYPE_PANA_1213:
				Pana_MN63Y1213_TypeB m_Pana_MN63Y1213_TypeB = new Pana_MN63Y1213_TypeB();
				result = m_Pana_MN63Y1213_TypeB.Ao_WritePhoneInfo(mTag,	Ao_MobileInfoToByteArray(mobile_info));
				break;

			case AOF_NFC_TAGTYPE_PANA_1213_FeliCa:
				Pana_MN63Y1213_FeliCa mPana_MN63Y1213_FeliCa = new Pana_MN63Y1213_FeliCa();
				result = mPana_MN63Y1213_FeliCa.Ao_WritePhoneInfo(mTag,	Ao_MobileInfoToByteArray(mobile_info));
				break;

			default:
				break;
			}
			long totalTime = System.currentTimeMillis() - startTime;
			Log.i(TAG, "Write phone info end(" + totalTime + ")..");
		}

		return result;
	}

	private boolean Ao_IsErrorMobileInfo(Ao_Mobile_Info mobile_info) {

		boolean rlt = false;
		if (mobile_info == null) {
			rlt = true;
		} else if (mobile_info.MobileDevice_SSID == null) {
			rlt = true;
		} else if (mobile_info.MobileDevice_PWD == null) {
			rlt = true;
		} else if (mobile_info.MobileDevice_IP == null) {
			rlt = true;
		} else if (mobile_info.MobileDevice_MAC == null) {
			rlt = true;
		} else if (mobile_info.MobileDevice_wifi_ch == null) {
			rlt = true;
		}
		return rlt;
	}

	/**
	 * Builds the bytes written to the tag: first a byte holding the total length minus one, then
	 * the authentication ID, SSID, password, MAC, IP and Wi-Fi channel, each after a one-byte
	 * length. LEN_Column_COUNT = 7 accounts for that first byte plus the six length bytes.
	 * Example: an ID of 7 bytes, SSID 2, password 8, MAC 6, IP 4 and channel 1 give 7 + 7 + 2 + 8
	 * + 6 + 4 + 1 = 35 bytes, with a first byte of 34.
	 */
	private byte[] Ao_MobileInfoToByteArray(Ao_Mobile_Info mobile_info) {

		byte[] Mac_addr = null;
		byte[] ip_addr = null;
		byte[] payload = null;

		/*
		 * Compute totalSize
		 */
		int authentication_ID_len = 0;
		int phone_ssid_len = 0;
		int phone_pwd_len = 0;
		int mac_len = 0;
		int ip_len = 0;
		int wifich_len = 0;

		int i = 0;

		// Lengths come from getBytes() in the default charset; each is later stored as a single
		// byte, so a length above 255 wraps.
		authentication_ID_len = mobile_info.authentication_ID.getBytes().length;
		phone_ssid_len = mobile_info.MobileDevice_SSID.getBytes().length;
		phone_pwd_len = mobile_info.MobileDevice_PWD.getBytes().length;
		long startTime = System.currentTimeMillis();
		/*
		 * Start to compute the phone info.
		 */
		if (!"".equals(mobile_info.MobileDevice_MAC)) {
			StringTokenizer tokenizer = new StringTokenizer(
					mobile_info.MobileDevice_MAC, ":");
			if (tokenizer.hasMoreTokens()) {
				// Each colon-separated token is parsed as hex, so "AA:BB:CC:DD:EE:FF" gives six
				// bytes, 0xAA through 0xFF.
				mac_len = tokenizer.countTokens();
				Mac_addr = new byte[mac_len];
				for (i = 0; i < mac_len; i++) {
					Mac_addr[i] = (byte) Integer.parseInt(
							tokenizer.nextToken(), 16);
				}
				Log.i(TAG, "Mac len : " + mac_len);
			}
		}

		if (!"".equals(mobile_info.MobileDevice_IP)) {
			StringTokenizer tokenizer = new StringTokenizer(
					mobile_info.MobileDevice_IP, ".");
			if (tokenizer.hasMoreTokens()) {
				ip_len = tokenizer.countTokens();
				ip_addr = new byte[ip_len];
				for (i = 0; i < ip_len; i++) {
					// Tokens are parsed as decimal and cast to byte, so 192 is stored as 0xC0.
					ip_addr[i] = (byte) Integer.parseInt(tokenizer.nextToken());
				}
				Log.i(TAG, "IP len : " + ip_len);
			}
		}

		// A non-empty channel always takes exactly one byte; "6" is stored as 6.
		if (!"".equals(mobile_info.MobileDevice_wifi_ch)) {
			wifich_len = 1;
		}

		/*
		 * Build the payload: one count byte plus a length byte per column
		 */
		int total_len = authentication_ID_len + LEN_Column_COUNT
				+ phone_ssid_len + phone_pwd_len + mac_len + ip_len
				+ wifich_len;

		payload = new byte[total_len];

		/*
		 * Column Count =========================
		 */
		i = 0;
		payload[i] = (byte) (total_len - 1);
		/*
		 * Length of AuthenticationID
		 */
		i++;
		payload[i] = (byte) authentication_ID_len;
		/*
		 * AuthenticationID
		 */
		i++;
		System.arraycopy(mobile_info.authentication_ID.getBytes(), 0, payload,i, authentication_ID_len);
		i += authentication_ID_len;

		/*
		 * ConnectedAPSSID
		 */
		payload[i] = (byte) phone_ssid_len;
		i++;
		if (phone_ssid_len > 0) {
			System.arraycopy(mobile_info.MobileDevice_SSID.getBytes(), 0,payload, i, phone_ssid_len);
			i += phone_ssid_len;
		}
		/*
		 * ConnectedAPPWD
		 */
		payload[i] = (byte) phone_pwd_len;
		i++;
		if (phone_pwd_len > 0) {
			System.arraycopy(mobile_info.MobileDevice_PWD.getBytes(), 0,payload, i, phone_pwd_len);
			i += phone_pwd_len;
		}
		/*
		 * MAC
		 */
		payload[i] = (byte) mac_len;
		i++;
		if (mac_len > 0) {
			System.arraycopy(Mac_addr, 0, payload, i, mac_len);
			i += mac_len;
		}
		/*
		 * IP
		 */
		payload[i] = (byte) ip_len;
		i++;
		if (ip_len > 0) {
			System.arraycopy(ip_addr, 0, payload, i, ip_len);
			i += ip_len;
		}

		/*
		 * wifi channel
		 */
		payload[i] = (byte) wifich_len;
		i++;
		if (wifich_len > 0) {
			payload[i] = (byte) Integer.parseInt(mobile_info.MobileDevice_wifi_ch);
			i++;
		}

		long totalTime = System.currentTimeMillis() - startTime;
		Log.i(TAG, "payload to byte array : " + totalTime);
		return payload;
	}

	/**
	 * Reads the first payload byte as a count and formats the next count bytes as colon-separated
	 * upper-case hex; for example, a count of 6 can give "AA:BB:CC:DD:EE:FF". Returns null when
	 * there is no message, or when the count is zero, negative as a signed byte, or not followed
	 * by that many bytes.
	 */
	public String Ao_GetBLEAddr(Intent intent) {
		String addr = null;

		Parcelable[] raw_data = intent
				.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

		if (raw_data != null && raw_data.length > 0 && raw_data[0] != null) {
			byte[] payload_data = ((NdefMessage) raw_data[0]).getRecords()[0].getPayload();
			int count = payload_data.length > 0 ? payload_data[0] : 0;

			if (count > 0 && count < payload_data.length) {
				StringBuilder stringBuilder = new StringBuilder(count
						+ (count - 1));

				for (int i = 0; i < count; i++) {

					stringBuilder.append(String.format("%02X:", payload_data[i + 1]));
				}

				addr = stringBuilder.toString();
				// Drops the trailing colon left by the last format call.
				addr = addr.substring(0, addr.length() - 1);
			}
		}

		return addr;
	}

	/**
	 * Always writes through the FeliCa class, whatever tag type the last read found, and sends the
	 * one-byte data from Ao_GetDummyData.
	 */
	public boolean Ao_InvokeBP(Intent intent)
	{
		boolean rlt = false ;
		Tag bp_tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
	
		Pana_MN63Y1213_FeliCa mPana_MN63Y1213_FeliCa = new Pana_MN63Y1213_FeliCa();
		rlt = mPana_MN63Y1213_FeliCa.Ao_WriteBPDummyData(bp_tag, Ao_GetDummyData());
		
		return rlt ;
	}
	
	private byte[] Ao_GetDummyData()
	{
		byte[] byte_data = new byte[1];
		byte_data[0] = (byte)0x01 ; 
		return byte_data ; 
	}
}
