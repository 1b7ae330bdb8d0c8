/*
 * Stores readings in one SQLite table through SQLiteOpenHelper, with every SQL string built by a
 * Table_AVE1100 instance and run on a single writable handle opened in Init. The query helpers
 * return single values read from the first column of a cursor. DumpData and RestoreData carry the
 * table rows, four user profiles held in SharedPreferences and four alarm packets from AlarmAPI to
 * and from a comma-separated text file. The file starts with a header line that gives each record
 * group's type, record count and column count, and RestoreData reads exactly that many lines per
 * group in header order. With the four-argument constructor the caller must run Init before any
 * other method, because every method goes through mTableInst and mSQLiteInst.
 */
package torvinor.apk.Data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import torvinor.apk.BP01System;
import torvinor.apk.ToolBar.AlarmAPI;

public class DataCenter extends SQLiteOpenHelper {
    private final String LOG_TAG = "[DataCenter]";
    /**
     * Supplies every SQL string and the table name used here; it is assigned in Init.
     */
    private Table_AVE1100 mTableInst = null;
    /**
     * The one writable handle that every query and write goes through; it stays null until Init
     * has called getWritableDatabase.
     */
    private SQLiteDatabase mSQLiteInst = null;

    private static boolean mDebugMode = false;
    /**
     * Evaluated once at class load, after mDebugMode has been initialised to false, so it is the
     * empty string and the database name gets no directory prefix. Changing mDebugMode later
     * leaves this path as it is, while DumpData and RestoreData still read mDebugMode on each
     * call.
     */
    private static final String mDebugPath = (mDebugMode) ? (Environment.getExternalStorageDirectory().toString() + "/") : "";

    public DataCenter(Context context) {
        // Names the database after BP01System's simple class name at version 1, then opens it
        // through Init.
        this(context, BP01System.class.getSimpleName(), null, 1);
        Init( new Table_AVE1100() );
    }

    /**
     * Prefixes the name with mDebugPath; this constructor does not call Init, so the caller must.
     */
    public DataCenter(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, mDebugPath+name, factory, version);
    }

    public void Init(Table_AVE1100 table) {
        mTableInst = table;
        // getWritableDatabase creates the file on first use and calls onCreate, which reads
        // mTableInst, so mTableInst has to be assigned before this call.
        mSQLiteInst = getWritableDatabase();
    }

    /**
     * Only the codes 0, 2 and -1 have views here; any other code does nothing. Each case drops the
     * view before creating it, so calling again rebuilds the view rather than creating it a second
     * time.
     */
    public void CreateView(int timeCode) {
        switch (timeCode) {
            case 0:
                this.ExecSQL( mTableInst.CMD_DropView0() );
                this.ExecSQL( mTableInst.CMD_CreateView0() );
                break;

            case 2:
                this.ExecSQL( mTableInst.CMD_DropView2() );
                this.ExecSQL( mTableInst.CMD_CreateView2() );
                break;

            case -1:
                this.ExecSQL( mTableInst.CMD_DropViewAll() );
                this.ExecSQL( mTableInst.CMD_CreateViewAll() );
                break;
        }
    }

    /**
     * Reads the value in the first column of the first row of the count query and closes the
     * cursor before returning it.
     */
    public long GetDataCount(int userID, int timeCode, long time) {
        long result = 0;

        Cursor c = mSQLiteInst.rawQuery( mTableInst.CMD_GetDataCount(userID, timeCode, time),null);
        c.moveToFirst();
        result = c.getLong(0);

        c.close();

        return result;
    }

    /**
     * Runs the CMD_CountDataBeforeTime query for the same three arguments and returns its first
     * column as a long, closing the cursor first.
     */
    public long GetDataIndex(int userID, int timeCode, long time) {
        Cursor c = mSQLiteInst.rawQuery( mTableInst.CMD_CountDataBeforeTime(userID, timeCode, time),null);
        c.moveToFirst();
        long result = c.getLong(0);
        c.close();
        return result;
    }

    /**
     * Field is passed on to CMD_SearchDataMax to pick the column; the result is read with getLong,
     * so it comes back as a whole number.
     */
    public long GetDataMax(int userID, int timeCode, String Field, long time) {
        long max = 0;
        Cursor c = mSQLiteInst.rawQuery( mTableInst.CMD_SearchDataMax(userID, timeCode, Field, time),null);
        c.moveToFirst();
        max = c.getLong(0);

        c.close();

        return max;
    }

    /**
     * Returns the cursor still open; the caller owns it and must close it, as DumpData does.
     */
    public Cursor GetDataSets(int userID, int timeCode, long time) {
        return mSQLiteInst.rawQuery( mTableInst.CMD_GetDataSets(userID, timeCode, time),null);
    }

    /**
     * Runs eight separate queries and packs their first columns into a fixed layout: indexes 0 and
     * 1 hold the CMD_SearchBPMax and CMD_SearchBPMin results, 2 and 3 the Pluse pair, 4 and 5 the
     * API pair, 6 and 7 the AVI pair. Even indexes are maxima and odd ones minima, and callers
     * depend on this order.
     */
    public int[] GetDataBoundary(int userID, int timeCode) {
        int result_arry[] = new int[8];
        Cursor c;

        c = mSQLiteInst.rawQuery( mTableInst.CMD_SearchBPMax(userID, timeCode),null);
        c.moveToFirst();
        result_arry[0] = c.getInt(0);
        c.close();
        c = mSQLiteInst.rawQuery( mTableInst.CMD_SearchBPMin(userID, timeCode),null);
        c.moveToFirst();
        result_arry[1] = c.getInt(0);
        c.close();
        c = mSQLiteInst.rawQuery( mTableInst.CMD_SearchPluseMax(userID, timeCode),null);
        c.moveToFirst();
        result_arry[2] = c.getInt(0);
        c.close();
        c = mSQLiteInst.rawQuery( mTableInst.CMD_SearchPluseMin(userID, timeCode),null);
        c.moveToFirst();
        result_arry[3] = c.getInt(0);
        c.close();
        c = mSQLiteInst.rawQuery( mTableInst.CMD_SearchAPIMax(userID, timeCode),null);
        c.moveToFirst();
        result_arry[4] = c.getInt(0);
        c.close();
        c = mSQLiteInst.rawQuery( mTableInst.CMD_SearchAPIMin(userID, timeCode),null);
        c.moveToFirst();
        result_arry[5] = c.getInt(0);
        c.close();
        c = mSQLiteInst.rawQuery( mTableInst.CMD_SearchAVIMax(userID, timeCode),null);
        c.moveToFirst();
        result_arry[6] = c.getInt(0);
        c.close();
        c = mSQLiteInst.rawQuery( mTableInst.CMD_SearchAVIMin(userID, timeCode),null);
        c.moveToFirst();
        result_arry[7] = c.getInt(0);
        c.close();

        return result_arry;
    }

    /**
     * Called from inside getWritableDatabase only when the database does not exist yet; it must
     * use the db passed in, because mSQLiteInst is not assigned until getWritableDatabase returns.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL( mTableInst.CMD_CreateTable() );
    }

    /**
     * Left empty; with the version fixed at 1 in the Context constructor there is no upgrade step
     * to run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * SQLiteDatabase.insert returns -1 on failure, and that result is dropped here, so a failed
     * insert is not reported to the caller.
     */
    public void InsertData(String tableName, ContentValues packedData) {
        mSQLiteInst.insert (tableName, null, packedData);
    }

    public void UpdateData(String tableName, ContentValues packedData) {
        mSQLiteInst.insert (tableName, null, packedData);
    }

    /**
     * Runs a statement that returns no rows; the view, remove and mark commands all go through
     * here.
     */
    public void ExecSQL(String cmdSQL) {
        mSQLiteInst.execSQL (cmdSQL);
    }

    /**
     * True when the count in the first column of the CMD_SearchTime result is above zero. The
     * byte-array and long versions differ only in which CMD_SearchTime overload builds the query.
     */
    public boolean IsExistbyByte(byte timeData[]) {
        Cursor c = mSQLiteInst.rawQuery( mTableInst.CMD_SearchTime(timeData),null);
        c.moveToFirst();

        boolean bExist = false;
        if( c.getInt(0) > 0)
            bExist = true;

        c.close();

        return bExist;
    }

    public boolean IsExistbyValue(long timeData) {
        Cursor c = mSQLiteInst.rawQuery( mTableInst.CMD_SearchTime(timeData),null);
        c.moveToFirst();

        boolean bExist = false;
        if( c.getInt(0) > 0)
            bExist = true;

        c.close();

        return bExist;
    }

    /**
     * With no matching row the method returns false, so an unknown time counts as not deleted;
     * otherwise any DEL_FLAG above zero counts as deleted.
     */
    public boolean IsDeleteData(byte timeData[]) {
        Cursor c = mSQLiteInst.rawQuery(mTableInst.CMD_GetDeleteStatus(timeData),null);
        c.moveToFirst();

        boolean bDeleted = false;
        if( c.getCount() > 0) {
            long delFlag = c.getLong( c.getColumnIndex("DEL_FLAG") );
            if( delFlag > 0 )
                bDeleted = true;
        }

        c.close();

        return bDeleted;
    }

    /**
     * Builds the command with CMD_MarkDeleted and runs it through ExecSQL; no count of affected
     * rows comes back.
     */
    public void DeleteData(long timeData) {
        String cmdSQL = mTableInst.CMD_MarkDeleted(timeData);
        ExecSQL(cmdSQL);
    }

    /**
     * Writes the header line, then four user lines, one line per row of the full data cursor and
     * four alarm lines, in that order. RestoreData depends on this order, because it reads lines
     * group by group as the header lists them. In debug mode the path argument is replaced by
     * dump_data under mDebugPath.
     */
    public void DumpData(String FilePath) {
        if (mDebugMode) {
            FilePath = String.format("%s%s", mDebugPath, "dump_data");
        }
        // All three arguments are -1; this cursor's row count becomes the record count of the
        // second group in the header.
        Cursor dump_cursor = this.GetDataSets(-1, -1, -1);
        if (dump_cursor != null) {
            FileOutputStream fout = null;
            try {
                int rec_count = dump_cursor.getCount();
                // These counts are fixed, so the user and alarm groups always claim four lines
                // each; the column counts 7 and 11 match the fields written below for users and
                // rows.
                String rec_count_of_user = "4";
                String rec_col_count_of_user = "7";
                String rec_col_count_of_data = "11";
                String rec_count_of_alarm_data = "4";
                // If opening the file fails, nothing is written.
                fout = new FileOutputStream(FilePath);
                // header: columns per group, then (type, record count, column count) for users, measurements and alarms
                String fio_title = String.format("3,0," + rec_count_of_user + "," + rec_col_count_of_user + ",1,%d," + rec_col_count_of_data + ",2," + rec_count_of_alarm_data + ",6\n", rec_count);
                // With 25 rows the header reads 3,0,4,7,1,25,11,2,4,6; RestoreData takes the
                // leading 3 as the width of each group and finds three groups after it.
                fout.write(fio_title.getBytes());
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught
                // first. This branch closes the cursor and returns, because there is no stream to
                // write to.
                e.printStackTrace();
                dump_cursor.close();
                return;
            } catch (IOException e) {
                // A failed header write is only logged; the method goes on writing the remaining
                // lines to the same stream.
                e.printStackTrace();
            }

            try {
                String user_name, user_birthday, user_height, user_weight;
                int user_id, user_gender;
                // Each profile is read with empty-string defaults and gender 0, so an unset
                // profile is still written as a line and the header's count of four stays true.
                SharedPreferences settings = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);

                user_id = 1;
                user_name = settings.getString("USER1_NAME", "");
                user_birthday = settings.getString("USER1_BIRTHDAY", "");
                user_height = settings.getString("USER1_HEIGHT", "");
                user_weight = settings.getString("USER1_WEIGHT", "");
                user_gender = settings.getInt("USER1_GENDER", 0);
                // Fields go in the order id, name, birthday, height, weight, gender, and
                // RestoreData reads them back by position. A comma inside any text field would
                // change the column count, and RestoreData would then skip the line.
                fout.write(String.format("0,%d,%s,%s,%s,%s,%d\n", user_id, user_name, user_birthday, user_height, user_weight, user_gender).getBytes());

                user_id = 2;
                user_name = settings.getString("USER2_NAME", "");
                user_birthday = settings.getString("USER2_BIRTHDAY", "");
                user_height = settings.getString("USER2_HEIGHT", "");
                user_weight = settings.getString("USER2_WEIGHT", "");
                user_gender = settings.getInt("USER2_GENDER", 0);
                fout.write(String.format("0,%d,%s,%s,%s,%s,%d\n", user_id, user_name, user_birthday, user_height, user_weight, user_gender).getBytes());

                user_id = 3;
                user_name = settings.getString("USER3_NAME", "");
                user_birthday = settings.getString("USER3_BIRTHDAY", "");
                user_height = settings.getString("USER3_HEIGHT", "");
                user_weight = settings.getString("USER3_WEIGHT", "");
                user_gender = settings.getInt("USER3_GENDER", 0);
                fout.write(String.format("0,%d,%s,%s,%s,%s,%d\n", user_id, user_name, user_birthday, user_height, user_weight, user_gender).getBytes());

                user_id = 4;
                user_name = settings.getString("USER4_NAME", "");
                user_birthday = settings.getString("USER4_BIRTHDAY", "");
                user_height = settings.getString("USER4_HEIGHT", "");
                user_weight = settings.getString("USER4_WEIGHT", "");
                user_gender = settings.getInt("USER4_GENDER", 0);
                fout.write(String.format("0,%d,%s,%s,%s,%s,%d\n", user_id, user_name, user_birthday, user_height, user_weight, user_gender).getBytes());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            int user_id, sys, dia, pulse, avi, api, tempture, flag, del_flag;
            long date_time;
            // The cursor starts at the first row and moves once per pass, bounded by getCount, so
            // the number of lines written matches the count in the header unless a write fails.
            dump_cursor.moveToFirst();
            int row_count = dump_cursor.getCount();
            for (int idx = 0; idx < row_count; idx++) {
                try {
                    BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);

                    user_id = dump_cursor.getInt(dump_cursor.getColumnIndex("USERID"));
                    // Stored user ids are written one higher and RestoreData subtracts one again;
                    // a stored 0 is written as 1 and restored as 0.
                    user_id++;
                    sys = dump_cursor.getInt(dump_cursor.getColumnIndex("SYS"));
                    dia = dump_cursor.getInt(dump_cursor.getColumnIndex("DIA"));
                    pulse = dump_cursor.getInt(dump_cursor.getColumnIndex("PULSE"));
                    avi = dump_cursor.getInt(dump_cursor.getColumnIndex("AVI"));
                    api = dump_cursor.getInt(dump_cursor.getColumnIndex("API"));
                    date_time = dump_cursor.getLong(dump_cursor.getColumnIndex("DATE_TIME"));
                    tempture = dump_cursor.getInt(dump_cursor.getColumnIndex("TEMPTURE"));
                    flag = dump_cursor.getInt(dump_cursor.getColumnIndex("FLAG"));
                    del_flag = dump_cursor.getInt(dump_cursor.getColumnIndex("DEL_FLAG"));
                    // The order of these columns must match the indexes RestoreData parses, 1
                    // through 10 after the type field.
                    fout.write(String.format("1,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d\n", user_id, sys, dia, pulse, avi, api, date_time, tempture, flag, del_flag).getBytes());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                dump_cursor.moveToNext();
            }
            // The cursor is closed here, once every row has been written and before the alarm
            // lines.
            dump_cursor.close();

            // Writes exactly four alarm packets, indexes 0 to 3, to match the alarm count in the
            // header; the loop stops at the first write error.
            for (int idx = 0; idx < 4; idx++) {
                try {
                    String saved_alarm_data_packet = AlarmAPI.GetAlarmDataPacket(idx);
                    fout.write(String.format("2,%s\n", saved_alarm_data_packet).getBytes());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
            try {
                // The stream is closed after the last group, and an error on close is only logged.
                fout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the table and rebuilds the all-records view before opening the file, so a missing or
     * unreadable file still leaves the table empty. Only lines whose column count matches their
     * group's header entry are applied; the others are read and passed over.
     */
    public void RestoreData(String FilePath) {
        // remove all records
        this.ExecSQL(mTableInst.CMD_Remove(-1));

        // recreate the view of all records
        this.ExecSQL(mTableInst.CMD_DropViewAll());
        this.ExecSQL(mTableInst.CMD_CreateViewAll());

        if (mDebugMode) {
            FilePath = String.format("%s%s", mDebugPath, "dump_data");
        }
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(FilePath);
            BufferedReader fin_reader = new BufferedReader(new InputStreamReader(fin));
            String data_per_line = fin_reader.readLine();

            // With the header 3,0,4,7,1,25,11,2,4,6 the first value 3 is the width of each group
            // and (10 - 1) / 3 gives 3 groups. Group g takes its record count from index 3g+2 and
            // its column count from index 3g+3, so group 1 gets 25 records of 11 columns.
            String[] parsing_fio_title_data = data_per_line.split(",");
            int fio_col_count = Integer.valueOf(parsing_fio_title_data[0]);
            int group_count = (parsing_fio_title_data.length - 1) / fio_col_count;
            for (int group_index = 0; group_index < group_count; group_index++) {
                int rec_type = Integer.valueOf(parsing_fio_title_data[group_index * fio_col_count + 1]);
                int rec_col_count = Integer.valueOf(parsing_fio_title_data[group_index * fio_col_count + 3]);
                int rec_count = Integer.valueOf(parsing_fio_title_data[group_index * fio_col_count + 2]);

                // Each group consumes exactly its record count of lines. The leading type field of
                // each line, not the group's type, selects how that line is parsed.
                for (int rec_index = 0; rec_index < rec_count; rec_index++) {
                    data_per_line = fin_reader.readLine();
                    // String.split drops trailing empty strings, so a line that ends in empty
                    // fields yields fewer columns and fails the column check below.
                    String[] parsing_fio_data = data_per_line.split(",");
                    int type = Integer.valueOf(parsing_fio_data[0]);
                    int col_count = parsing_fio_data.length;

                    // User lines carry the profile number 1 to 4 in column 1; any other number
                    // matches no branch and changes nothing.
                    if (type == 0) {
                        if (col_count == rec_col_count) {
                            SharedPreferences settings = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
                            if (Integer.valueOf(parsing_fio_data[1]) == 1) {
                                // Each key is committed through its own editor, so the writes land
                                // one at a time rather than as one batch.
                                settings.edit().putString("USER1_NAME", parsing_fio_data[2]).commit();
                                settings.edit().putString("USER1_BIRTHDAY", parsing_fio_data[3]).commit();
                                settings.edit().putString("USER1_HEIGHT", parsing_fio_data[4]).commit();
                                settings.edit().putString("USER1_WEIGHT", parsing_fio_data[5]).commit();
                                // An empty height marks the profile as not saved and sets its
                                // gender to -1; otherwise the profile is marked saved, and gender
                                // is set only when column 6 is not empty.
                                if (parsing_fio_data[4].isEmpty()) {
                                    settings.edit().putInt("USER1_GENDER", -1).commit();
                                    settings.edit().putBoolean("USER1_SAVE", false).commit();
                                } else {
                                    settings.edit().putBoolean("USER1_SAVE", true).commit();
                                    if (!parsing_fio_data[6].isEmpty()) {
                                        settings.edit().putInt("USER1_GENDER", Integer.valueOf(parsing_fio_data[6])).commit();
                                    }
                                }
                            }

                            if (Integer.valueOf(parsing_fio_data[1]) == 2) {
                                settings.edit().putString("USER2_NAME", parsing_fio_data[2]).commit();
                                settings.edit().putString("USER2_BIRTHDAY", parsing_fio_data[3]).commit();
                                settings.edit().putString("USER2_HEIGHT", parsing_fio_data[4]).commit();
                                settings.edit().putString("USER2_WEIGHT", parsing_fio_data[5]).commit();
                                if (parsing_fio_data[4].isEmpty()) {
                                    settings.edit().putInt("USER2_GENDER", -1).commit();
                                    settings.edit().putBoolean("USER2_SAVE", false).commit();
                                } else {
                                    settings.edit().putBoolean("USER2_SAVE", true).commit();
                                    if (!parsing_fio_data[6].isEmpty()) {
                                        settings.edit().putInt("USER2_GENDER", Integer.valueOf(parsing_fio_data[6])).commit();
                                    }
                                }
                            }

                            if (Integer.valueOf(parsing_fio_data[1]) == 3) {
                                settings.edit().putString("USER3_NAME", parsing_fio_data[2]).commit();
                                settings.edit().putString("USER3_BIRTHDAY", parsing_fio_data[3]).commit();
                                settings.edit().putString("USER3_HEIGHT", parsing_fio_data[4]).commit();
                                settings.edit().putString("USER3_WEIGHT", parsing_fio_data[5]).commit();
                                if (parsing_fio_data[4].isEmpty()) {
                                    settings.edit().putInt("USER3_GENDER", -1).commit();
                                    settings.edit().putBoolean("USER3_SAVE", false).commit();
                                } else {
                                    settings.edit().putBoolean("USER3_SAVE", true).commit();
                                    if (!parsing_fio_data[6].isEmpty()) {
                                        settings.edit().putInt("USER3_GENDER", Integer.valueOf(parsing_fio_data[6])).commit();
                                    }
                                }
                            }

                            if (Integer.valueOf(parsing_fio_data[1]) == 4) {
                                settings.edit().putString("USER4_NAME", parsing_fio_data[2]).commit();
                                settings.edit().putString("USER4_BIRTHDAY", parsing_fio_data[3]).commit();
                                settings.edit().putString("USER4_HEIGHT", parsing_fio_data[4]).commit();
                                settings.edit().putString("USER4_WEIGHT", parsing_fio_data[5]).commit();
                                if (parsing_fio_data[4].isEmpty()) {
                                    settings.edit().putInt("USER4_GENDER", -1).commit();
                                    settings.edit().putBoolean("USER4_SAVE", false).commit();
                                } else {
                                    settings.edit().putBoolean("USER4_SAVE", true).commit();
                                    if (!parsing_fio_data[6].isEmpty()) {
                                        settings.edit().putInt("USER4_GENDER", Integer.valueOf(parsing_fio_data[6])).commit();
                                    }
                                }
                            }
                        }
                    } else if (type == 1) {
                        int user_id, sys, dia, pulse, avi, api, tempture, flag, del_flag;
                        long date_time;
                        if (col_count == rec_col_count) {
                            // Undoes the +1 that DumpData adds to the user id.
                            user_id = Integer.valueOf(parsing_fio_data[1]) - 1;
                            sys = Integer.valueOf(parsing_fio_data[2]);
                            dia = Integer.valueOf(parsing_fio_data[3]);
                            pulse = Integer.valueOf(parsing_fio_data[4]);
                            avi = Integer.valueOf(parsing_fio_data[5]);
                            api = Integer.valueOf(parsing_fio_data[6]);
                            // The timestamp is read back as the long the dump wrote.
                            date_time = Long.valueOf(parsing_fio_data[7]);
                            tempture = Integer.valueOf(parsing_fio_data[8]);
                            flag = Integer.valueOf(parsing_fio_data[9]);
                            del_flag = Integer.valueOf(parsing_fio_data[10]);
                            // PackData takes its arguments in a different order from the file
                            // columns, with flag, pulse and tempture ahead of sys, so any
                            // reordering on either side must keep this mapping.
                            this.InsertData(mTableInst.GetTableName(),
                                    mTableInst.PackData(user_id, flag, pulse, tempture, sys, dia, avi, api, date_time, del_flag)
                            );
                        }
                    } else if (type == 2) {
                        // the alarm day list in braces holds commas of its own, so it is left out of the column count
                        int index = data_per_line.indexOf("{",0);
                        String alarm_day_token = data_per_line.substring(index, data_per_line.lastIndexOf("}", data_per_line.length()) + 1);
                        String alarm_setting = data_per_line.replace(alarm_day_token, "");
                        String[] parsing_fio_alarm_data = alarm_setting.split(",");
                        col_count = parsing_fio_alarm_data.length;
                        if (col_count == rec_col_count) {
                            index = data_per_line.indexOf(",",0);
                            // The saved packet is everything after the first comma, braces
                            // included, so only the leading type field 2 is dropped.
                            String alarm_packet = data_per_line.substring(index+1,data_per_line.length());
                            AlarmAPI.SaveAlarmDataPacket(alarm_packet);
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // Only I/O failures are caught here. A NumberFormatException from Integer.valueOf on a
            // malformed field leaves the method once the finally block has closed the stream.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // fin stays null when the FileInputStream constructor fails, which is why it is
                // checked before closing.
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
