/*
 * Groups the names of web-service operations as string constants in one interface. A constant's
 * value can differ from its name: METHOD_PUT_BACKUP_FILE holds "uploadfile" and
 * METHOD_GET_ACCOUNT_INFO holds "getUserInfoData".
 */
package torvinor.apk.Menu.WebService;

public interface IWSMethod {
	String METHOD_CHECK_ACCOUNT_EXIST		= "checkAccountExist";
	String METHOD_REGISTER_ACCOUNT			= "registerAccount";
	String METHOD_UPDATE_ACCOUNT			= "updateAccount";
	String METHOD_GET_ACCOUNT_INFO			= "getUserInfoData";
	String METHOD_RESET_PASSWORD			= "resetPassword";
	String METHOD_REQUEST_SMS_VERIFY_CODE	= "requestSmsVerifyCode";
	String METHOD_REQUEST_EMAIL_VERIFY_CODE = "requestEmailVerifyCode";
	String METHOD_GET_BACKUP_FILE			= "getBackupFile";
	String METHOD_GET_BACKUP_FILE_LIST		= "getBackupFileList";
	String METHOD_PUT_BACKUP_FILE			= "uploadfile";
	String METHOD_GET_TOKEN					= "getTokenID";
	String METHOD_REPLACE_ACCOUNT			= "replaceAccount";
}
