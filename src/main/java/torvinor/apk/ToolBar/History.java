/*
 * Shows one user's stored pressure records (SYS, DIA, pulse, AVI, API) in an expandable list
 * grouped by calendar day, lets the user add a record through digit pickers, and deletes the rows
 * ticked in a selector mode. onStart reads the user id and editor flag from the arguments and
 * prepares the database and views. onResume then shows the editor, the restored selector, or a
 * fresh list built by ShowHistory. ShowHistory turns database rows into placeholder Views tagged
 * with their text and time, and keeps m_boolCheck and m_boolStyle one entry per flat row. Those
 * two lists are also attached to the list view as tags, so the click listeners read them from
 * there. onSaveInstanceState flattens the groups and flags into the bundle and sets a preference
 * flag, and onCreateView reads both to rebuild them.
 */
package torvinor.apk.ToolBar;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import torvinor.apk.BP01System;
import torvinor.apk.Data.DataCenter;
import torvinor.apk.Data.Table_AVE1100;
import torvinor.apk.MainActivity;
import torvinor.apk.Menu.Units;
import torvinor.apk.R;
import torvinor.apk.Utils.CustomNumberPicker;

/**
 * The fragment is its own listener for number pickers, the time picker, toolbar buttons and editor
 * field touches, so each callback dispatches on the view id it receives.
 */
public class History extends Fragment implements NumberPicker.OnValueChangeListener,
		TimePicker.OnTimeChangedListener, View.OnClickListener, View.OnTouchListener
{
	private final String LOG_TAG = "[History]";

	/**
	 * Static, so each construction reassigns it. It supplies the pressure unit and the restore
	 * flag read in onCreateView.
	 */
	private static SharedPreferences mSP;
	/**
	 * True while the editor layout is up. ShowEditor sets it and ShowHistory clears it. onResume
	 * uses it to reopen the editor.
	 */
	private boolean mbShowInputLayout = false;
	/**
	 * Set in onPause and cleared at the end of onResume. onStart and onResume use it to tell a
	 * return from pause apart from a fresh start, so entered values survive a pause.
	 */
	private boolean mbPause = false;
	/**
	 * Stays -1 until onStart reads it from the arguments. Its low byte is written into each new
	 * record, and it also filters the queries.
	 */
	private int mUserID = -1;

	/**
	 * Each digit field holds one picker digit from 0 to 9, and -1 means not yet set. In mmHg the
	 * SYS and DIA digits are hundreds, tens and units. In KPa they are tens, units and tenths.
	 */
	private int m_DIAFirst = -1;
	private int m_DIASecond = -1;
	private int m_DIAThird = -1;
	private int m_PulseFirst = -1;
	private int m_PulseSecond = -1;
	private int m_PulseThird = -1;
	private int m_SYSFirst = -1;
	private int m_SYSSecond = -1;
	private int m_SYSThird = -1;
	/**
	 * The editor shows AVI and API as Digital1*10+Digital2. InsertData stores them as
	 * Digital1*100+Digital2*10, ten times the shown value, and ShowHistory divides by ten again.
	 */
	private int mAVIDigital1 = -1;
	private int mAVIDigital2 = -1;
	private int mAPIDigital1 = -1;
	private int mAPIDigital2 = -1;
	/**
	 * The date and time chosen for a new record. mMonth is zero-based, as Calendar.MONTH is, and
	 * mHourOfDay uses the 24-hour range.
	 */
	public int mYear = -1;
	public int mMonth = -1;
	public int mDayofMonth = -1;
	public int mHourOfDay = -1;
	public int mMinute = -1;

	
	/**
	 * Used for reading in ShowHistory. DeleteData and InsertData each open their own DataCenter
	 * instead.
	 */
	private DataCenter mDCInst = null;
	private Table_AVE1100 mAVETable = null;

	/**
	 * One placeholder View per day, whose ivGroup_SelectAll tag holds the day name. mGroupItems
	 * maps that name to the day's child placeholders, which carry the row text and the record time
	 * as tags.
	 */
	private ArrayList<View> mGroups = null;
	private HashMap<String, ArrayList<View> > mGroupItems = null;
	private HistoryAdapter mHistoryAdapter = null;
	/**
	 * Both lists have one entry per flat list row, groups and children alike, in display order.
	 * m_boolCheck holds the tick state in selector mode. m_boolStyle says whether a child's lower
	 * detail panel is open.
	 */
	public ArrayList<Boolean> m_boolCheck = null;
	public ArrayList<Boolean> m_boolStyle = null;
	/**
	 * True while rows show check boxes and the toolbar offers Delete.
	 */
	private boolean m_IsSelectorMode = false;
	
	/**
	 * Each dialog is built on first use and then reused, so its initial values come from the
	 * fields at that first call.
	 */
	private DatePickerDialog mDatePickerDlg = null;
	private TimePickerDialog mTimePickerDlg = null;

	/**
	 * The fully qualified class name, available to callers as a fragment name or tag.
	 */
	public final static String NAME = History.class.getName();
	/**
	 * Editor field texts, looked up in InitLayout and rewritten by the picker dialogs and
	 * ResetFieldData.
	 */
	TextView mtvFieldDateTime = null;
	TextView mtvFieldSYS = null;
	TextView mtvFieldDIA = null;
	TextView mtvFieldPulse = null;
	TextView mtvFieldAVI = null;
	TextView mtvFieldAPI = null;

	/**
	 * Reads the preferences through the application singleton rather than getActivity(), because
	 * the fragment is not attached yet when it is constructed.
	 */
	public History()
	{
		mSP = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Deletes every ticked child row from the database and from the in-memory lists. It walks the
	 * flat rows from last to first, so removing an entry never shifts the index of a row still to
	 * be visited. For example, with ticks at rows 2 and 4, row 4 is removed first and row 2 keeps
	 * its index.
	 */
	private void DeleteData()
	{
		// A separate DataCenter is opened here, and the reading instance mDCInst is left as it is.
		DataCenter dc = new DataCenter( getActivity(), BP01System.class.getSimpleName(), null, BP01System.DATA_BASE_VERSION );
		Table_AVE1100 AVETable = new Table_AVE1100();
		
		dc.Init( AVETable );
		
		int count;
		ExpandableListView elvHistoryList = (ExpandableListView)getActivity().findViewById(R.id.elvDisplay_List);
		boolean IsDeleteAny = false;
		
		// The flat row count covers groups and their visible children. All groups are expanded, so
		// it matches the size of m_boolCheck.
		count = elvHistoryList.getCount();
		while( count > 0 )
		{
			--count;
			
			int index = count;
			try
			{
				long packedPosition;
				packedPosition = elvHistoryList.getExpandableListPosition( index );
				int itemType;
				itemType = ExpandableListView.getPackedPositionType(packedPosition);
				// Only child rows stand for records. A ticked group row is skipped here, and its
				// children are handled one by one.
				if( itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD )
				{
					if( m_boolCheck.get( index ) == true )
					{
						int groupPosition;
						groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
						int childPosition;
						childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
						
						// The group tag gives the day name. The child's tvTop_Time tag is the
						// record's DATE_TIME offset, which ShowHistory stored as a decimal string.
						String group_name = (String)mGroups.get( groupPosition ).getTag( R.id.ivGroup_SelectAll );
						String group_item = (String)mGroupItems.get( group_name ).get( childPosition ).getTag( R.id.ivGroupItem_Select );
						String strTime = (String)mGroupItems.get( group_name ).get( childPosition ).getTag( R.id.tvTop_Time );
						// A tag that is not a number throws here. The catch below logs it and the
						// loop moves on to the next row.
						long time = Long.parseLong( strTime );
						
						Log.e( LOG_TAG, "DeleteData: group_name =" + group_name + " ; group_item= " + group_item + " ; strTime=" + strTime );
						IsDeleteAny = true;
						// Records are deleted by their time offset. InsertData refuses two records
						// with the same offset, so one offset names one record.
						dc.DeleteData( time );
						
						// The child placeholder and both flag entries are removed together, which
						// keeps the lists aligned with the flat rows still to be visited.
						mGroupItems.get( group_name ).remove( childPosition );
						
						m_boolCheck.remove( index );

						m_boolStyle.remove( index );
						
						if( ( elvHistoryList instanceof ViewGroup ) && ( ! ( elvHistoryList instanceof AdapterView ) ) )
							elvHistoryList.removeViewAt( index );
					}
				}
			}
			catch( Exception ex )
			{
				// A failure on one row only logs; the other ticked rows are still processed.
				Log.e( LOG_TAG, "DeleteData: " + ex.getMessage() );
			}
		}
		
		// The same three CreateView calls InsertData makes after a change, run only when at least
		// one record was deleted.
		if( IsDeleteAny )
		{
			dc.CreateView( -1 );
			dc.CreateView( 0 );
			dc.CreateView( 2 );
		}
	}

	/**
	 * Counts the ticked rows. It does nothing when the list is empty or nothing is ticked.
	 * Otherwise it asks for confirmation, and only the positive button deletes.
	 */
	private void DeleteProcess()
	{
		if( ! m_boolCheck.isEmpty() )
		{
			int itemCount;
			int s;
			
			s = m_boolCheck.size();
			itemCount = 0;
			while( --s >= 0 )
				if( m_boolCheck.get( s ) )
					itemCount++;
			if( itemCount >= 1 )
			{
				// A custom title view with padding and centred text replaces the plain dialog
				// title.
				TextView titleView = new TextView( getActivity().getBaseContext() );
				titleView.setText( getString( R.string.Data_history_Confirm ) );
				titleView.setPadding( 40, 40, 40, 40 );
				titleView.setTextAppearance( getActivity(), android.R.style.TextAppearance_DeviceDefault );
				titleView.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
				new AlertDialog.Builder( getActivity() )
				.setCustomTitle( titleView )
				.setMessage( getString( R.string.Data_history_Confirm_desc ) )
				.setNegativeButton( getString( R.string.Btn_select_Cancel ), new DialogInterface.OnClickListener(){
					// Cancel only closes the dialog, leaving the ticks and selector mode as they
					// were.
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				} )
				.setPositiveButton( getString( R.string.Data_history_DELETE ), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// DeleteData reads the ticks, so it must run before ShowHistory clears
						// them. Passing true to switchSelectorMode always leaves selector mode.
						DeleteData();
						switchSelectorMode( true );
						SwitchLayoutDisplay();
						ShowHistory();
					}
				} )
				.show();
			}
		}
	}
	
	/**
	 * Registers this fragment on the four toolbar buttons and the six editor field rows, and
	 * caches the field texts. The views belong to the activity, so this runs from onStart once
	 * they exist.
	 */
	private void InitLayout()
	{
		ImageButton ib = null;
		RelativeLayout rl = null;
		
		ib = (ImageButton)getActivity().findViewById(R.id.ibFunctionBar_Add);
		ib.setOnClickListener( this );

		ib = (ImageButton)getActivity().findViewById(R.id.ibFunctionBar_Back);
		ib.setOnClickListener( this );

		ib = (ImageButton)getActivity().findViewById(R.id.ibFunctionBar_Save);
		ib.setOnClickListener( this );
		
		ib = (ImageButton)getActivity().findViewById(R.id.ibFunctionBar_Delete);
		ib.setOnClickListener( this );

		// Touching a field row opens its picker. onTouch acts on the finger lifting, and returns
		// false.
		rl = (RelativeLayout)getActivity().findViewById(R.id.rlEditor_FirstField);
		rl.setOnTouchListener( this );
		
		rl = (RelativeLayout)getActivity().findViewById(R.id.rlEditor_SecondField);
		rl.setOnTouchListener( this );
		
		rl = (RelativeLayout)getActivity().findViewById(R.id.rlEditor_ThirdField);
		rl.setOnTouchListener( this );
		
		rl = (RelativeLayout)getActivity().findViewById(R.id.rlEditor_FourthField);
		rl.setOnTouchListener( this );
		
		rl = (RelativeLayout)getActivity().findViewById(R.id.rlEditor_FifthField);
		rl.setOnTouchListener( this );

		rl = (RelativeLayout)getActivity().findViewById(R.id.rlEditor_SixthField);
		rl.setOnTouchListener( this );
		
		mtvFieldDateTime = (TextView)getActivity().findViewById(R.id.tvFirstField_DateTime);
		mtvFieldSYS = (TextView)getActivity().findViewById(R.id.tvSecondField_SYS);
		mtvFieldDIA = (TextView)getActivity().findViewById(R.id.tvThirdField_DIA);
		mtvFieldPulse = (TextView)getActivity().findViewById(R.id.tvFourthField_Pulse);
		mtvFieldAVI = (TextView)getActivity().findViewById(R.id.tvFifthField_AVI);
		mtvFieldAPI = (TextView)getActivity().findViewById(R.id.tvSixthField_API);
	}

	/**
	 * Opens the reading DataCenter and resets the date and every digit to -1. Fresh starts run it
	 * before ResetFieldData sets the defaults.
	 */
	private void InitResource()
	{
		mDCInst = new DataCenter( getActivity(), BP01System.class.getSimpleName(), null, BP01System.DATA_BASE_VERSION );
		mAVETable = new Table_AVE1100();
		
		mDCInst.Init( mAVETable );
		
		mYear = -1;
		mMonth = -1;
		mDayofMonth = -1;
		mHourOfDay = -1;
		mMinute = -1;

		m_DIAFirst = -1;
		m_DIASecond = -1;
		m_DIAThird = -1;
		m_PulseFirst = -1;
		m_PulseSecond = -1;
		m_PulseThird = -1;
		m_SYSFirst = -1;
		m_SYSSecond = -1;
		m_SYSThird = -1;
		mAVIDigital1 = -1;
		mAVIDigital2 = -1;
		mAPIDigital1 = -1;
		mAPIDigital2 = -1;
	}

	/**
	 * Builds a 16-byte record from the editor fields and inserts it, unless a record with the same
	 * minute already exists. In KPa the SYS and DIA digits are first converted to mmHg and written
	 * back into the same fields.
	 */
	private void InsertData()
	{
		DataCenter dc = new DataCenter( getActivity(), BP01System.class.getSimpleName(), null, BP01System.DATA_BASE_VERSION );
		Table_AVE1100 AVETable = new Table_AVE1100();
		long offset;
		byte[] pack_data;
		int sys;
		int dia;
		int pulse;
		int avi;
		int api;
		
		dc.Init( AVETable );
		
		String strUnit = mSP.getString( "UNIT_PRESSURE", "mmHg" );
		//Values are stored in mmHg, so convert from KPa first.
		if( strUnit.equalsIgnoreCase( "KPa" ) )
		{
			float mmHg = 0;
			// In KPa the digits read as tens, units and tenths. For example, 1,7,9 gives 17.9 KPa,
			// and 17.9*7.500617+0.5 truncates to 134 mmHg, rewritten as the digits 1,3,4.
			mmHg = m_SYSFirst*10 + m_SYSSecond + m_SYSThird/10f;
			int complete = (int)( mmHg * 7.500617f + 0.5 );
			m_SYSFirst = complete / 100;
			m_SYSSecond = ( complete - ( m_SYSFirst * 100 ) ) / 10;
			m_SYSThird = ( complete - ( m_SYSFirst * 100 + m_SYSSecond * 10 ) );

			// For DIA, 1,1,3 gives 11.3 KPa, and 11.3*7.500617+0.5 truncates to 85, rewritten as
			// the digits 0,8,5.
			mmHg = m_DIAFirst*10 + m_DIASecond + m_DIAThird/10f;
			complete = (int)( mmHg * 7.500617f + 0.5 );
			m_DIAFirst = complete / 100;
			m_DIASecond = ( complete - ( m_DIAFirst * 100 ) ) / 10;
			m_DIAThird = ( complete - ( m_DIAFirst * 100 + m_DIASecond * 10 ) );
		}
		
		// set() leaves the milliseconds of the current time in place, but the division by 1000
		// drops them, so the offset is whole seconds at second zero.
		Calendar calendar_inst = Calendar.getInstance();
		
		calendar_inst.set( mYear, mMonth, mDayofMonth, mHourOfDay, mMinute, 0 );
		// The record time is stored as seconds since the epoch minus BASE_TIME. ShowHistory adds
		// BASE_TIME back when it reads the record.
		offset = calendar_inst.getTimeInMillis() / 1000 - MainActivity.BASE_TIME;
		
		// A record at the same minute is refused with only a warning. The editor still closes
		// because onClick goes on to the list.
		if( dc.IsExistbyValue( offset ) )
		{
			Log.w( LOG_TAG, "Data has been existed!" );
			return;
		}
		
		// Record layout: [0] low byte of the user id, [1] 0, [2-3] SYS, [4-5] DIA, [6] pulse,
		// [7-8] AVI, [9-10] API, [11-14] the time offset, [15] 0. Multi-byte values are
		// little-endian.
		pack_data = new byte[ 16 ];
		
		pack_data[0] = (byte)( mUserID & 0xFF );
		pack_data[1] = 0;

		// SYS 135 is 0x87, so byte 2 becomes 0x87 and byte 3 becomes 0x00.
		sys = m_SYSFirst*100 + m_SYSSecond*10 + m_SYSThird;
		
		pack_data[2] = (byte)( sys & 0xFF );
		pack_data[3] = (byte)( ( sys & 0xFF00 ) >> 8 );
		
		dia = m_DIAFirst*100 + m_DIASecond*10 + m_DIAThird;
		
		pack_data[4] = (byte)( dia & 0xFF );
		pack_data[5] = (byte)( ( dia & 0xFF00 ) >> 8 );
		
		pulse = m_PulseFirst*100 + m_PulseSecond*10 + m_PulseThird;
		
		// Only the low 8 bits of the pulse are kept, since it has a single byte.
		pack_data[6] = (byte)( pulse & 0xFF );
		
		// The AVI digits 3,0 give 300, which the list later shows as 300/10 = 30.
		avi = mAVIDigital1*100 + mAVIDigital2*10;
		
		pack_data[7] = (byte)( avi & 0xFF );
		pack_data[8] = (byte)( ( avi & 0xFF00 ) >> 8 );

		api = mAPIDigital1*100 + mAPIDigital2*10;
		
		pack_data[9] = (byte)( api & 0xFF );
		pack_data[10] = (byte)( ( api & 0xFF00 ) >> 8 );
		
		// Only the low 32 bits of the offset are written, least significant byte first.
		pack_data[11] = (byte)( offset & 0x000000000000FF );
		pack_data[12] = (byte)( ( offset & 0x00000000FF00 ) >> 8 );
		pack_data[13] = (byte)( ( offset & 0x0000FF0000 ) >> 16 );
		pack_data[14] = (byte)( ( offset & 0x00FF000000 ) >> 24 );
		
		pack_data[15] = 0;

		// The bytes go through the table's PackData, then into the table named by GetTableName.
		dc.InsertData( AVETable.GetTableName(), AVETable.PackData( pack_data ) );
		
		// The views are rebuilt only after a real insert; the duplicate case returns before
		// reaching here.
		dc.CreateView( -1 );
		dc.CreateView( 0 );
		dc.CreateView( 2 );
	}

	/**
	 * Handles Back from the toolbar button or the activity and returns true when the fragment
	 * dealt with it. The editor returns to the list, and selector mode drops back to the plain
	 * list. Otherwise the fragment asks the activity to refresh and pops itself from the back
	 * stack. It returns false only when the display layout is absent.
	 */
	public boolean UpdateLayoutWhenBackkeyPressed()
	{
		if( getActivity().findViewById(R.id.rlHistory_Editor).isShown() )
		{
			SwitchLayoutDisplay();
			ShowHistory();
			
			return true;
		}
		else
		{
			if( getActivity().findViewById(R.id.rlHistory_Display) != null )
			{
				if( m_IsSelectorMode )
				{
					switchSelectorMode( true );
					SwitchLayoutDisplay();
				}
				else
				{
					// A local broadcast tells MainActivity to refresh its display info before this
					// fragment is popped.
					Intent request = new Intent( MainActivity.MSG_INTERACTION_REQUEST );
					request.putExtra( MainActivity.MSG_INTERACTION_REQUEST_CODE, MainActivity.CODE_UPDATE_DISPLAY_INFO );
					LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(request);
					
					FragmentManager fm = getFragmentManager();
					fm.popBackStack();
				}
	
				return true;
			}
			else
			{
				FragmentManager fm = getFragmentManager();
				fm.popBackStack();
				
				return false;
			}
		}
	}
	
	/**
	 * Add resets the fields to defaults before showing the editor. Save inserts the record, then
	 * returns to the list and reloads it, so a new record appears at once.
	 */
	@Override
	public void onClick(View v)
	{
		switch( v.getId() )
		{
			case R.id.ibFunctionBar_Add:
				ResetFieldData();
				ShowEditor();
			break;
			
			case R.id.ibFunctionBar_Back:
				UpdateLayoutWhenBackkeyPressed();
			break;
			
			case R.id.ibFunctionBar_Delete:
				DeleteProcess();
			break;
			
			case R.id.ibFunctionBar_Save:
				InsertData();
				SwitchLayoutDisplay();
				ShowHistory();
			break;
			
			default:
				Log.d( LOG_TAG, "un-Implement" );
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The flag in shared preferences is set in onSaveInstanceState and cleared in onDestroy
		// unless the activity is being made anew for a configuration change. Both it and a
		// non-null bundle are needed before saved state is restored.
		boolean isToRestoreHistoryState = mSP.getBoolean( "isToRestoreHistoryState", false );
		
		// Fresh lists are created on each call, so restored entries are appended to empty lists.
		// Without saved state, ShowHistory fills them later.
		mGroups = new ArrayList<View>();
		mGroupItems = new HashMap<String, ArrayList<View> >();
		m_boolCheck = new ArrayList<Boolean>();
		m_boolStyle = new ArrayList<Boolean>();
		
		if( isToRestoreHistoryState && ( savedInstanceState != null ) )
		{
			//Check the variable: m_IsSelectorMode.
			final String string_key_for_m_IsSelectorMode = "m_IsSelectorMode";
			
			// Selector mode was saved as a one-element boolean array.
			boolean[] selectorMode = savedInstanceState.getBooleanArray( string_key_for_m_IsSelectorMode );
			if( selectorMode != null )
				m_IsSelectorMode = selectorMode[0];
			
			
			//Check the variable: m_boolCheck.
			final String string_key_for_m_boolCheck = "m_boolCheck";
			
			boolean[] checks = savedInstanceState.getBooleanArray( string_key_for_m_boolCheck );
			if( checks != null )
				for( int i = 0 ; i < checks.length ; i++ )
					m_boolCheck.add( i, Boolean.valueOf( checks[i] ) );

			
			//Check the variable: m_boolStyle.
			final String string_key_for_m_boolStyle = "m_boolStyle";
			
			boolean[] styles = savedInstanceState.getBooleanArray( string_key_for_m_boolStyle );
			if( styles != null )
				for( int i = 0 ; i < styles.length ; i++ )
					m_boolStyle.add( i, Boolean.valueOf( styles[i] ) );

			
			//Check the variable: mGroups.
			final String string_key_for_mGroups = "mGroups";
			
			// Restored groups get only their name tag. That is all the adapter and listeners read
			// from a group placeholder here.
			String[] group_name = savedInstanceState.getStringArray( string_key_for_mGroups );
			if( group_name != null )
				for( int i = 0 ; i < group_name.length ; i++ )
				{
					View group = new View( getActivity() );
					
					group.setTag( R.id.ivGroup_SelectAll, group_name[ i ] );
					mGroups.add( group );
					mGroupItems.put( group_name[ i ], new ArrayList<View>() );
				}
			
			
			//Check the variable: mGroupItems.
			final String string_key_for_groupName = "mGroupItems_groupName";
			final String string_key_for_itemData = "mGroupItems_itemData";
			final String string_key_for_itemTime = "mGroupItems_itemTime";
			
			String[] groupName = savedInstanceState.getStringArray( string_key_for_groupName );
			String[] itemData = savedInstanceState.getStringArray( string_key_for_itemData );
			String[] itemTime = savedInstanceState.getStringArray( string_key_for_itemTime );
			
			// The three item arrays are parallel, one entry per child. They must all be the same
			// length, and that length must equal the saved check count minus the group count. For
			// example, 2 groups with 3 children give 5 checks and 3 items; otherwise no children
			// are restored.
			if( ( group_name != null ) && ( itemData != null ) && ( itemTime != null ) )
			{
				int g = groupName.length;
				int m = itemData.length;
				int t = itemTime.length;
				boolean isMatch = ( g == m ) && ( m == t ) && ( t == g ) && ( m == checks.length - group_name.length );
				
				if( isMatch )
					for( int i = 0 ; i < m ; i++ )
					{
						View item = new View( getActivity() );
						
						item.setTag( R.id.ivGroupItem_Select, itemData[ i ] );
						item.setTag( R.id.tvTop_Time, itemTime[ i ] );
						// Each child is appended under its saved group name in saved order, which
						// keeps the flat order the flags were saved in.
						mGroupItems.get( groupName[ i ] ).add( item );
					}
			}
		}

		// The activity's main layout is made visible before the history layout is inflated into
		// the container.
		getActivity().findViewById(R.id.rlBP01Main_Normal).setVisibility(View.VISIBLE);
		return inflater.inflate( R.layout.toolbar_history, container, false );
	}

	@Override
	public void onDestroy()
	{
		// A rotation keeps the flag, so the page made anew restores its saved state.
		if( ! getActivity().isChangingConfigurations() )
			mSP.edit().putBoolean( "isToRestoreHistoryState", false ).commit();
		super.onDestroy();
	}

	/**
	 * Marks that the next onStart and onResume are a return from pause, so the editor values are
	 * kept.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		mbPause = true;
	}

	/**
	 * Picks one of three screens. The editor resets to defaults only on a fresh start. A restored
	 * selector mode rebuilds the adapter from the restored groups without querying the database,
	 * so the ticks stay aligned. Otherwise the list is reloaded from the database.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		if( mbShowInputLayout )
		{
			if( ! mbPause )
				ResetFieldData();

			ShowEditor();
		}
		else if( m_IsSelectorMode )
		{
			mHistoryAdapter = new HistoryAdapter( getActivity(), mGroups, mGroupItems, mUserID );
			if( mHistoryAdapter != null )
			{
			    mHistoryAdapter.setSelectorMode( m_IsSelectorMode );
			    mHistoryAdapter.setUnit( Units.getPressureUnit() );
			}
			
			ExpandableListView elvHistoryList = (ExpandableListView)getActivity().findViewById(R.id.elvDisplay_List);

			// The listeners read the flag lists from these list-view tags, so they are reattached
			// to the restored lists.
			elvHistoryList.setTag( R.id.rlHistory_Display, m_boolCheck );
			elvHistoryList.setTag( R.id.tvDisplay_EmptyPrompt, m_boolStyle );
			WireHistoryList( elvHistoryList );
			{
				// Each row's placeholder is tagged with its flat position. The listeners use that
				// number as the index into the flag lists.
				int count;
				count = elvHistoryList.getCount();
				while( count > 0 )
				{
					--count;
					( (View)elvHistoryList.getItemAtPosition( count ) ).setTag( R.id.elvDisplay_List, new Integer( count ) );
				}
			}
			// ShowSelector sets a count of 0, and the next statement replaces it with the number
			// of ticks restored.
			ShowSelector();
			( (TextView)getActivity().findViewById(R.id.tvFunctionBar_Title) ).setText( getString( R.string.Data_history_selected_title ).replace( "%s", String.valueOf( Collections.frequency( m_boolCheck, true ) ) ) );
		}
		else
			ShowHistory();

		// Cleared only after the branch above, so it still marks this call as a return from pause
		// while the branch runs.
		mbPause = false;
	}
	
	/**
	 * Sets the preference flag onCreateView checks, then writes selector mode, both flag lists,
	 * the group names, and three parallel child arrays. onCreateView reads them under the same
	 * keys.
	 */
	@Override
	public void onSaveInstanceState( Bundle savedState )
	{
		super.onSaveInstanceState( savedState );
		
		//Set a boolean value: isToRestoreHistoryState = true.
		final String string_key_for_isToRestoreHistoryState = "isToRestoreHistoryState";
		
		mSP.edit().putBoolean( string_key_for_isToRestoreHistoryState, true ).commit();
		
		
		//Save the variable: m_IsSelectorMode.
		final String string_key_for_m_IsSelectorMode = "m_IsSelectorMode";
		
		boolean[] selectorMode = new boolean[]{ m_IsSelectorMode };
		savedState.putBooleanArray( string_key_for_m_IsSelectorMode, selectorMode );
		
		
		//Save the variable: m_boolCheck.
		final String string_key_for_m_boolCheck = "m_boolCheck";
		int s;
		int i;
		
		s = m_boolCheck.size();
		boolean[] checks = new boolean[ s ];
		for( i = 0 ; i < s ; i++ )
			checks[ i ] = m_boolCheck.get( i );
		savedState.putBooleanArray( string_key_for_m_boolCheck, checks );
		
		
		//Save the variable: m_boolStyle.
		final String string_key_for_m_boolStyle = "m_boolStyle";
		
		s = m_boolStyle.size();
		boolean[] styles = new boolean[ s ];
		for( i = 0 ; i < s ; i++ )
			styles[ i ] = m_boolStyle.get( i );
		savedState.putBooleanArray( string_key_for_m_boolStyle, styles );
		
		
		//Save the variable: mGroups.
		final String string_key_for_mGroups = "mGroups";
		
		int g;
		int m;

		g = mGroups.size();

		String[] group_name = new String[ g ];
		
		for( i = 0 ; i < g ; i++ )
			group_name[ i ] = (String)( mGroups.get( i ).getTag( R.id.ivGroup_SelectAll ) );

		savedState.putStringArray( string_key_for_mGroups, group_name );
		
		
		//To calculate the dimensions of itemData and itemTime.
		m = s - g;
		
		
		//Save the variable: mGroupItems.
		final String string_key_for_groupName = "mGroupItems_groupName";
		final String string_key_for_itemData = "mGroupItems_itemData";
		final String string_key_for_itemTime = "mGroupItems_itemTime";
		
		
		String[] groupName = new String[ m ];
		String[] itemData = new String[ m ];
		String[] itemTime = new String[ m ];
		int item_index = 0;
		int child_count;
		ArrayList<View> group_items;
		View v;

		// Children are written group by group in display order, so a restore appends them in the
		// same flat order.
		for( i = 0 ; i < g ; i++ )
		{
			String key = group_name[ i ];
			
			group_items = mGroupItems.get( key );
			child_count = group_items.size();
			for( int ii = 0 ; ii < child_count ; ii++ )
			{
				groupName[ item_index ] = key;
				v = group_items.get( ii );

				itemData[ item_index ] = (String)( v.getTag( R.id.ivGroupItem_Select ) );
				itemTime[ item_index ] = (String)( v.getTag( R.id.tvTop_Time ) );

				item_index++;
			}
		}
		
		savedState.putStringArray( string_key_for_groupName, groupName );
		savedState.putStringArray( string_key_for_itemData, itemData );
		savedState.putStringArray( string_key_for_itemTime, itemTime );
	}

	/**
	 * The user id is read on every start. The editor flag, the database and the view wiring are
	 * set up only on a fresh start, so a pause keeps the entered values. Utils.init prepares the
	 * chart library's convertDpToPixel, which the row height changes use.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		mUserID = getArguments().getInt( "BUNDLE_KEY_USER_ID" );
		
		if( ! mbPause )
		{
			mbShowInputLayout = getArguments().getBoolean( "BUNDLE_KEY_INPUT" );
			InitResource();
			InitLayout();
		}
		
		Utils.init( getActivity().getApplicationContext() );
	}

	/**
	 * Stores the hour and minute as they change; the field text is updated only in the dialog's
	 * onTimeSet.
	 */
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
	{
		mHourOfDay = hourOfDay;
		mMinute = minute;
	}

	/**
	 * Acts only on ACTION_UP, so one tap opens one picker. It returns false so the event still
	 * reaches the view's own handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if( event.getAction() == MotionEvent.ACTION_UP )
			switch( v.getId() )
			{
				case R.id.rlEditor_FirstField:
					ShowDatePicker();
				break;

				case R.id.rlEditor_SecondField:
					ShowDataPickerSYS();
				break;
				
				case R.id.rlEditor_ThirdField:
					ShowDataPickerDIA();
				break;

				case R.id.rlEditor_FourthField:
					ShowDataPickerPulse();
				break;

				case R.id.rlEditor_FifthField:
					ShowDataPickerAVI();
				break;

				case R.id.rlEditor_SixthField:
					ShowDataPickerAPI();
				break;
				
				default:
					Log.d( LOG_TAG, "un-Implement" );
				break;
			}

		return false;
	}

	/**
	 * Every picker writes its digit into the matching field as soon as it turns. The field text is
	 * refreshed only when the dialog's OK is pressed. The dialogs cannot be cancelled, so every
	 * change is kept.
	 */
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal)
	{
		switch( picker.getId() )
		{
			case R.id.npPicker_APIDigit1:
				mAPIDigital1 = newVal;
			break;
			
			case R.id.npPicker_APIDigit2:
				mAPIDigital2 = newVal;
			break;
			
			case R.id.npPicker_AVIDigit1:
				mAVIDigital1 = newVal;
			break;
			
			case R.id.npPicker_AVIDigit2:
				mAVIDigital2 = newVal;
			break;
			
			case R.id.npPicker_DIAFirst:
				m_DIAFirst = newVal;
			break;
			
			case R.id.npPicker_DIASecond:
				m_DIASecond = newVal;
			break;
			
			case R.id.npPicker_DIAThird:
				m_DIAThird = newVal;
			break;
			
			case R.id.npPicker_PulseFirst:
				m_PulseFirst = newVal;
			break;
			
			case R.id.npPicker_PulseSecond:
				m_PulseSecond = newVal;
			break;
			
			case R.id.npPicker_PulseThird:
				m_PulseThird = newVal;
			break;
			
			case R.id.npPicker_SYSFirst:
				m_SYSFirst = newVal;
			break;
			
			case R.id.npPicker_SYSSecond:
				m_SYSSecond = newVal;
			break;
			
			case R.id.npPicker_SYSThird:
				m_SYSThird = newVal;
			break;
			
			default:
				Log.d( LOG_TAG, "un-Implement" );
			break;
		}
	}

	/**
	 * Fills the editor with defaults and the current time, then redraws all six texts. Defaults
	 * are 135/85 in mmHg or 17.9/11.3 in KPa, pulse 75, AVI 30 and API 28. With any other unit
	 * string, SYS and DIA keep their old digits and their texts show only the unit.
	 */
	private void ResetFieldData()
	{
		String strUnit = mSP.getString( "UNIT_PRESSURE", "mmHg" );
		if( strUnit.equalsIgnoreCase( "mmHg" ) )
		{
			m_SYSFirst = 1;
			m_SYSSecond = 3;
			m_SYSThird = 5;
			m_DIAFirst = 0;
			m_DIASecond = 8;
			m_DIAThird = 5;
		}
		else if( strUnit.equalsIgnoreCase( "KPa" ) )
		{
			m_SYSFirst = 1;
			m_SYSSecond = 7;
			m_SYSThird = 9;
			m_DIAFirst = 1;
			m_DIASecond = 1;
			m_DIAThird = 3;
		}
		
		//Update the value of Pulse, AVI, API.
		m_PulseFirst = 0;
		m_PulseSecond = 7;
		m_PulseThird = 5;

		mAVIDigital1 = 3;
		mAVIDigital2 = 0;

		mAPIDigital1 = 2;
		mAPIDigital2 = 8;
		
		//Update the value of the day of the month and time.
		Calendar calendar_inst = Calendar.getInstance();

		mYear = calendar_inst.get( Calendar.YEAR );
		mMonth = calendar_inst.get( Calendar.MONTH );
		mDayofMonth = calendar_inst.get( Calendar.DAY_OF_MONTH );
		mHourOfDay = calendar_inst.get( Calendar.HOUR_OF_DAY );
		mMinute = calendar_inst.get( Calendar.MINUTE );

		//Update the all text of field.
		if( Locale.getDefault().getLanguage().equalsIgnoreCase( "zh" ) ||
			Locale.getDefault().getLanguage().equalsIgnoreCase( "ja" ) )
			mtvFieldDateTime.setText( String.format( getString( R.string.Field_Date_Time ), String.format( "%1$tY/%1$tm/%1$td  %1$Tp %1$tI:%1$tM", calendar_inst ) ) );
		else
			mtvFieldDateTime.setText( String.format( getString( R.string.Field_Date_Time ), String.format( "%1$tY/%1$tm/%1$td  %1$tI:%1$tM %1$Tp", calendar_inst ) ) );
		// KPa is shown as tens*10+units, then a point, then tenths, so 1,7,9 reads "17.9".
		String sys_string = "";
		if( strUnit.equalsIgnoreCase( "mmHg" ) )
			sys_string = String.format( getString( R.string.Field_SYS ), String.format( "%d", ( m_SYSFirst*100 + m_SYSSecond*10 + m_SYSThird ) ) );
		else if( strUnit.equalsIgnoreCase( "KPa" ) )
			sys_string = String.format( getString( R.string.Field_SYS ), String.format( "%d.%d", ( m_SYSFirst*10 + m_SYSSecond ), m_SYSThird ) );
		sys_string += " " + strUnit;
		mtvFieldSYS.setText( sys_string );
		
		String dia_string = "";
		if( strUnit.equalsIgnoreCase( "mmHg" ) )
			dia_string = String.format( getString( R.string.Field_DIA ), String.format( "%d", m_DIAFirst*100 + m_DIASecond*10 + m_DIAThird ) );
		else if( strUnit.equalsIgnoreCase( "KPa" ) )
			dia_string = String.format( getString( R.string.Field_DIA ), String.format( "%d.%d", m_DIAFirst*10 + m_DIASecond, m_DIAThird ) );
		dia_string += " " + strUnit;
		mtvFieldDIA.setText( dia_string );
		mtvFieldPulse.setText( String.format( getString( R.string.Field_Pulse ), String.format( "%d", m_PulseFirst*100 + m_PulseSecond*10 + m_PulseThird ) ) );
		// AVI and API show the two digits as a whole number, so 3,0 reads 30.
		mtvFieldAVI.setText( String.format( getString( R.string.Field_AVI ), String.format( "%d", mAVIDigital1*10 + mAVIDigital2 ) ) );
		mtvFieldAPI.setText( String.format( getString( R.string.Field_API ), String.format( "%d", mAPIDigital1*10 + mAPIDigital2 ) ) );
	}

	/**
	 * Opens a two-digit picker for API, starting at the current digits. The title format gets an
	 * empty argument. The dialog has only OK and cannot be cancelled, and OK just redraws the
	 * field from the digits onValueChange already stored.
	 */
	private void ShowDataPickerAPI()
	{
		LayoutInflater factory = (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View pickerView = factory.inflate( R.layout.picker_api, null );
		( (TextView)pickerView.findViewById( R.id.tvPicker_Title ) ).setText( getString( R.string.Field_API, "" ) );
		
		CustomNumberPicker picker = (CustomNumberPicker)pickerView.findViewById( R.id.npPicker_APIDigit1 );
		
		picker.setMaxValue( 9 );
		picker.setMinValue( 0 );
		picker.setValue( mAPIDigital1 );
		picker.setOnValueChangedListener( this );

		picker = (CustomNumberPicker)pickerView.findViewById( R.id.npPicker_APIDigit2 );
		
		picker.setMaxValue( 9 );
		picker.setMinValue( 0 );
		picker.setValue( mAPIDigital2 );
		picker.setOnValueChangedListener( this );

		TextView title = new TextView( getActivity() );
		title.setHeight( (int)getResources().getDimension( R.dimen.height_alert_dialog_title ) );
		title.setText( getString( R.string.Field_Set_value ) );
		title.setGravity( Gravity.CENTER );
		title.setTextSize( 16f );
		
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( getActivity() );
		
		dlgBuilder.setView( pickerView );
		dlgBuilder.setCustomTitle( title );
		dlgBuilder.setCancelable( false );
		dlgBuilder.setPositiveButton( getString( R.string.Field_OK ), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					mtvFieldAPI.setText( String.format( getString( R.string.Field_API ), String.format( "%d", mAPIDigital1*10 + mAPIDigital2 ) ) );
				}
		} );
		dlgBuilder.show();
	}

	/**
	 * Same as the API picker, for AVI, using the picker_avi layout and its own digit ids.
	 */
	private void ShowDataPickerAVI()
	{
		LayoutInflater factory = (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View pickerView = factory.inflate( R.layout.picker_avi, null );
		( (TextView)pickerView.findViewById( R.id.tvPicker_Title ) ).setText( getString( R.string.Field_AVI, "" ) );
		
		CustomNumberPicker picker = (CustomNumberPicker)pickerView.findViewById( R.id.npPicker_AVIDigit1 );
		
		picker.setMaxValue( 9 );
		picker.setMinValue( 0 );
		picker.setValue( mAVIDigital1 );
		picker.setOnValueChangedListener( this );

		picker = (CustomNumberPicker)pickerView.findViewById( R.id.npPicker_AVIDigit2 );
		
		picker.setMaxValue( 9 );
		picker.setMinValue( 0 );
		picker.setValue( mAVIDigital2 );
		picker.setOnValueChangedListener( this );
		
		TextView title = new TextView( getActivity() );
		title.setHeight( (int)getResources().getDimension( R.dimen.height_alert_dialog_title ) );
		title.setText( getString( R.string.Field_Set_value ) );
		title.setGravity( Gravity.CENTER );
		title.setTextSize( 16f );
		
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( getActivity() );
		
		dlgBuilder.setView( pickerView );
		dlgBuilder.setCustomTitle( title );
		dlgBuilder.setCancelable( false );
		dlgBuilder.setPositiveButton( getString( R.string.Field_OK ), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					mtvFieldAVI.setText( String.format( getString( R.string.Field_AVI ), String.format( "%d", mAVIDigital1*10 + mAVIDigital2 ) ) );
				}
		} );
		dlgBuilder.show();
	}

	/**
	 * Chooses the DIA layout by unit: three integer digits in mmHg, or tens, units and tenths in
	 * KPa. With any other unit string, no dialog opens.
	 */
	private void ShowDataPickerDIA()
	{
		String strUnit = mSP.getString( "UNIT_PRESSURE", "mmHg" );
		if( strUnit.equalsIgnoreCase( "mmHg" ) )
		{
			LayoutInflater factory = (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View pickerView = factory.inflate( R.layout.picker_dia, null );
			( (TextView)pickerView.findViewById( R.id.tvPickerDIA_Title ) ).setText( getString( R.string.Field_DIA, "" ) );
			
			CustomNumberPicker picker = (CustomNumberPicker)pickerView.findViewById( R.id.npPicker_DIAFirst );
			
			picker.setMaxValue( 9 );
			picker.setMinValue( 0 );
			picker.setValue( m_DIAFirst );
			picker.setOnValueChangedListener( this );

			picker = (CustomNumberPicker)pickerView.findViewById( R.id.npPicker_DIASecond );
			
			picker.setMaxValue( 9 );
			picker.setMinValue( 0 );
			picker.setValue( m_DIASecond );
			picker.setOnValueChangedListener( this );

			picker = (CustomNumberPicker)pickerView.findViewById( R.id.npPicker_DIAThird );
			
			picker.setMaxValue( 9 );
			picker.setMinValue( 0 );
			picker.setValue( m_DIAThird );
			picker.setOnValueChangedListener( this );

			TextView title = new TextView( getActivity() );
			title.setHeight( (int)getResources().getDimension( R.dimen.height_alert_dialog_title ) );
			title.setText( getString( R.string.Field_Set_value ) );
			title.setGravity( Gravity.CENTER );
			title.setTextSize( 16f );
			
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( getActivity() );
			
			dlgBuilder.setView( pickerView );
			dlgBuilder.setCustomTitle( title );
			dlgBuilder.setCancelable( false );
			dlgBuilder.setPositiveButton( getString( R.string.Field_OK ), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// In mmHg the three digits form a whole number, so 0,8,5 reads 85 mmHg.
						String value_str = String.format( getString( R.string.Field_DIA ), String.format( "%d", m_DIAFirst*100 + m_DIASecond*10 + m_DIAThird ) );
						
						value_str += " mmHg";
						mtvFieldDIA.setText( value_str );
					}
			} );
			dlgBuilder.show();
		}
		else if( strUnit.equalsIgnoreCase( "KPa" ) )
		{
			LayoutInflater factory = (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View pickerView = factory.inflate( R.layout.picker_dia_kpa, null );
			( (TextView)pickerView.findViewById( R.id.tvPickerDIA_Title ) ).setText( getString( R.string.Field_DIA, "" ) );
			
			CustomNumberPicker picker = (CustomNumberPicker)pickerView.findViewById( R.id.npPicker_DIAFirst );
			
			picker.setMaxValue( 9 );
			picker.setMinValue( 0 );
			picker.setValue( m_DIAFirst );
			picker.setOnValueChangedListener( this );

			picker = (CustomNumberPicker)pickerView.findViewById( R.id.npPicker_DIASecond );
			
			picker.setMaxValue( 9 );
			picker.setMinValue( 0 );
			picker.setValue( m_DIASecond );
			picker.setOnValueChangedListener( this );

			picker = (CustomNumberPicker)pickerView.findViewById( R.id.npPicker_DIAThird );
			
			picker.setMaxValue( 9 );
			picker.setMinValue( 0 );
			picker.setValue( m_DIAThird );
			picker.setOnValueChangedListener( this );

			TextView title = new TextView( getActivity() );
			title.setHeight( (int)getResources().getDimension( R.dimen.height_alert_dialog_title ) );
			title.setText( getString( R.string.Field_Set_value ) );
			title.setGravity( Gravity.CENTER );
			title.setTextSize( 16f );
			
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( getActivity() );
			
			dlgBuilder.setView( pickerView );
			dlgBuilder.setCustomTitle( title );
			dlgBuilder.setCancelable( false );
			dlgBuilder.setPositiveButton( getString( R.string.Field_OK ), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// In KPa the digits are joined as tens, units and tenths, so 1,1,3 shows
						// as 11.3 KPa.
						float val = m_DIAFirst*10 + m_DIASecond + m_DIAThird/10f;
						String value_str = String.format( getString( R.string.Field_DIA ), String.format( "%.1f", val ) );
						
						value_str += " KPa";
						mtvFieldDIA.setText( value_str );
					}
			} );
			dlgBuilder.show();
		}
	}

	/**
	 * Three digits 0-9 for pulse. The picker allows up to 999, while InsertData keeps one byte of
	 * it.
	 */
	private void ShowDataPickerPulse()
	{
		LayoutInflater factory = (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View pickerView = factory.inflate( R.layout.picker_pulse, null );
		( (TextView)pickerView.findViewById( R.id.tvPickerPulse_Title ) ).setText( getString( R.string.Field_Pulse, "" ) );
		
		CustomNumberPicker picker = (CustomNumberPicker)pickerView.findViewById( R.id.npPicker_PulseFirst );
		
		picker.setMaxValue( 9 );
		picker.setMinValue( 0 );
		picker.setValue( m_PulseFirst );
		picker.setOnValueChangedListener( this );

		picker = (CustomNumberPicker)pickerView.findViewById( R.id.npPicker_PulseSecond );
		
		picker.setMaxValue( 9 );
		picker.setMinValue( 0 );
		picker.setValue( m_PulseSecond );
		picker.setOnValueChangedListener( this );

		picker = (CustomNumberPicker)pickerView.findViewById( R.id.npPicker_PulseThird );
		
		picker.setMaxValue( 9 );
		picker.setMinValue( 0 );
		picker.setValue( m_PulseThird );
		picker.setOnValueChangedListener( this );

		TextView title = new TextView( getActivity() );
		title.setHeight( (int)getResources().getDimension( R.dimen.height_alert_dialog_title ) );
		title.setText( getString( R.string.Field_Set_value ) );
		title.setGravity( Gravity.CENTER );
		title.setTextSize( 16f );

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( getActivity() );
		
		dlgBuilder.setView( pickerView );
		dlgBuilder.setCustomTitle( title );
		dlgBuilder.setCancelable( false );
		dlgBuilder.setPositiveButton( getString( R.string.Field_OK ), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					mtvFieldPulse.setText( String.format( getString( R.string.Field_Pulse ), String.format( "%d", m_PulseFirst*100 + m_PulseSecond*10 + m_PulseThird ) ) );
				}
		} );
		dlgBuilder.show();
	}

	/**
	 * Same structure as the DIA picker, for SYS, with the layout chosen by unit.
	 */
	private void ShowDataPickerSYS()
	{
		String strUnit = mSP.getString( "UNIT_PRESSURE", "mmHg" );
		if( strUnit.equalsIgnoreCase( "mmHg" ) )
		{
			LayoutInflater factory = (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View pickerView = factory.inflate( R.layout.picker_sys, null );
			( (TextView)pickerView.findViewById( R.id.tvPickerSYS_Title ) ).setText( getString( R.string.Field_SYS, "" ) );
			
			CustomNumberPicker picker = (CustomNumberPicker)pickerView.findViewById( R.id.npPicker_SYSFirst );
			
			picker.setMaxValue( 9 );
			picker.setMinValue( 0 );
			picker.setValue( m_SYSFirst );
			picker.setOnValueChangedListener( this );

			picker = (CustomNumberPicker)pickerView.findViewById( R.id.npPicker_SYSSecond );
			
			picker.setMaxValue( 9 );
			picker.setMinValue( 0 );
			picker.setValue( m_SYSSecond );
			picker.setOnValueChangedListener( this );

			picker = (CustomNumberPicker)pickerView.findViewById( R.id.npPicker_SYSThird );
			
			picker.setMaxValue( 9 );
			picker.setMinValue( 0 );
			picker.setValue( m_SYSThird );
			picker.setOnValueChangedListener( this );

			TextView title = new TextView( getActivity() );
			title.setHeight( (int)getResources().getDimension( R.dimen.height_alert_dialog_title ) );
			title.setText( getString( R.string.Field_Set_value ) );
			title.setGravity( Gravity.CENTER );
			title.setTextSize( 16f );

			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( getActivity() );
			
			dlgBuilder.setView( pickerView );
			dlgBuilder.setCustomTitle( title );
			dlgBuilder.setCancelable( false );
			dlgBuilder.setPositiveButton( getString( R.string.Field_OK ), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String value_str = String.format( getString( R.string.Field_SYS ), String.format( "%d", m_SYSFirst*100 + m_SYSSecond*10 + m_SYSThird ) );
						
						value_str += " mmHg";
						mtvFieldSYS.setText( value_str );
					}
			} );
			dlgBuilder.show();
		}
		else if( strUnit.equalsIgnoreCase( "KPa" ) )
		{
			LayoutInflater factory = (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View pickerView = factory.inflate( R.layout.picker_sys_kpa, null );
			( (TextView)pickerView.findViewById( R.id.tvPickerSYS_Title ) ).setText( getString( R.string.Field_SYS, "" ) );
			
			CustomNumberPicker picker = (CustomNumberPicker)pickerView.findViewById( R.id.npPicker_SYSFirst );
			
			picker.setMaxValue( 9 );
			picker.setMinValue( 0 );
			picker.setValue( m_SYSFirst );
			picker.setOnValueChangedListener( this );

			picker = (CustomNumberPicker)pickerView.findViewById( R.id.npPicker_SYSSecond );
			picker.setMaxValue( 9 );
			picker.setMinValue( 0 );
			picker.setValue( m_SYSSecond );
			picker.setOnValueChangedListener( this );

			picker = (CustomNumberPicker)pickerView.findViewById( R.id.npPicker_SYSThird );
			picker.setMaxValue( 9 );
			picker.setMinValue( 0 );
			picker.setValue( m_SYSThird );
			picker.setOnValueChangedListener( this );

			TextView title = new TextView( getActivity() );
			title.setHeight( (int)getResources().getDimension( R.dimen.height_alert_dialog_title ) );
			title.setText( getString( R.string.Field_Set_value ) );
			title.setGravity( Gravity.CENTER );
			title.setTextSize( 16f );

			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( getActivity() );
			
			dlgBuilder.setView( pickerView );
			dlgBuilder.setCustomTitle( title );
			dlgBuilder.setCancelable( false );
			dlgBuilder.setPositiveButton( getString( R.string.Field_OK ), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// For example, 1,7,9 shows as 17.9 KPa; the mmHg conversion happens only
						// in InsertData.
						float val = m_SYSFirst*10 + m_SYSSecond + m_SYSThird/10f;
						String value_str = String.format( getString( R.string.Field_SYS ), String.format( "%.1f", val ) );
						
						value_str += " KPa";
						mtvFieldSYS.setText( value_str );
					}
			} );
			dlgBuilder.show();
		}
	}

	/**
	 * Opens the date dialog, and a chosen date then opens the time picker. The dialog is built
	 * once, from the fields' date at that first call. The latest selectable date is the moment it
	 * was built.
	 */
	private void ShowDatePicker()
	{
		TextView tvCustomTitle = new TextView( getActivity() );
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		
		tvCustomTitle.setLayoutParams( lp );
		tvCustomTitle.setPadding( 0, 25, 0, 25 );
		tvCustomTitle.setGravity( Gravity.CENTER );
		tvCustomTitle.setTextColor( Color.parseColor("#000000") );
		tvCustomTitle.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 20 );
		tvCustomTitle.setText( getString( R.string.Dialog_Select_Start_Date ) );
		
		if( mDatePickerDlg == null )
		{
			mDatePickerDlg = new DatePickerDialog( getActivity(), DatePickerDialog.THEME_HOLO_LIGHT, 
					new DatePickerDialog.OnDateSetListener(){
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
						{
							mYear = year;
							mMonth = monthOfYear;
							mDayofMonth = dayOfMonth;
							
							Log.i( LOG_TAG, "DatePickerDialog::onDateSet" );
							ShowTimePicker();
						}
					}, mYear, mMonth, mDayofMonth );
			
   	        // The negative button's listener is empty, so pressing it only closes the dialog.
   	        mDatePickerDlg.setButton( DialogInterface.BUTTON_NEGATIVE, (String)null,
   	              new DialogInterface.OnClickListener(){
				     @Override
					 public void onClick(DialogInterface dialog, int which)
					 {
					 } 
   	        } );
   	        
    		mDatePickerDlg.getDatePicker().setMaxDate( new Date().getTime() );
		}
		
		// Skipping show while the dialog is already up prevents a second show from repeated
		// touches.
		if( ! mDatePickerDlg.isShowing() )
		{
			mDatePickerDlg.setCustomTitle( tvCustomTitle );
			mDatePickerDlg.setCancelable( false );
			mDatePickerDlg.show();
		}
	}

	/**
	 * Editor state: only Save is shown on the toolbar, and the editor replaces the list.
	 */
	private void ShowEditor()
	{
		mbShowInputLayout = true;
		( (TextView)getActivity().findViewById(R.id.tvFunctionBar_Title) ).setText( getString( R.string.Field_Edit ) );
		getActivity().findViewById(R.id.ibFunctionBar_Add).setVisibility( View.INVISIBLE );
		getActivity().findViewById(R.id.ibFunctionBar_Save).setVisibility( View.VISIBLE );
		getActivity().findViewById(R.id.ibFunctionBar_Delete).setVisibility( View.INVISIBLE );
		getActivity().findViewById(R.id.rlHistory_Editor).setVisibility( View.VISIBLE );
		getActivity().findViewById(R.id.rlHistory_Display).setVisibility( View.INVISIBLE );
	}

	/**
	 * Shows or hides check boxes on the rows on screen. getChildAt returns null for rows beyond
	 * the visible ones, and those are skipped. A row with a select-all box is a group; otherwise
	 * it is a child. Entering selector mode also resets the boxes to unselected and closes open
	 * detail panels at 48dp.
	 */
	private void switchItemstyle( boolean IsSelectorMode )
	{
		ExpandableListView elvHistoryList = (ExpandableListView)getActivity().findViewById(R.id.elvDisplay_List);

		final int childCount = elvHistoryList.getCount();
		for( int i = 0 ; i < childCount ; i++ )
		{
			View childView = elvHistoryList.getChildAt( i );
			
			if( childView != null )
			{
				View cView = childView.findViewById( R.id.ivGroup_SelectAll );
		
				//Group row
				if( cView != null )
				{
					if( IsSelectorMode )
					{
						cView.setBackground( getActivity().getResources().getDrawable( R.drawable.bp_unselect ) );
					}
					
					cView.setVisibility( IsSelectorMode ? View.VISIBLE : View.GONE );
				}
				else
				{
					cView = childView.findViewById( R.id.ivGroupItem_Select ); 
					if( cView != null )
					{
						cView.setVisibility( IsSelectorMode ? View.VISIBLE : View.INVISIBLE );

						if( IsSelectorMode )
						{
							cView.setBackground( getActivity().getResources().getDrawable( R.drawable.bp_unselect ) );
						}
					}
			
					if( IsSelectorMode )
						if( childView.findViewById( R.id.rlGroupItem_Down ).getVisibility() == View.VISIBLE )
						{
							childView.findViewById( R.id.rlGroupItem_Down ).setVisibility( View.GONE );

							childView.setMinimumHeight( (int)( Utils.convertDpToPixel( 48 ) ) );
						}
				}
			}
		}
	}

	/**
	 * Selector state: only Delete is shown. The title starts at 0 ticks, and callers that know the
	 * count replace it.
	 */
	private void ShowSelector()
	{
		( (TextView)getActivity().findViewById(R.id.tvFunctionBar_Title) ).setText( getString( R.string.Data_history_selected_title ).replace( "%s", "0" ) );
		getActivity().findViewById(R.id.ibFunctionBar_Add).setVisibility( View.INVISIBLE );
		getActivity().findViewById(R.id.ibFunctionBar_Save).setVisibility( View.INVISIBLE );
		getActivity().findViewById(R.id.ibFunctionBar_Delete).setVisibility( View.VISIBLE );
		getActivity().findViewById(R.id.rlHistory_Editor).setVisibility( View.INVISIBLE );
		getActivity().findViewById(R.id.rlHistory_Display).setVisibility( View.VISIBLE );

	}
	
	/**
	 * Plain list state: only Add is shown, with the list title.
	 */
	private void SwitchLayoutDisplay()
	{
		( (TextView)getActivity().findViewById(R.id.tvFunctionBar_Title) ).setText( getString( R.string.Data_history_title ) );
		getActivity().findViewById(R.id.ibFunctionBar_Add).setVisibility( View.VISIBLE );
		getActivity().findViewById(R.id.ibFunctionBar_Save).setVisibility( View.INVISIBLE );
		getActivity().findViewById(R.id.ibFunctionBar_Delete).setVisibility( View.INVISIBLE );
		getActivity().findViewById(R.id.rlHistory_Editor).setVisibility( View.INVISIBLE );
		getActivity().findViewById(R.id.rlHistory_Display).setVisibility( View.VISIBLE );
	}
	
	/**
	 * Takes the old state and stores its negation. Passing true always leaves selector mode, and
	 * passing m_IsSelectorMode toggles it. Check boxes are then redrawn for the new mode.
	 */
	private void switchSelectorMode( boolean oldSelectorState )
	{
		m_IsSelectorMode = ! oldSelectorState;
		if( mHistoryAdapter != null )
			mHistoryAdapter.setSelectorMode( m_IsSelectorMode );
		switchItemstyle( m_IsSelectorMode );
	}
	/**
	 * Reloads the list from the database when the user has records; otherwise it shows the empty
	 * prompt. Records are grouped by local calendar day. Each record becomes a child placeholder
	 * carrying its row text and time, and the adapter is built after the last record.
	 */
	private void ShowHistory()
	{
		mbShowInputLayout = false;
		
		if( mDCInst.GetDataCount( mUserID, -1, -1L ) > 0 )
		{
			getActivity().findViewById(R.id.tvDisplay_EmptyPrompt).setVisibility( View.GONE );
			getActivity().findViewById(R.id.elvDisplay_List).setVisibility( View.VISIBLE );
			
			ExpandableListView elvHistoryList = (ExpandableListView)getActivity().findViewById(R.id.elvDisplay_List);
			
			// The groups shown before, or restored from saved state, are cleared: the list is
			// rebuilt from the records below.
			mGroupItems.clear();
			mGroups.clear();
	
			Cursor data_sets = mDCInst.GetDataSets( mUserID, -1, -1L );
			
			Log.i( LOG_TAG, "Data count : " + data_sets.getCount() );
			
			// The cursor is read from its last row back to its first, so rows appear in the
			// reverse of the cursor's order.
			boolean isRecFound = data_sets.moveToLast();
			int field_date_time_index = data_sets.getColumnIndex( "DATE_TIME" );
			Calendar calendar_inst = Calendar.getInstance();
			long start_time = 0;
			long end_time = 0;
			String group_name = "";

			while( isRecFound )
			{
				boolean isNewGroup;
				long time = data_sets.getLong( field_date_time_index );
				
				// start_time and end_time begin at 0. A record outside the current day's window
				// opens a new group, so each day forms one group only while its records are
				// adjacent in the cursor.
				isNewGroup = ! ( ( start_time <= time ) && ( time <= end_time ) );
				if( isNewGroup )
				{
					// The stored offset is turned back to milliseconds: (BASE_TIME + time) * 1000.
					calendar_inst.setTimeInMillis( ( MainActivity.BASE_TIME + time ) * 1000 );
					int year = calendar_inst.get( Calendar.YEAR );
					int month = calendar_inst.get( Calendar.MONTH );
					int day_of_month = calendar_inst.get( Calendar.DAY_OF_MONTH );
					
					// The window runs from 00:00:00 to 23:59:59 of the record's day in local time,
					// both expressed as offsets, so any later record that day falls inside it.
					calendar_inst.set( year, month, day_of_month, 0, 0, 0 );
					start_time = calendar_inst.getTimeInMillis() / 1000 - MainActivity.BASE_TIME;
					calendar_inst.set( year, month, day_of_month, 23, 59, 59 );
					end_time = calendar_inst.getTimeInMillis() / 1000 - MainActivity.BASE_TIME;
					
					View group = new View( getActivity() );
					
					// Locale.US keeps the day name in ASCII digits as yyyy/MM/dd, and the name is
					// also the key into mGroupItems.
					group_name = String.format( Locale.US, "%1$tY/%1$tm/%1$td", calendar_inst );
					group.setTag( R.id.ivGroup_SelectAll, group_name );
					mGroups.add( group );
					mGroupItems.put( group_name, new ArrayList<View>() );
				}
				
				calendar_inst.setTimeInMillis( ( MainActivity.BASE_TIME + time ) * 1000 );
				// Calendar.HOUR is 0-11, so 0 is shown as 12 to form a 12-hour clock.
				int hr = calendar_inst.get( Calendar.HOUR );
				if( hr == 0 ) hr = 12;
				int mi = calendar_inst.get( Calendar.MINUTE );
				long sys = data_sets.getLong( data_sets.getColumnIndex( "SYS" ) );
				long dia = data_sets.getLong( data_sets.getColumnIndex( "DIA" ) );
				long pulse = data_sets.getLong( data_sets.getColumnIndex( "PULSE" ) );
				// AVI and API were stored at ten times their shown value, so they are divided by
				// 10 here; %.0f then rounds them.
				float avi = data_sets.getLong( data_sets.getColumnIndex( "AVI" ) ) / 10.0f;
				float api = data_sets.getLong( data_sets.getColumnIndex( "API" ) ) / 10.0f;
				String group_item_data;
				
				if( Locale.getDefault().getLanguage().equalsIgnoreCase( "zh" ) ||
					Locale.getDefault().getLanguage().equalsIgnoreCase( "ja" ) )
				{
					// Row text is comma-separated: SYS/DIA, time with AM/PM, pulse, AVI, API, e.g.
					// "135/85,01:30 PM,75,30,28". For zh and ja the marker comes first.
					group_item_data = String.format( "%d/%d,%Tp %02d:%02d,", sys, dia, calendar_inst, hr, mi ) +
							String.format( Locale.US, "%d,%.0f,%.0f", pulse, avi, api );
				}
				else
				{
					group_item_data = String.format( Locale.US, "%d/%d,%02d:%02d", sys, dia, hr, mi ) + String.format( " %Tp,", calendar_inst ) +
							String.format( Locale.US, "%d,%.0f,%.0f", pulse, avi, api );
				}
				
				View item = new View( getActivity() );
				
				item.setTag( R.id.ivGroupItem_Select, group_item_data );
				// The raw offset is kept as a string; DeleteData parses it back to delete the
				// record.
				item.setTag( R.id.tvTop_Time, String.valueOf( time ) );
				mGroupItems.get( group_name ).add( item );
				
				isRecFound = data_sets.moveToPrevious();
				// After the last record, the adapter is built and wired inside the loop, once,
				// with the finished groups.
				if( ! isRecFound )
				{
					mHistoryAdapter = new HistoryAdapter( getActivity(), mGroups, mGroupItems, mUserID );
					mHistoryAdapter.setUnit( Units.getPressureUnit() );
					
					WireHistoryList( elvHistoryList );
					
					int count = elvHistoryList.getCount();
					if( m_boolCheck == null )
						m_boolCheck = new ArrayList<Boolean>();
					// The check list is trimmed or padded with false to the flat row count, then
					// every entry is cleared. For example, 7 old entries and 5 rows drop the last
					// 2.
					if( count != m_boolCheck.size() )
					{
						while( m_boolCheck.size() > count )
							m_boolCheck.remove( m_boolCheck.size() - 1 );
						while( count > m_boolCheck.size() )
							m_boolCheck.add( Boolean.FALSE );
					}
					
					int s;
					s = m_boolCheck.size();
					while( --s >= 0 )
						m_boolCheck.set( s, false );
					elvHistoryList.setTag( R.id.rlHistory_Display, m_boolCheck );

					if( m_boolStyle == null )
						m_boolStyle = new ArrayList<Boolean>();
					// Style flags are only resized, so entries that survive keep their open or
					// closed value.
					if( count != m_boolStyle.size() )
					{
						while( m_boolStyle.size() > count )
							m_boolStyle.remove( m_boolStyle.size() - 1 );
						while( count > m_boolStyle.size() )
							m_boolStyle.add( Boolean.FALSE );
					}
					elvHistoryList.setTag( R.id.tvDisplay_EmptyPrompt, m_boolStyle );

					/*
					 * To get real position of item.
					 */
					while( count > 0 )
					{
						--count;
						( (View)elvHistoryList.getItemAtPosition( count ) ).setTag( R.id.elvDisplay_List, new Integer( count ) );
					}	
				}
			}
			
			data_sets.close();
		}
		else
		{
			getActivity().findViewById(R.id.tvDisplay_EmptyPrompt).setVisibility( View.VISIBLE );
			getActivity().findViewById(R.id.elvDisplay_List).setVisibility( View.GONE );
		}
	}

	// Hands the adapter to the list, wires its long-press, group and child taps, and expands every group.
	private void WireHistoryList( ExpandableListView elvHistoryList )
	{
		// Wiring happens on every rebuild, and each call replaces the adapter and all three
		// listeners.
		elvHistoryList.setAdapter( mHistoryAdapter );

		// A long press clears all ticks and panel states, toggles selector mode and sets the
		// toolbar to match. It then applies the press as a tap on the row. Entering selector mode
		// ticks the pressed row or group. Leaving it hides the boxes, so nothing is ticked.
		elvHistoryList.setOnItemLongClickListener( new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id )
			{
				ExpandableListView elvHistoryList = (ExpandableListView)getActivity().findViewById(R.id.elvDisplay_List);
				
				long packedPosition;
				packedPosition = elvHistoryList.getExpandableListPosition( position );
				int itemType;
				itemType = ExpandableListView.getPackedPositionType(packedPosition);
				
				int groupPosition;
				groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
				
				if( itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP )
				{
					Log.d( LOG_TAG, "onItemLongClick(): groupPosition=" + groupPosition + "; id=" + id );
				}
				
				if( itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD )
				{
					int childPosition;
					childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
					Log.d( LOG_TAG, "onItemLongClick(): groupPosition=" + groupPosition + "; childPosition=" + childPosition + "; id=" + id );
				}

				int s;
				
				s = m_boolCheck.size();
				while( --s >= 0 )
					m_boolCheck.set( s, false );
				elvHistoryList.setTag( R.id.rlHistory_Display, m_boolCheck );

			    s = m_boolStyle.size();
			    while( --s >= 0 )
			    	m_boolStyle.set( s, false );
				elvHistoryList.setTag( R.id.tvDisplay_EmptyPrompt, m_boolStyle );

				//Toggle the selector mode.
				switchSelectorMode( m_IsSelectorMode );
					
				if( m_IsSelectorMode )
					ShowSelector();
				else
					SwitchLayoutDisplay();
				
				switch( itemType )
				{
					case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
					{
						ImageView groupCheckBox = (ImageView)view.findViewById( R.id.ivGroup_SelectAll );
						
						// The box is visible only when switchItemstyle has just entered selector
						// mode; otherwise the else branch resets its tag.
						if( groupCheckBox.getVisibility() == View.VISIBLE )
						{
							String group_name = (String)( mGroups.get( groupPosition ).getTag( R.id.ivGroup_SelectAll ) );
							int sub_count = mGroupItems.get( group_name ).size();
							ArrayList<Boolean> boolCheck = (ArrayList<Boolean>)parent.getTag( R.id.rlHistory_Display );
							int itemIndex = (Integer)( (View)mHistoryAdapter.getGroup( groupPosition ) ).getTag( R.id.elvDisplay_List );
							int firstVisIndex = parent.getFirstVisiblePosition();
							// A group's children fill the flat indexes right after it. A group at
							// index 4 with 3 children covers indexes 5 to 7. Screen rows are
							// counted from the first visible position, and off-screen rows are
							// null and skipped.
							int childVisIndex = itemIndex - firstVisIndex; 
							
							// The group box's own tag holds its select-all state; a null tag
							// counts as unselected.
							if( groupCheckBox.getTag( R.id.ivGroup_SelectAll ) != null && (Boolean)groupCheckBox.getTag( R.id.ivGroup_SelectAll ) )
							{
								groupCheckBox.setTag( R.id.ivGroup_SelectAll, false );
								groupCheckBox.setBackground( getResources().getDrawable( R.drawable.bp_unselect ) );

								for( int childPos = 0 ; childPos < sub_count ; childPos++ )
								{
									boolCheck.set( itemIndex + 1 + childPos, false );												
									
									if( parent.getChildAt( childVisIndex + 1 + childPos ) != null && parent.getChildAt( childVisIndex + 1 + childPos ).findViewById( R.id.ivGroupItem_Select ) != null )
									{
										parent.getChildAt( childVisIndex + 1 + childPos ).findViewById( R.id.ivGroupItem_Select ).setBackground( getResources().getDrawable( R.drawable.bp_unselect ) );
									}
								}

								Log.d( LOG_TAG, "onGroupClick(), check false" );
							}
							else
							{
								groupCheckBox.setTag( R.id.ivGroup_SelectAll, true );
								groupCheckBox.setBackground( getResources().getDrawable( R.drawable.bp_select_icon ) );

								for( int childPos = 0 ; childPos < sub_count ; childPos++ )
								{
									boolCheck.set( itemIndex + 1 + childPos, true );
									
									if( parent.getChildAt( childVisIndex + 1 + childPos ) != null && parent.getChildAt( childVisIndex + 1 + childPos ).findViewById( R.id.ivGroupItem_Select ) != null )
									{
										parent.getChildAt( childVisIndex + 1 + childPos ).findViewById( R.id.ivGroupItem_Select ).setBackground( getResources().getDrawable( R.drawable.bp_select_icon ) );
									}
								}

								Log.d( LOG_TAG, "onGroupClick(), check true" );
							}
							
							// The title count is taken from m_boolCheck, which is the same list
							// stored as the parent tag.
							int sum = 0;
							s = m_boolCheck.size();
							while( --s >= 0 )
								if( m_boolCheck.get( s ) )
									sum++;
							( (TextView)getActivity().findViewById(R.id.tvFunctionBar_Title) ).setText( getString( R.string.Data_history_selected_title ).replace( "%s", String.valueOf( sum ) ) );
							
							parent.setTag( R.id.rlHistory_Display, boolCheck );
						}
						else
						{
							groupCheckBox.setTag( R.id.ivGroup_SelectAll, false );
						}
					}
					break;
				
					case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
					{
						ImageView childCheckBox = (ImageView)view.findViewById( R.id.ivGroupItem_Select );

						if( childCheckBox.getVisibility() == View.VISIBLE )
						{
							// Ticking a child flips its flag. The group box is then ticked only if
							// all the group's children are ticked, so unticking one child clears
							// it.
							ArrayList<Boolean> boolCheck = (ArrayList<Boolean>)( parent.getTag( R.id.rlHistory_Display ) );
							
							int childPosition = ExpandableListView.getPackedPositionChild( packedPosition );
							int itemIndex = (Integer)( (View)mHistoryAdapter.getChild( groupPosition, childPosition ) ).getTag( R.id.elvDisplay_List );
							if( boolCheck.get( itemIndex ) )
							{
								boolCheck.set( itemIndex, false );
								childCheckBox.setBackground( getResources().getDrawable( R.drawable.bp_unselect ) );
								Log.d( LOG_TAG, "onChildClick(), check false" );
							}
							else
							{
								boolCheck.set( itemIndex, true );
								childCheckBox.setBackground( getResources().getDrawable( R.drawable.bp_select_icon ) );
								Log.d( LOG_TAG, "onChildClick(), check true" );
							}
							
							String group_name = (String)( mGroups.get( groupPosition ).getTag( R.id.ivGroup_SelectAll ) );
							int sub_count = mGroupItems.get( group_name ).size();
							boolean any_subitem_is_false = false;
							itemIndex = (Integer)( (View)mHistoryAdapter.getGroup( groupPosition ) ).getTag( R.id.elvDisplay_List );
							int firstVisIndex = parent.getFirstVisiblePosition();
							int groupVisIndex = itemIndex - firstVisIndex;
							
							for( int childPos = 0 ; childPos < sub_count ; childPos++ )
								if( ! boolCheck.get( itemIndex + 1 + childPos ) )
								{
									any_subitem_is_false = true;
									break;
								}
							
							if( any_subitem_is_false )
							{
								if( parent.getChildAt( groupVisIndex ) != null && parent.getChildAt( groupVisIndex ).findViewById( R.id.ivGroup_SelectAll ) != null )
								{
									parent.getChildAt( groupVisIndex ).findViewById( R.id.ivGroup_SelectAll ).setTag( R.id.ivGroup_SelectAll, false );
									parent.getChildAt( groupVisIndex ).findViewById( R.id.ivGroup_SelectAll ).setBackground( getResources().getDrawable( R.drawable.bp_unselect ) );
								}
							}
							else
							{
								if( parent.getChildAt( groupVisIndex ) != null && parent.getChildAt( groupVisIndex ).findViewById( R.id.ivGroup_SelectAll ) != null )
								{
									parent.getChildAt( groupVisIndex ).findViewById( R.id.ivGroup_SelectAll ).setTag( R.id.ivGroup_SelectAll, true );
									parent.getChildAt( groupVisIndex ).findViewById( R.id.ivGroup_SelectAll ).setBackground( getResources().getDrawable( R.drawable.bp_select_icon ) );
								}
							}
							
							int sum = 0;
							s = m_boolCheck.size();
							while( --s >= 0 )
								if( m_boolCheck.get( s ) )
									sum++;
							( (TextView)getActivity().findViewById(R.id.tvFunctionBar_Title) ).setText( getString( R.string.Data_history_selected_title ).replace( "%s", String.valueOf( sum ) ) );
							
							parent.setTag( R.id.rlHistory_Display, boolCheck );
						}
					}
					break;
						
					default:
					break;
				}
				
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
			
		} );


		// In selector mode a group tap ticks or unticks all its children, in the same way as the
		// long-press branch. It always returns true, so groups never collapse and the flat
		// positions stay valid.
		elvHistoryList.setOnGroupClickListener( new OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick( ExpandableListView parent, View v, int groupPosition, long id )
			{
				Log.d( LOG_TAG, "onGroupClick(): groupPosition=" + groupPosition + "; id=" + id );
				if( m_IsSelectorMode )
				{
					String group_name = (String)( mGroups.get( groupPosition ).getTag( R.id.ivGroup_SelectAll ) );
					int sub_count = mGroupItems.get( group_name ).size();
					ArrayList<Boolean> boolCheck = (ArrayList<Boolean>)parent.getTag( R.id.rlHistory_Display );
					ImageView groupCheckBox = (ImageView)v.findViewById( R.id.ivGroup_SelectAll );
					int itemIndex = (Integer)( (View)mHistoryAdapter.getGroup( groupPosition ) ).getTag( R.id.elvDisplay_List );
					int firstVisIndex = parent.getFirstVisiblePosition();
					int childVisIndex = itemIndex - firstVisIndex; 
					
					if( groupCheckBox.getTag( R.id.ivGroup_SelectAll ) != null && (Boolean)groupCheckBox.getTag( R.id.ivGroup_SelectAll ) )
					{
						groupCheckBox.setTag( R.id.ivGroup_SelectAll, false );

						groupCheckBox.setBackground( getResources().getDrawable( R.drawable.bp_unselect ) );

						for( int childPos = 0 ; childPos < sub_count ; childPos++ )
						{
							boolCheck.set( itemIndex + 1 + childPos, false );
							
							if( parent.getChildAt( childVisIndex + 1 + childPos ) != null && parent.getChildAt( childVisIndex + 1 + childPos ).findViewById( R.id.ivGroupItem_Select ) != null )
							{
								parent.getChildAt( childVisIndex + 1 + childPos ).findViewById( R.id.ivGroupItem_Select ).setBackground( getResources().getDrawable( R.drawable.bp_unselect ) );
							}
						}

						Log.d( LOG_TAG, "onGroupClick(), check false" );
					}
					else
					{
						groupCheckBox.setTag( R.id.ivGroup_SelectAll, true );
						
						groupCheckBox.setBackground( getResources().getDrawable( R.drawable.bp_select_icon ) );

						for( int childPos = 0 ; childPos < sub_count ; childPos++ )
						{
							boolCheck.set( itemIndex + 1 + childPos, true );
							
							if( parent.getChildAt( childVisIndex + 1 + childPos ) != null && parent.getChildAt( childVisIndex + 1 + childPos ).findViewById( R.id.ivGroupItem_Select ) != null )
							{
								parent.getChildAt( childVisIndex + 1 + childPos ).findViewById( R.id.ivGroupItem_Select ).setBackground( getResources().getDrawable( R.drawable.bp_select_icon ) );
							}
						}

						Log.d( LOG_TAG, "onGroupClick(), check true" );
					}
					
					int sum = 0;
					int s;
					
					s = m_boolCheck.size();
					while( --s >= 0 )
						if( m_boolCheck.get( s ) )
							sum++;
					( (TextView)getActivity().findViewById(R.id.tvFunctionBar_Title) ).setText( getString( R.string.Data_history_selected_title ).replace( "%s", String.valueOf( sum ) ) );
					
					parent.setTag( R.id.rlHistory_Display, boolCheck );
				}
				
				return true;
			}
		} );
		
		//Switch the status of boolStyle.
		//true  : Child item will be closed;
		//false : Child item will be opened.
		elvHistoryList.setOnChildClickListener( new OnChildClickListener()
		{
			@Override
			public boolean onChildClick( ExpandableListView parent, View view, int groupPosition, int childPosition, long id )
			{
				Log.d( LOG_TAG, "onChildClick():" + " groupPosition=" + groupPosition + "; childPosition=" + childPosition + "; id=" + id );
				
				if( m_IsSelectorMode )
				{
					ArrayList<Boolean> boolCheck = (ArrayList<Boolean>)parent.getTag( R.id.rlHistory_Display );
					int itemIndex = (Integer)( (View)mHistoryAdapter.getChild( groupPosition, childPosition ) ).getTag( R.id.elvDisplay_List );
					ImageView childCheckBox = (ImageView)view.findViewById( R.id.ivGroupItem_Select );

					if( boolCheck.get( itemIndex ) )
					{
						boolCheck.set( itemIndex, false );
						childCheckBox.setBackground( getResources().getDrawable( R.drawable.bp_unselect ) );
						Log.d( LOG_TAG, "onChildClick(), check false" );
					}
					else
					{
						boolCheck.set( itemIndex, true );
						childCheckBox.setBackground( getResources().getDrawable( R.drawable.bp_select_icon ) );
						Log.d( LOG_TAG, "onChildClick(), check true" );
					}
					
					/*
					 * Start for checking is the status of child is all true.
					 */
					String group_name = (String)( mGroups.get( groupPosition ).getTag( R.id.ivGroup_SelectAll ) );
					int sub_count = mGroupItems.get( group_name ).size();
					boolean any_subitem_is_false = false;

					itemIndex = (Integer)( (View)mHistoryAdapter.getGroup( groupPosition ) ).getTag( R.id.elvDisplay_List );
					int firstVisIndex = parent.getFirstVisiblePosition();
					int groupVisIndex = itemIndex - firstVisIndex;
					
					for( int childPos = 0 ; childPos < sub_count ; childPos++ )
						if( ! boolCheck.get( itemIndex + 1 + childPos ) )
						{
							any_subitem_is_false = true;
							break;
						}
					
					if( any_subitem_is_false )
					{
						if( parent.getChildAt( groupVisIndex ) != null && parent.getChildAt( groupVisIndex ).findViewById( R.id.ivGroup_SelectAll ) != null )
						{
							parent.getChildAt( groupVisIndex ).findViewById( R.id.ivGroup_SelectAll ).setTag( R.id.ivGroup_SelectAll, false );
							parent.getChildAt( groupVisIndex ).findViewById( R.id.ivGroup_SelectAll ).setBackground( getResources().getDrawable( R.drawable.bp_unselect ) );
						}
					}
					else
					{
						if( parent.getChildAt( groupVisIndex ) != null && parent.getChildAt( groupVisIndex ).findViewById( R.id.ivGroup_SelectAll ) != null )
						{
							parent.getChildAt( groupVisIndex ).findViewById( R.id.ivGroup_SelectAll ).setTag( R.id.ivGroup_SelectAll, true );
							parent.getChildAt( groupVisIndex ).findViewById( R.id.ivGroup_SelectAll ).setBackground( getResources().getDrawable( R.drawable.bp_select_icon ) );
						}
					}
					
					int sum = 0;
					int s;
					
					s = m_boolCheck.size();
					while( --s >= 0 )
						if( m_boolCheck.get( s ) )
							sum++;
					( (TextView)getActivity().findViewById(R.id.tvFunctionBar_Title) ).setText( getString( R.string.Data_history_selected_title ).replace( "%s", String.valueOf( sum ) ) );
					
					parent.setTag( R.id.rlHistory_Display, boolCheck );
					
					return true;
				}
				else
				{
					ArrayList<Boolean> boolStyle = (ArrayList<Boolean>)parent.getTag( R.id.tvDisplay_EmptyPrompt );
					int itemIndex	= (Integer)( (View)mHistoryAdapter.getChild( groupPosition, childPosition ) ).getTag( R.id.elvDisplay_List );
					// The old state is read before all flags are cleared, so tapping the open row
					// closes it and tapping another row opens that one.
					boolean originalStyle = boolStyle.get( itemIndex );
					int s = boolStyle.size();
					while( --s >= 0 )
						boolStyle.set( s, false );
					int firstVisIndex = parent.getFirstVisiblePosition();
					int lastVisIndex = parent.getLastVisiblePosition();
					int countVis = lastVisIndex - firstVisIndex + 1;
					
					// Only rows on screen can have an open panel view; each open one is hidden and
					// set back to 48dp.
					for( int i = 0 ; i < countVis ; i++ )
						if( parent.getChildAt( i ) != null &&
							( parent.getChildAt( i ).findViewById( R.id.rlGroupItem_Down ) != null ) && 
							( parent.getChildAt( i ).findViewById( R.id.rlGroupItem_Down ).getVisibility() == View.VISIBLE ) )
						{
							parent.getChildAt( i ).findViewById( R.id.rlGroupItem_Down ).setVisibility( View.GONE );
							parent.getChildAt( i ).setMinimumHeight( (int)( Utils.convertDpToPixel( 48 ) ) );
						}
					
					if( originalStyle )
					{
						boolStyle.set( itemIndex, false );
						view.findViewById( R.id.rlGroupItem_Down ).setVisibility( View.GONE );
						view.setMinimumHeight( (int)( Utils.convertDpToPixel( 48 ) ) );
					}
					else
					{
						boolStyle.set( itemIndex, true );
						// An open row is given 84dp before its lower panel is shown, and a closed
						// row returns to 48dp.
						view.setMinimumHeight( (int)( Utils.convertDpToPixel( 84 ) ) );
						view.findViewById( R.id.rlGroupItem_Down ).setVisibility( View.VISIBLE );
					}
	
					// The stored tag is m_boolStyle, the same list read from the parent above.
					parent.setTag( R.id.tvDisplay_EmptyPrompt, m_boolStyle );
					
					// Returning false lets the list's default child-click handling run as well.
					return false;
				}
			}
		} );

		// Expands groups counting down from the flat row count. There are never more groups than
		// rows, so every group index is reached. Any exception from an index that is not a group
		// is caught and ignored.
		int count;
		
		count = elvHistoryList.getCount();
		while( count > 0 )
		{
			--count;
			try
			{
				elvHistoryList.expandGroup( count );
			}
			catch( Exception ex )
			{
			}
		}
	}

	/**
	 * Opens the time dialog after a date is chosen, in 12-hour mode. It is built once from the
	 * fields' time at that first call. Setting a time stores it and redraws the date text in the
	 * same format as ResetFieldData.
	 */
	private void ShowTimePicker()
	{
		Log.i( LOG_TAG, "ShowTimePicker" );
		
		TextView tvCustomTitle = new TextView( getActivity() );
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		
		tvCustomTitle.setLayoutParams( lp );
		tvCustomTitle.setPadding( 0, 25, 0, 25 );
		tvCustomTitle.setGravity( Gravity.CENTER );
		tvCustomTitle.setTextColor( Color.parseColor("#000000") );
		tvCustomTitle.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 20 );
		tvCustomTitle.setText( getString( R.string.Dialog_Select_Start_Time ) );
		
		if( mTimePickerDlg == null )
		{
			mTimePickerDlg = new TimePickerDialog( getActivity(), TimePickerDialog.THEME_HOLO_LIGHT, 
					new TimePickerDialog.OnTimeSetListener(){

						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute)
						{
							mHourOfDay = hourOfDay;
							mMinute = minute;

							//Update the all text of field.
							Calendar calendar_inst = Calendar.getInstance();
							
							// The calendar is rebuilt from all five fields, so the text joins the
							// date from ShowDatePicker with the new time.
							calendar_inst.set( mYear, mMonth, mDayofMonth, mHourOfDay, mMinute, 0 );
							if( Locale.getDefault().getLanguage().equalsIgnoreCase( "zh" ) ||
								Locale.getDefault().getLanguage().equalsIgnoreCase( "ja" ) )
								mtvFieldDateTime.setText( String.format( getString( R.string.Field_Date_Time ), String.format( "%1$tY/%1$tm/%1$td  %1$Tp %1$tI:%1$tM", calendar_inst ) ) );
							else
								mtvFieldDateTime.setText( String.format( getString( R.string.Field_Date_Time ), String.format( "%1$tY/%1$tm/%1$td  %1$tI:%1$tM %1$Tp", calendar_inst ) ) );

							Log.i( LOG_TAG, "TimePickerDialog::onTimeSet" );
						}
					}, mHourOfDay, mMinute, false );

   	        // As for the date dialog, the negative button only closes it.
   	        mTimePickerDlg.setButton( DialogInterface.BUTTON_NEGATIVE, (String)null,
   	              new DialogInterface.OnClickListener(){
				     @Override
					 public void onClick(DialogInterface dialog, int which)
					 {
					 } 
   	        } );
		}

		// Guards against showing the dialog twice; the custom title and non-cancelable setting are
		// applied on each show.
		if( ! mTimePickerDlg.isShowing() )
		{
			mTimePickerDlg.setCustomTitle( tvCustomTitle );
			mTimePickerDlg.setCancelable( false );
			mTimePickerDlg.show();
		}
	}
}
