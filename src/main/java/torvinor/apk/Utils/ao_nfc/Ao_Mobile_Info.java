/*
 * Holds the phone's Wi-Fi SSID, password, channel, IP and MAC as strings, which Ao_Nfc_Manager
 * checks for null and packs into the tag payload.
 */
package torvinor.apk.Utils.ao_nfc;

public class Ao_Mobile_Info {

	final String AuthentincationID = "AOF APP";
	public String MobileDevice_SSID = "";
	public String MobileDevice_PWD = "";
	/*
	 * 1,2,3,4,.....
	 */
	public String MobileDevice_wifi_ch = "";
	public String MobileDevice_IP = "";

	/*
	 * Signature written to the tag
	 */
	public final String authentication_ID = "AOF APP";
	public String MobileDevice_MAC = "";
}
