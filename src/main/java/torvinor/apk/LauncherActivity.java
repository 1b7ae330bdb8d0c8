/*
 * Forwards each launch to MainActivity when it resumes: if started by an NFC NDEF_DISCOVERED
 * intent it takes the string Ao_GetBLEAddr returns and passes it as an extra, otherwise it passes
 * null, then it finishes itself.
 */
package torvinor.apk;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;

import torvinor.apk.Utils.ao_nfc.Ao_Nfc_Manager;

public class LauncherActivity extends Activity
{
    private final  String LOG_TAG = "[BPApp]";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.i(this.LOG_TAG, "onResume");
        Ao_Nfc_Manager nfc_mgr;
        String nfc_data=null;
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction()))
        {
            nfc_mgr=new Ao_Nfc_Manager();
            nfc_data=nfc_mgr.Ao_GetBLEAddr(getIntent());
            if(!nfc_mgr.Ao_InvokeBP(getIntent())){
            }
        }
        //創造物件
        Intent main_intent = new Intent(this , MainActivity.class);
        //放入資料
        main_intent.putExtra(MainActivity.BUNDLE_KEY_NFC_DATA,nfc_data);
        // CLEAR_TASK with NEW_TASK empties the target task, so MainActivity becomes its root and
        // back does not return here.
        main_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        //啟動activity
        startActivity(main_intent);
        this.finish();
    }
}
