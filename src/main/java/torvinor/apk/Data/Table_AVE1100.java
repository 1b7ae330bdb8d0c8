/*
 * Builds SQLite command strings for a table of measurement rows keyed by a timestamp, and packs
 * rows into ContentValues either from a raw byte record or from separate values. The fixed column
 * order in mFieldList ties the pieces together: CMD_CreateTable emits columns in that order, and
 * every PackData overload picks columns by index in it, so reordering the list moves data into
 * other columns. Each query builder reads the main table when userID is -1; otherwise it reads the
 * view that matches the time-of-day code, optionally limited to one day. The views drop
 * soft-deleted rows, and they must be dropped before they are created again. The methods only
 * return strings and never run them.
 */
package torvinor.apk.Data;

import android.content.ContentValues;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Table_AVE1100 {
	private final String LOG_TAG  = "[Table_AVE1100]";
	//Table Schema
	public final static String AVE_FIELD_USERID    = "USERID";
	public final static String AVE_FIELD_DATE_TIME = "DATE_TIME";
	public final static String AVE_FIELD_TIME_CODE = "TIME_CODE";
	public final static String AVE_FIELD_FLAG      = "FLAG";
	public final static String AVE_FIELD_PULSE     = "PULSE";
	public final static String AVE_FIELD_SYS       = "SYS";
	public final static String AVE_FIELD_DIA       = "DIA";
	public final static String AVE_FIELD_AVI       = "AVI";
	public final static String AVE_FIELD_API       = "API";
	public final static String AVE_FIELD_TEMPTURE  = "TEMPTURE";
	public final static String AVE_FIELD_DELETE_FLAG = "DEL_FLAG";
	/**
	 * Column order matters: index 0 must be DATE_TIME because CMD_CreateTable makes it the primary
	 * key. PackData relies on 1 = USERID, 2 = FLAG, 3 = SYS, 4 = DIA, 5 = PULSE, 6 = AVI, 7 = API,
	 * 8 = TEMPTURE, 9 = TIME_CODE and 10 = DEL_FLAG.
	 */
	private ArrayList<String> mFieldList;

	/**
	 * The int values match the timeCode cases in the query builders and the codes GetTimeCode
	 * produces: 0 for hours 04–10, 1 for 11–17, 2 for 18–01 and 3 for 02–03. -1 selects every
	 * undeleted row of a user. The switches in this class take plain ints, not this enum.
	 */
	public enum TimeCode {
		ALL24HR(-1),
        DAY(0),
        UNDEFINED_PM(1),
        NIGHT(2),
        UNDEFINED_AM(3);

        private int mValue;

        TimeCode(int timeCode){
            mValue = timeCode;
        }

        public int intValue(){
            return mValue;
        }
    }

	/**
	 * Each numbered view holds the undeleted rows whose TIME_CODE equals its number. VIEW_ALL
	 * holds every undeleted row.
	 */
	private String AVE_TABLE_MAIN = "AVE1100_MAIN";
	private String AVE_VIEW_ALL = "VIEW_AVE1100_ALL";
	private String AVE_VIEW_0 = "VIEW_AVE1100_0";
	private String AVE_VIEW_1 = "VIEW_AVE1100_1";
	private String AVE_VIEW_2 = "VIEW_AVE1100_2";
	private String AVE_VIEW_3 = "VIEW_AVE1100_3";

	public Table_AVE1100(){
		mFieldList = new ArrayList<String>();
		mFieldList.add(AVE_FIELD_DATE_TIME);
		mFieldList.add(AVE_FIELD_USERID);
		mFieldList.add(AVE_FIELD_FLAG);
		mFieldList.add(AVE_FIELD_SYS);
		mFieldList.add(AVE_FIELD_DIA);
		mFieldList.add(AVE_FIELD_PULSE);
		mFieldList.add(AVE_FIELD_AVI);
		mFieldList.add(AVE_FIELD_API);
		mFieldList.add(AVE_FIELD_TEMPTURE);
		mFieldList.add(AVE_FIELD_TIME_CODE);
		mFieldList.add(AVE_FIELD_DELETE_FLAG);
	}

	/**
	 * Little-endian: byte 0 is the low byte, and byte 1 (if present) is shifted up by 8. Bytes
	 * past index 1 are ignored. For example, {0x10, 0x27} gives 0x2710 = 10000. An empty array
	 * throws on byteData[0].
	 */
	public int Byte2Int(byte[] byteData){
		int result = (byteData[0]&0xFF);
		if(byteData.length>1) {
			result += (byteData[1]&0xFF)<<8;
		}
		return result;
	}

	/**
	 * Little-endian over up to four bytes, and bytes beyond index 3 are ignored. For example,
	 * {0x80, 0x51, 0x01, 0x00} gives 128 + 20736 + 65536 = 86400.
	 */
	public long Byte2Long(byte[] byteData){
		long result = (byteData[0]&0xFF);
		if(byteData.length>3){
			result += (byteData[3]&0xFF)<<24;
			result += (byteData[2]&0xFF)<<16;
			result += (byteData[1]&0xFF)<<8;
		} else if(byteData.length>2){
			result += ((byteData[2]&0xFF)<<16);
			result += ((byteData[1]&0xFF)<<8);
		}else if(byteData.length>1){
			result += ((byteData[1]&0xFF)<<8);
		}
		return result;
	}

	/**
	 * Counts rows earlier than time. The WHERE clause built first is what lets the time filter be
	 * appended with AND.
	 */
	public String CMD_CountDataBeforeTime(int userID, int timeCode, long time){
		String cmd = "";
		// Reads the main table directly, so rows flagged as deleted are counted too, and the time
		// filter is applied whatever its value.
		if (userID == -1){
			cmd = String.format("SELECT count (*) FROM %s WHERE %s < %d",
					AVE_TABLE_MAIN,
					AVE_FIELD_DATE_TIME,
					time);
		} else {
			// Only codes -1, 0 and 2 map to a view here. Codes 1 and 3 build no SELECT, and other
			// codes only log.
			switch (timeCode){
				case -1:
					cmd = String.format("SELECT count (*) FROM %s WHERE %s = %d",
							AVE_VIEW_ALL,
							AVE_FIELD_USERID,
							userID);
					break;
				case 0:
					cmd = String.format("SELECT count (*) FROM %s WHERE %s = %d",
							AVE_VIEW_0,
							AVE_FIELD_USERID,
							userID);
					break;
				case 1:
					break;
				case 2:
					cmd = String.format("SELECT count (*) FROM %s WHERE %s = %d",
							AVE_VIEW_2,
							AVE_FIELD_USERID,
							userID);
					break;
				case 3:
					break;
				default:
					Log.w(LOG_TAG, "Unknown time code");
					break;
			}
			// Any time of -1 or below skips the upper bound and counts the whole view for that
			// user.
			if (time > -1) {
				cmd = String.format("%s AND %s < %d",
						cmd,
						AVE_FIELD_DATE_TIME,
						time);
			}
		}
		return cmd;
	}

	/**
	 * The result has the form "CREATE TABLE IF NOT EXISTS AVE1100_MAIN (DATE_TIME INTEGER PRIMARY
	 * KEY,USERID INTEGER,...,DEL_FLAG INTEGER)". Because DATE_TIME is the key, only one row can
	 * exist per timestamp.
	 */
	public String CMD_CreateTable(){
		String cmd = "";
		if(mFieldList.size()>0){
			cmd = String.format("CREATE TABLE IF NOT EXISTS %s ", AVE_TABLE_MAIN);
			String col_def = String.format("(%s INTEGER PRIMARY KEY,", AVE_FIELD_DATE_TIME);
			// Starts at 1 because index 0 was already written as the key. The comma goes only
			// between columns, so no trailing comma reaches the closing parenthesis.
			for(int i=1; i<mFieldList.size(); i++){
				col_def += String.format("%s INTEGER", mFieldList.get(i));
				if(i+1<mFieldList.size()){
					col_def += ",";
				}
			}
			cmd += col_def;
			cmd += ")";
		}
		return cmd;
	}

	/**
	 * Has no IF NOT EXISTS, so SQLite rejects this when the view already exists; run CMD_DropView0
	 * first. The view filters TIME_CODE 0 and DEL_FLAG 0 and is sorted by time.
	 */
	public String CMD_CreateView0(){
		String cmd = "";
		cmd += String.format("CREATE VIEW %s ", AVE_VIEW_0);
		cmd += String.format(" AS SELECT *  FROM %s",
				AVE_TABLE_MAIN);
		cmd += String.format(" WHERE %s = 0 AND %s = 0",
				AVE_FIELD_TIME_CODE,
				AVE_FIELD_DELETE_FLAG);
		cmd += String.format(" ORDER BY %s ASC",
				AVE_FIELD_DATE_TIME);
		return cmd;
	}

	/**
	 * Same shape as view 0 but keeps TIME_CODE 2. Drop it with CMD_DropView2 before creating it
	 * again.
	 */
	public String CMD_CreateView2(){
		String cmd = "";
		cmd += String.format("CREATE VIEW %s ", AVE_VIEW_2);
		cmd += String.format(" AS SELECT *  FROM %s",
				AVE_TABLE_MAIN);
		cmd += String.format(" WHERE %s = 2 AND %s = 0",
				AVE_FIELD_TIME_CODE,
				AVE_FIELD_DELETE_FLAG);
		cmd += String.format(" ORDER BY %s ASC",
				AVE_FIELD_DATE_TIME);
		return cmd;
	}

	/**
	 * Keeps rows of every time code as long as DEL_FLAG is 0, so CMD_MarkDeleted hides a row from
	 * this view and from the numbered views.
	 */
	public String CMD_CreateViewAll(){
		String cmd = "";
		cmd += String.format("CREATE VIEW %s ", AVE_VIEW_ALL);
		cmd += String.format(" AS SELECT *  FROM %s ",
				AVE_TABLE_MAIN);
		cmd += String.format ("WHERE %s = 0",
				AVE_FIELD_DELETE_FLAG);
		cmd += String.format(" ORDER BY %s ASC",
				AVE_FIELD_DATE_TIME);
		return cmd;
	}

	/**
	 * Returns the whole row so the caller can read DEL_FLAG. The key decoded by Byte2Long matches
	 * at most one row.
	 */
	public String CMD_GetDeleteStatus(byte[] timeData){
		return String.format("SELECT * FROM %s WHERE %s = %d",
				AVE_TABLE_MAIN,
				AVE_FIELD_DATE_TIME,
				Byte2Long(timeData)
		);
	}

	/**
	 * Soft delete: the row stays in the main table but leaves all three views, which filter
	 * DEL_FLAG = 0.
	 */
	public String CMD_MarkDeleted(long time){
		String cmd = "";
		cmd += String.format("UPDATE %s SET %s = 1 WHERE %s = %d",
				AVE_TABLE_MAIN,
				AVE_FIELD_DELETE_FLAG,
				AVE_FIELD_DATE_TIME,
				time);
		return cmd;
	}
	public String CMD_Remove(long time){
		String cmd = "";
		// A time of -1 removes every row, including ones not marked deleted. Any other value
		// removes at most the one keyed row.
		if(time == -1){
			cmd += String.format("DELETE FROM %s",
					AVE_TABLE_MAIN
			);
		} else {
			cmd += String.format("DELETE FROM %s WHERE %s = %d",
					AVE_TABLE_MAIN,
					AVE_FIELD_DATE_TIME,
					time
			);
		}
		return cmd;
	}

	/**
	 * IF EXISTS lets this run before the first CMD_CreateView0 without an error. The same holds
	 * for the two drops below.
	 */
	public String CMD_DropView0(){
		return String.format("DROP VIEW IF EXISTS %s", AVE_VIEW_0);
	}

	public String CMD_DropView2(){
		return String.format("DROP VIEW IF EXISTS %s", AVE_VIEW_2);
	}

	public String CMD_DropViewAll(){
		return String.format("DROP VIEW IF EXISTS %s", AVE_VIEW_ALL);
	}

	/**
	 * With userID -1 it counts the main table and never applies the date filter.
	 */
	public String CMD_GetDataCount(int userID, int timeCode, long date)
	{
		String cmd = "";
		if (userID == -1){
			cmd = String.format("SELECT count (*) FROM %s",
					AVE_TABLE_MAIN);
		} else {
			switch (timeCode){
				case -1:
					cmd = String.format("SELECT count (*) FROM %s WHERE %s = %d",
							AVE_VIEW_ALL,
							AVE_FIELD_USERID,
							userID);
					break;
				case 0:
					cmd = String.format("SELECT count (*) FROM %s WHERE %s = %d",
							AVE_VIEW_0,
							AVE_FIELD_USERID,
							userID);
					break;
				case 1:
					break;
				case 2:
					cmd = String.format("SELECT count (*) FROM %s WHERE %s = %d",
							AVE_VIEW_2,
							AVE_FIELD_USERID,
							userID);
					break;
				case 3:
					break;
				default:
					Log.w(LOG_TAG, "Unknown time code");
					break;
			}
			// Limits the count to one day of seconds starting at date. For example, date 86400
			// keeps rows from 86400 up to, but not including, 172800.
			if (date > -1){
				cmd = String.format("%s AND %s >= %d AND %s < %d",
						cmd,
						AVE_FIELD_DATE_TIME,
						date,
						AVE_FIELD_DATE_TIME,
						date+(24*60*60));
			}
		}
		return cmd;
	}

	/**
	 * Same table and view choice as CMD_GetDataCount, but it returns full rows. The views already
	 * sort by DATE_TIME; the main-table branch adds no ORDER BY.
	 */
	public String CMD_GetDataSets(int userID, int timeCode, long date)
	{
		String cmd = "";
		if (userID == -1){
			cmd = String.format("SELECT * FROM %s",
					AVE_TABLE_MAIN);
		} else {
			switch (timeCode){
				case -1:
					cmd = String.format("SELECT * FROM %s WHERE %s = %d",
							AVE_VIEW_ALL,
							AVE_FIELD_USERID,
							userID);
					break;
				case 0:
					cmd = String.format("SELECT * FROM %s WHERE %s = %d",
							AVE_VIEW_0,
							AVE_FIELD_USERID,
							userID);
					break;
				case 1:
					break;
				case 2:
					cmd = String.format("SELECT * FROM %s WHERE %s = %d",
							AVE_VIEW_2,
							AVE_FIELD_USERID,
							userID);
					break;
				case 3:
					break;
				default:
					break;
			}
			// Unlike CMD_GetDataCount, this tests for exactly -1, so any other negative date still
			// adds the window.
			if (date != -1){
				cmd = String.format("%s AND %s >= %d AND %s < %d",
						cmd,
						AVE_FIELD_DATE_TIME,
						date,
						AVE_FIELD_DATE_TIME,
						date+(24*60*60));
			}
		}
		return cmd;
	}

	/**
	 * Highest API value. With userID -1 it scans the main table with no DEL_FLAG filter; otherwise
	 * it reads the view for timeCode. There is no date filter here or in the fixed-column min/max
	 * builders that follow.
	 */
	public String CMD_SearchAPIMax(int userID, int timeCode){
		String cmd = "";
		if (userID == -1){
			cmd = String.format("SELECT max (%s) FROM %s",
					AVE_FIELD_API,
					AVE_TABLE_MAIN);
		} else {
			switch (timeCode){
				case -1:
					cmd = String.format("SELECT max (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_API,
							AVE_VIEW_ALL,
							AVE_FIELD_USERID,
							userID);
					break;
				case 0:
					cmd = String.format("SELECT max (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_API,
							AVE_VIEW_0,
							AVE_FIELD_USERID,
							userID);
					break;
				case 1:
					break;
				case 2:
					cmd = String.format("SELECT max (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_API,
							AVE_VIEW_2,
							AVE_FIELD_USERID,
							userID);
					break;
				case 3:
					break;
				default:
					Log.w(LOG_TAG, "Unknown time code");
					break;
			}
		}
		return cmd;
	}

	/**
	 * Lowest API value, with the same table and view choice as CMD_SearchAPIMax.
	 */
	public String CMD_SearchAPIMin(int userID, int timeCode){
		String cmd = "";
		if (userID == -1){
			cmd = String.format("SELECT min (%s) FROM %s",
					AVE_FIELD_API,
					AVE_TABLE_MAIN);
		} else {
			switch (timeCode){
				case -1:
					cmd = String.format("SELECT min (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_API,
							AVE_VIEW_ALL,
							AVE_FIELD_USERID,
							userID);
					break;
				case 0:
					cmd = String.format("SELECT min (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_API,
							AVE_VIEW_0,
							AVE_FIELD_USERID,
							userID);
					break;
				case 1:
					break;
				case 2:
					cmd = String.format("SELECT min (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_API,
							AVE_VIEW_2,
							AVE_FIELD_USERID,
							userID);
					break;
				case 3:
					break;
				default:
					Log.w(LOG_TAG, "Unknown time code");
					break;
			}
		}
		return cmd;
	}

	public String CMD_SearchAVIMax(int userID, int timeCode){
		String cmd = "";
		if (userID == -1){
			cmd = String.format("SELECT max (%s) FROM %s",
					AVE_FIELD_AVI,
					AVE_TABLE_MAIN);
		} else {
			switch (timeCode){
				case -1:
					cmd = String.format("SELECT max (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_AVI,
							AVE_VIEW_ALL,
							AVE_FIELD_USERID,
							userID);
					break;
				case 0:
					cmd = String.format("SELECT max (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_AVI,
							AVE_VIEW_0,
							AVE_FIELD_USERID,
							userID);
					break;
				case 1:
					break;
				case 2:
					cmd = String.format("SELECT max (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_AVI,
							AVE_VIEW_2,
							AVE_FIELD_USERID,
							userID);
					break;
				case 3:
					break;
				default:
					Log.w(LOG_TAG, "Unknown time code");
					break;
			}
		}
		return cmd;
	}

	public String CMD_SearchAVIMin(int userID, int timeCode){
		String cmd = "";
		if (userID == -1){
			cmd = String.format("SELECT min (%s) FROM %s",
					AVE_FIELD_AVI,
					AVE_TABLE_MAIN);
		} else {
			switch (timeCode){
				case -1:
					cmd = String.format("SELECT min (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_AVI,
							AVE_VIEW_ALL,
							AVE_FIELD_USERID,
							userID);
					break;
				case 0:
					cmd = String.format("SELECT min (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_AVI,
							AVE_VIEW_0,
							AVE_FIELD_USERID,
							userID);
					break;
				case 1:
					break;
				case 2:
					cmd = String.format("SELECT min (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_AVI,
							AVE_VIEW_2,
							AVE_FIELD_USERID,
							userID);
					break;
				case 3:
					break;
				default:
					Log.w(LOG_TAG, "Unknown time code");
					break;
			}
		}
		return cmd;
	}

	/**
	 * The upper bound is taken from SYS only, while CMD_SearchBPMin takes its lower bound from
	 * DIA, so together they span systolic high to diastolic low.
	 */
	public String CMD_SearchBPMax(int userID, int timeCode) {
		String cmd = "";
		if (userID == -1){
			cmd = String.format("SELECT max (%s) FROM %s",
					AVE_FIELD_SYS,
					AVE_TABLE_MAIN);
		} else {
			switch (timeCode){
				case -1:
					cmd = String.format("SELECT max (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_SYS,
							AVE_VIEW_ALL,
							AVE_FIELD_USERID,
							userID);
					break;
				case 0:
					cmd = String.format("SELECT max (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_SYS,
							AVE_VIEW_0,
							AVE_FIELD_USERID,
							userID);
					break;
				case 1:
					break;
				case 2:
					cmd = String.format("SELECT max (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_SYS,
							AVE_VIEW_2,
							AVE_FIELD_USERID,
							userID);
					break;
				case 3:
					break;
				default:
					Log.w(LOG_TAG, "Unknown time code");
					break;
			}
		}
		return cmd;
	}

	/**
	 * The minimum is over DIA, not SYS.
	 */
	public String CMD_SearchBPMin(int userID, int timeCode){
		String cmd = "";
		if (userID == -1){
			cmd = String.format("SELECT min (%s) FROM %s",
					AVE_FIELD_DIA,
					AVE_TABLE_MAIN);
		} else {
			switch (timeCode){
				case -1:
					cmd = String.format("SELECT min (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_DIA,
							AVE_VIEW_ALL,
							AVE_FIELD_USERID,
							userID);
					break;
				case 0:
					cmd = String.format("SELECT min (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_DIA,
							AVE_VIEW_0,
							AVE_FIELD_USERID,
							userID);
					break;
				case 1:
					break;
				case 2:
					cmd = String.format("SELECT min (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_DIA,
							AVE_VIEW_2,
							AVE_FIELD_USERID,
							userID);
					break;
				case 3:
					break;
				default:
					Log.w(LOG_TAG, "Unknown time code");
					break;
			}
		}
		return cmd;
	}

	/**
	 * Field is placed into the SQL verbatim as the column to aggregate. Unlike the other userID -1
	 * branches, this one excludes deleted rows on the main table.
	 */
	public String CMD_SearchDataMax(int userID, int timeCode, String Field, long date){
		String cmd = "";
		if (userID == -1){
			cmd = String.format("SELECT max (%s) FROM %s WHERE %s = 0",
					Field,
					AVE_TABLE_MAIN,
					AVE_FIELD_DELETE_FLAG);
		} else {
			switch (timeCode){
				case -1:
					cmd = String.format("SELECT max (%s) FROM %s WHERE %s = %d",
							Field,
							AVE_VIEW_ALL,
							AVE_FIELD_USERID,
							userID);
					break;
				case 0:
					cmd = String.format("SELECT max (%s) FROM %s WHERE %s = %d",
							Field,
							AVE_VIEW_0,
							AVE_FIELD_USERID,
							userID);
					break;
				case 1:
					break;
				case 2:
					cmd = String.format("SELECT max (%s) FROM %s WHERE %s = %d",
							Field,
							AVE_VIEW_2,
							AVE_FIELD_USERID,
							userID);
					break;
				case 3:
					break;
				default:
					Log.w(LOG_TAG, "Unknown time code");
					break;
			}
		}
		// Applied after either branch. In the main-table branch the AND follows the DEL_FLAG
		// condition; in the view branch it follows the USERID condition.
		if (date != -1){
			cmd = String.format("%s AND %s >= %d AND %s < %d",
					cmd,
					AVE_FIELD_DATE_TIME,
					date,
					AVE_FIELD_DATE_TIME,
					date + (24*60*60),
					AVE_FIELD_DELETE_FLAG);
		}
		return cmd;
	}

	/**
	 * Highest PULSE value, with the same table and view choice as the other aggregate builders.
	 */
	public String CMD_SearchPluseMax(int userID, int timeCode) {
		String cmd = "";
		if (userID == -1){
			cmd = String.format("SELECT max (%s) FROM %s",
					AVE_FIELD_PULSE,
					AVE_TABLE_MAIN);
		} else {
			switch (timeCode){
				case -1:
					cmd = String.format("SELECT max (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_PULSE,
							AVE_VIEW_ALL,
							AVE_FIELD_USERID,
							userID);
					break;
				case 0:
					cmd = String.format("SELECT max (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_PULSE,
							AVE_VIEW_0,
							AVE_FIELD_USERID,
							userID);
					break;
				case 1:
					break;
				case 2:
					cmd = String.format("SELECT max (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_PULSE,
							AVE_VIEW_2,
							AVE_FIELD_USERID,
							userID);
					break;
				case 3:
					break;
				default:
					Log.w(LOG_TAG, "Unknown time code");
					break;
			}
		}
		return cmd;
	}

	public String CMD_SearchPluseMin(int userID, int timeCode){
		String cmd = "";
		if (userID == -1){
			cmd = String.format("SELECT min (%s) FROM %s",
					AVE_FIELD_PULSE,
					AVE_TABLE_MAIN);
		} else {
			switch (timeCode){
				case -1:
					cmd = String.format("SELECT min (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_PULSE,
							AVE_VIEW_ALL,
							AVE_FIELD_USERID,
							userID);
					break;
				case 0:
					cmd = String.format("SELECT min (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_PULSE,
							AVE_VIEW_0,
							AVE_FIELD_USERID,
							userID);
					break;
				case 1:
					break;
				case 2:
					cmd = String.format("SELECT min (%s) FROM %s WHERE %s = %d",
							AVE_FIELD_PULSE,
							AVE_VIEW_2,
							AVE_FIELD_USERID,
							userID);
					break;
				case 3:
					break;
				default:
					Log.w(LOG_TAG, "Unknown time code");
					break;
			}
		}
		return cmd;
	}

	/**
	 * Because DATE_TIME is the primary key, the count is 0 or 1. This tells whether a record with
	 * that timestamp is already stored.
	 */
	public String CMD_SearchTime(long time){
		return String.format("SELECT count (*) FROM %s WHERE %s = %d",
				AVE_TABLE_MAIN,
				AVE_FIELD_DATE_TIME,
				time
		);
	}

	/**
	 * The timestamp is decoded with Byte2Long in little-endian order, as PackData(byte[]) reads
	 * it.
	 */
	public String CMD_SearchTime(byte[] timeData){
		return String.format("SELECT count (*) FROM %s WHERE %s = %d",
				AVE_TABLE_MAIN,
				AVE_FIELD_DATE_TIME,
				Byte2Long(timeData)
		);
	}

	public String GetTableName(){
		return AVE_TABLE_MAIN;
	}

	/**
	 * TimeValue is milliseconds after 2000-01-01 00:00:00 in the device's default time zone. The
	 * local hour of that instant picks the code.
	 */
	private int GetTimeCode(long TimeValue) {
		int time_code = -1;
		Calendar calendar_inst = Calendar.getInstance();
		calendar_inst.set(2000, 0, 1, 0, 0, 0);
		long base_time = calendar_inst.getTimeInMillis();
		calendar_inst.setTimeInMillis(base_time + TimeValue);
		int hour = calendar_inst.get(Calendar.HOUR_OF_DAY); // 24hours format
		// The four ranges cover hours 0–23 with no overlap, so -1 is never returned. For example,
		// 8 * 3600 * 1000 ms lands at 08:00 and gives 0, and 01:00 gives 2 through the wrap-around
		// test.
		if((hour>=4) && (hour<11)){
			time_code = 0;
		}
		if((hour>=11) && (hour<18)){
			time_code = 1;
		}
		if((hour>=18) || (hour<2)){
			time_code = 2;
		}
		if((hour>=2) && (hour<4)){
			time_code = 3;
		}
		return time_code;
	}

	/**
	 * Record layout, where every multi-byte field is little-endian: 0 user id; 1 flag; 2–3 SYS;
	 * 4–5 DIA; 6 pulse; 7–8 AVI; 9–10 API; 11–14 time in seconds; 15 temperature. data needs at
	 * least 16 bytes, or an arraycopy throws.
	 */
	public ContentValues PackData(byte[] data){
		ContentValues pack_data = new ContentValues();
		byte[] tempBuffer = new byte[4];
		// The new buffer is all zeros, so DEL_FLAG is always stored as 0 for records packed from
		// bytes.
		tempBuffer[0] = 0;
		pack_data.put(mFieldList.get(10), Byte2Int(tempBuffer));
		//Time
		System.arraycopy(data, 11, tempBuffer, 0, 4);
		pack_data.put(mFieldList.get(0),Byte2Long(tempBuffer));
		//Time Code
		pack_data.put(mFieldList.get(9),GetTimeCode(Byte2Long(tempBuffer)*1000));

		// The single-byte fields decode as 0–255.
		tempBuffer = new byte[1];
		System.arraycopy(data, 0, tempBuffer, 0, 1);
		pack_data.put(mFieldList.get(1),Byte2Int(tempBuffer));
		System.arraycopy(data, 1, tempBuffer, 0, 1);
		pack_data.put(mFieldList.get(2),Byte2Int(tempBuffer));
		System.arraycopy(data, 6, tempBuffer, 0, 1);
		pack_data.put(mFieldList.get(5),Byte2Int(tempBuffer));
		System.arraycopy(data, 15, tempBuffer, 0, 1);
		pack_data.put(mFieldList.get(8),Byte2Int(tempBuffer));

		// The two-byte fields decode as 0–65535.
		tempBuffer = new byte[2];
		System.arraycopy(data, 2, tempBuffer, 0, 2);
		pack_data.put(mFieldList.get(3),Byte2Int(tempBuffer));
		System.arraycopy(data, 4, tempBuffer, 0, 2);
		pack_data.put(mFieldList.get(4),Byte2Int(tempBuffer));
		System.arraycopy(data, 7, tempBuffer, 0, 2);
		pack_data.put(mFieldList.get(6),Byte2Int(tempBuffer));
		System.arraycopy(data, 9, tempBuffer, 0, 2);
		pack_data.put(mFieldList.get(7),Byte2Int(tempBuffer));
		return pack_data;
	}

	/**
	 * Stores each argument as given. AVI and API are expected already multiplied by 10, and
	 * TIME_CODE is derived from dateTimeSecs rather than passed in.
	 */
	public ContentValues PackData(int userID, int flag, int pluse, int tempture,
								   int bpMax, int bpMin, int avi10fold, int api10fold, long dateTimeSecs, int del_flag){
		ContentValues pack_data = new ContentValues();
		pack_data.put(mFieldList.get(1), userID);
		pack_data.put(mFieldList.get(2), flag);
		pack_data.put(mFieldList.get(5), pluse);
		pack_data.put(mFieldList.get(8), tempture);
		//Time Code
		pack_data.put(mFieldList.get(9), GetTimeCode(dateTimeSecs*1000));
		pack_data.put(mFieldList.get(3), bpMax);
		pack_data.put(mFieldList.get(4), bpMin);
		pack_data.put(mFieldList.get(6), avi10fold);
		pack_data.put(mFieldList.get(7), api10fold);
		pack_data.put(mFieldList.get(0), dateTimeSecs);
		pack_data.put(mFieldList.get(10), del_flag);
		return pack_data;
	}

	private ContentValues PackData(short userID, short flag, short pluse, short tempture,
								   int bpMax, int bpMin, int avi10fold, int api10fold, long dateTimeSecs, short del_flag){
		ContentValues pack_data = new ContentValues();
		pack_data.put(mFieldList.get(1), (int) userID);
		pack_data.put(mFieldList.get(2), (int) flag);
		pack_data.put(mFieldList.get(5), (int) pluse);
		pack_data.put(mFieldList.get(8), (int) tempture);
		//Time Code
		pack_data.put(mFieldList.get(9), GetTimeCode(dateTimeSecs*1000));
		pack_data.put(mFieldList.get(3), bpMax);
		pack_data.put(mFieldList.get(4), bpMin);
		pack_data.put(mFieldList.get(6), avi10fold);
		pack_data.put(mFieldList.get(7), api10fold);
		pack_data.put(mFieldList.get(0), dateTimeSecs);
		pack_data.put(mFieldList.get(10), (int) del_flag);
		return pack_data;
	}

	/**
	 * Parses "yyyy/MM/dd HH:mm:ss" in the default time zone and turns it into seconds since
	 * 2000-01-01 00:00:00.
	 */
	public ContentValues PackData(int userID, int flag, int pluse, int tempture,
					   int bpMax, int bpMin, float avi, float api, String strDateTime, int del_flag){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date= new Date() ;
		try{
			date = sdf.parse(strDateTime);
		}catch(ParseException e){
			// On a parse failure the stack trace is printed and date keeps the current time, so
			// the row is stamped with the current time instead.
			e.printStackTrace();
		}
		long milisecs2, milisecs1, deltaSecs;
		GregorianCalendar clndr = new GregorianCalendar();
		clndr.setTime(date);
		milisecs2 = clndr.getTimeInMillis();
		// The parsed text carries no milliseconds, so the millisecond field left unchanged by set
		// is 0 in both readings and the difference is whole seconds. For example, "2000/01/02
		// 00:00:00" gives 86400.
		clndr.set(2000, 0, 1, 0, 0, 0);
		milisecs1 = clndr.getTimeInMillis();
		deltaSecs = (milisecs2 - milisecs1)/1000;
		// Dates before 2000 are clamped to 0 instead of stored as negative seconds.
		if (deltaSecs < 0){ deltaSecs = 0; }

		// Each short cast keeps only the low 16 bits, so 70000 becomes 4464. AVI and API are
		// scaled by 10 and truncated: 7.25 becomes 72.
		return PackData((short)userID,
				(short)flag,
				(short)pluse,
				(short)tempture,
				bpMax,
				bpMin,
				(int)(10*avi),
				(int)(10*api),
				deltaSecs,
				del_flag);
	}
}
