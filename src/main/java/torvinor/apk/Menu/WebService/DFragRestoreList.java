/*
 * Shows a dialog listing backup files, each row showing the timestamp taken from the end of its
 * file name. The caller passes the file names and a cancel-on-outside-touch flag through
 * newInstance, which stores them in the fragment arguments. onCreate reads them back, and
 * onCreateView builds the list. Tapping a row asks the hosting WSActivity to fetch that file and
 * then closes the dialog.
 */
package torvinor.apk.Menu.WebService;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import torvinor.apk.R;

public class DFragRestoreList extends DialogFragment implements View.OnClickListener{

    private final static String TAG = DFragRestoreList.class.getSimpleName();

    /**
     * Argument keys shared by newInstance and onCreate; both sides must use the same strings.
     */
    private final static String KEY_LIST = "list";
    private final static String KEY_TOUCH_OUTSIDE = "outside";
    private ArrayList<String> fileList;
    private boolean isTouchOutsideCancel = false;

    private RestoreAdapter restoreAdapter;

    /**
     * Defaults to false, so a tap outside the dialog does not close it.
     */
    public static DFragRestoreList newInstance(ArrayList<String> list){
        return newInstance(list, false);
    }

    public static DFragRestoreList newInstance(ArrayList<String> list, boolean isTouchOutsideCancel){
        DFragRestoreList frag = new DFragRestoreList();

        Bundle bundle = new Bundle();
        bundle.putStringArrayList(KEY_LIST, list);
        bundle.putBoolean(KEY_TOUCH_OUTSIDE, isTouchOutsideCancel);
        frag.setArguments(bundle);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The same list is kept in fileList and handed to the adapter, so row lookups by
            // position read the same data the adapter shows.
            fileList = bundle.getStringArrayList(KEY_LIST);
            isTouchOutsideCancel = bundle.getBoolean(KEY_TOUCH_OUTSIDE, false);
            Log.i(TAG, "List size: " + fileList.size() + " isTouchOutsideCancel: " + isTouchOutsideCancel);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This must run after onCreate, which has already read the flag from the arguments.
        getDialog().setCanceledOnTouchOutside(isTouchOutsideCancel);

        View v = inflater.inflate(R.layout.dfrag_restore_list, container);
        restoreAdapter = new RestoreAdapter(getActivity(), R.layout.restore_file_item, fileList);

        ListView list = (ListView)v.findViewById(R.id.lv_restore_file_list);
        list.setAdapter(restoreAdapter);

        return v;
    }

    @Override
    public void onClick(View v) {
    }

    private class RestoreAdapter extends ArrayAdapter<String>{

        public RestoreAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row already carries its holder in its tag, so the row layout is inflated
            // only for new rows.
            ViewHolder holder = null;
            if (null == v) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                v = inflater.inflate(R.layout.restore_file_item, null);
                holder.restoreItem = (TextView)v.findViewById(R.id.tv_restore_file_item);
                v.setTag(holder);
            }else
                holder = (ViewHolder)v.getTag();

            // The last 14 characters of the file name hold the backup timestamp (yyyyMMddHHmmss)
            String item = fileList.get(position);
            // Every name must be at least 14 characters long, or substring throws.
            String date = item.substring(item.length()-14, item.length());

            // For example, the suffix 12345678901234 is split 4/2/2 2:2:2 and shown as 1234/56/78
            // 90:12:34.
            holder.restoreItem.setText(String.format("%s/%s/%s %s:%s:%s", date.substring(0, 4), date.substring(4, 6), date.substring(6, 8), date.substring(8, 10),date.substring(10, 12), date.substring(12, 14) ));
            holder.restoreItem.setOnClickListener(new View.OnClickListener() {
                // The position is captured as final, so each row's listener requests its own file.
                // The host must be a WSActivity, or the cast fails.
                @Override
                public void onClick(View v) {
                    ((WSActivity)getActivity()).requestGetBackupFile(fileList.get(position));
                    DFragRestoreList.this.dismiss();
                }
            });

            return v;
        }

        class ViewHolder{
            TextView restoreItem;
        }
    }

}
