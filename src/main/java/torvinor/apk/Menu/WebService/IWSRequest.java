/*
 * One void method per request, so a call only starts the request; its outcome reaches the caller
 * by some other path of the implementing class, never as a return value.
 */
package torvinor.apk.Menu.WebService;

/**
 * The web-service requests WSActivity runs for its fragments and dialogs.
 */
public interface IWSRequest {
	void requestSmsVerifyCode(String account);
	void requestEmailVerifyCode(String account);
	void requestRegisterAccount(String account, String verifyCode, String password, String email, String name, String nickname, String birthYear, String city);
	void requestCheckAccountExist(String account, WSAsyncTask.CHECK_ACCOUNT_ACTION action);
	void requestGetAccountInfo();
	void requestUpdateAccount(String email, String name, String nickname, String birthYear, String city);
	void requestResetPassword(String account, String verifyCode, String password);
	void requestReplaceAccount(String account, String newAccount, String verifyCode, String password);
	void requestLogin();
	void requestGetBackupFileList();
	void requestGetBackupFile(String filename);
	void requestPutBackupFile();
	/**
	 * Overload that also takes isSkipPostExecute; what the no-argument form passes is up to the
	 * implementing class.
	 */
	void requestPutBackupFile(boolean isSkipPostExecute);
}
