package torvinor.apk.Utils.ao_nfc;

/**
 * Values parsed from a tag by Ao_Nfc_Manager. Every field stays at its default until the parser
 * reaches it.
 */
public class Ao_Dsc_Info {

	public String Dsc_SSID = "";
	public String Dsc_PWD = "";

	/*
	 * Dotted decimal IP address
	 */
	public String Client_IP = "";
	/*
	 * 0: MN63Y1213 Type B, 1: MN63Y1213 FeliCa
	 */
	public int Dsc_Tag_Type = 0;
	/*
	 * Payload of the AAR record
	 */
	public String Default_APP_Name = "";
	
	public int wifi_state = 0 ;

	Ao_Dsc_Info() {
	}
}
