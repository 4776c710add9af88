/*
 * Stores manually added printers in two SQLite tables: a full one, and a WD one holding only
 * network SSID and address. A reference-counted singleton is shared through getInstance and
 * deleteInstance. The two CursorLoaders read through that same instance in the background, and the
 * getPrinter helpers turn cursor rows into FuncManualPrinter objects. Writes go through
 * updateAddedPrinters and updateAddedWDPrinters, which insert, update or delete depending on which
 * arguments are null. They then notify that table's registered DataSetObservers so listeners can
 * reload.
 */
package com.hp.android.printservice;

import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class DBAddedPrinters extends SQLiteOpenHelper {
	/**
	 * Loads added_printers ordered by the auto-incrementing _id, which lists rows in insertion
	 * order, using the loader's own selection and selection args.
	 */
	public static class AddedPrinterLoader extends CursorLoader {
		/**
		 * Non-null only while a query runs and guarded by the loader's monitor, so
		 * cancelLoadInBackground on another thread can abort the query in flight.
		 */
		private CancellationSignal mCancelSignal = null;

		public AddedPrinterLoader(Context context) {
			super(context);
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = null;

			synchronized (this) {
				// Checked under the same lock cancelLoadInBackground takes, so a cancel either
				// lands before this point and throws, or finds the new signal and cancels it.
				if(isLoadInBackgroundCanceled())
					throw new OperationCanceledException();

				mCancelSignal = new CancellationSignal();
			}

			try {
				// The shared instance is read without registering; when no getInstance call is
				// outstanding it is null and the load returns a null cursor.
				SQLiteDatabase db = ((mDBInstance != null) ? mDBInstance.getReadableDatabase() : null);

				if(db != null) {
					cursor = db.query(true, TABLE_USED_PRINTERS, null, getSelection(), getSelectionArgs(), null, null, COLUMN_ID + " ASC",
							null, mCancelSignal);

					if(cursor != null) {
						try {
							cursor.getCount(); // fill the cursor window
						} catch(RuntimeException e) {
							// Closed before rethrowing so that a failed load does not leak the
							// cursor.
							cursor.close();
							throw e;
						}
					}
				}
			} finally {
				synchronized (this) {
					// Cleared in finally so a cancel arriving after the query ends, successfully
					// or not, no longer touches this signal.
					mCancelSignal = null;
				}
			}

			return cursor;
		}

		@Override
		public void cancelLoadInBackground() {
			super.cancelLoadInBackground();

			synchronized (this) {
				if(mCancelSignal != null)
					mCancelSignal.cancel();
			}
		}
	}

	/**
	 * Same loading and cancellation as AddedPrinterLoader, against the added_wd_printers table.
	 */
	public static class AddedWDPrinterLoader extends CursorLoader {
		private CancellationSignal mCancelSignal = null;

		public AddedWDPrinterLoader(Context context) {
			super(context);
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = null;

			synchronized (this) {
				if(isLoadInBackgroundCanceled())
					throw new OperationCanceledException();

				mCancelSignal = new CancellationSignal();
			}

			try {
				SQLiteDatabase db = ((mDBInstance != null) ? mDBInstance.getReadableDatabase() : null);

				if(db != null) {
					cursor = db.query(true, TABLE_USED_WD_PRINTERS, null, getSelection(), getSelectionArgs(), null, null, COLUMN_ID + " ASC",
							null, mCancelSignal);

					if(cursor != null && !cursor.isClosed()) {
						try {
							cursor.getCount(); // fill the cursor window
						} catch(RuntimeException e) {
							cursor.close();
							throw e;
						}
					}
				}
			} finally {
				synchronized (this) {
					mCancelSignal = null;
				}
			}

			return cursor;
		}

		@Override
		public void cancelLoadInBackground() {
			super.cancelLoadInBackground();

			synchronized (this) {
				if(mCancelSignal != null)
					mCancelSignal.cancel();
			}
		}
	}

	/**
	 * Column names shared by both tables; the WD table uses only _id, ssid and address, and this
	 * class creates staticIP without reading or writing it.
	 */
	static final String COLUMN_ID = "_id";
	static final String COLUMN_NETWORK_SSID = "ssid";
	static final String COLUMN_USER_NAME = "username";
	static final String COLUMN_HOST_NAME = "hostname";
	static final String COLUMN_BONJOUR_DOMAIN_NAME = "bonjourdomainname";
	static final String COLUMN_ADDRESS = "address";
	static final String COLUMN_MODEL = "model";
	static final String COLUMN_STATIC_IP = "staticIP";
	static final String TABLE_USED_PRINTERS = "added_printers";

	static final String TABLE_USED_WD_PRINTERS = "added_wd_printers";

	private static DBAddedPrinters mDBInstance = null;
	/**
	 * Number of getInstance calls not yet balanced by deleteInstance; the database object exists
	 * only while this is above zero.
	 */
	private static int mRegisteredContexts = 0;

	public synchronized static DBAddedPrinters getInstance(Context context) throws IllegalStateException {
		// reference-counted shared instance; released through deleteInstance()
		if(mRegisteredContexts == 0) {
			// Only the first registration needs a context; later calls return the existing
			// instance and ignore the argument, even a null one.
			if(context == null)
				throw new IllegalStateException("Context cannot be null");

			// The application context is kept, so the shared helper does not hold on to an
			// activity.
			mDBInstance = new DBAddedPrinters(context.getApplicationContext());
		}

		++mRegisteredContexts;
		return mDBInstance;
	}

	public synchronized static void deleteInstance() {
		--mRegisteredContexts;
		// Example: two getInstance calls give 2; the first deleteInstance leaves 1 and keeps the
		// database, the second closes it and clears it. A surplus call from 0 gives -1, which is
		// reset to 0.
		if(mRegisteredContexts == 0) {
			mDBInstance.close();
			mDBInstance = null;
		} else if(mRegisteredContexts < 0)
			mRegisteredContexts = 0;
	}

	/**
	 * Moves the cursor to offset and builds a printer from that row, changing the cursor's
	 * position as a side effect; returns null for a null cursor or an offset outside the rows.
	 */
	public static FuncManualPrinter getPrinter(Cursor cursor, int offset) {
		FuncManualPrinter printer = null;

		if(cursor != null && cursor.moveToPosition(offset)) {
			printer = new FuncManualPrinter(cursor.getString(cursor.getColumnIndex(COLUMN_NETWORK_SSID)));
			printer.userName = cursor.getString(cursor.getColumnIndex(COLUMN_USER_NAME));
			printer.hostname = cursor.getString(cursor.getColumnIndex(COLUMN_HOST_NAME));
			printer.bonjourDomainName = cursor.getString(cursor.getColumnIndex(COLUMN_BONJOUR_DOMAIN_NAME));
			printer.address = cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS));
			printer.model = cursor.getString(cursor.getColumnIndex(COLUMN_MODEL));
		}

		return printer;
	}

	/**
	 * Reads only ssid and address, the WD table's two data columns; other printer fields stay as
	 * the FuncManualPrinter constructor leaves them.
	 */
	public static FuncManualPrinter getWDPrinter(Cursor cursor, int offset) {
		FuncManualPrinter printer = null;

		if(cursor != null && cursor.moveToPosition(offset)) {
			printer = new FuncManualPrinter(cursor.getString(cursor.getColumnIndex(COLUMN_NETWORK_SSID)));
			printer.address = cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS));
		}

		return printer;
	}

	/**
	 * One entry per row in cursor order, or an empty list for a null cursor; every offset in the
	 * loop is in range, so no entry is null.
	 */
	public static List<FuncManualPrinter> getPrinters(Cursor cursor) {
		int count = ((cursor != null) ? cursor.getCount() : 0);
		ArrayList<FuncManualPrinter> printersList = new ArrayList<FuncManualPrinter>(count);

		if(cursor != null) {
			for(int i = 0; i < cursor.getCount(); ++i)
				printersList.add(getPrinter(cursor, i));
		}

		return printersList;
	}

	public static List<FuncManualPrinter> getWDPrinters(Cursor cursor) {
		int count = ((cursor != null) ? cursor.getCount() : 0);
		ArrayList<FuncManualPrinter> printersList = new ArrayList<FuncManualPrinter>(count);

		if(cursor != null) {
			for(int i = 0; i < cursor.getCount(); ++i)
				printersList.add(getWDPrinter(cursor, i));
		}

		return printersList;
	}

	/**
	 * One observable per table, so a write to one table notifies only that table's observers.
	 */
	private final DataSetObservable mPrintersDataSetObservable = new DataSetObservable();

	private final DataSetObservable mWDPrintersDataSetObservable = new DataSetObservable();

	private DBAddedPrinters(Context context) {
		// Name and schema version come from resources; a changed version triggers onUpgrade or
		// onDowngrade on the next open.
		super(context, context.getResources().getString(R.string.db_name__added_printers), null, context.getResources().getInteger(R.integer.db_version__added_printers));
	}

	public void registerPrinterDataSetObserver(DataSetObserver observer) {
		mPrintersDataSetObservable.registerObserver(observer);
	}

	public void registerWDPrinterDataSetObserver(DataSetObserver observer) {
		mWDPrintersDataSetObservable.registerObserver(observer);
	}

	public void unregisterPrinterDataSetObserver(DataSetObserver observer) {
		mPrintersDataSetObservable.unregisterObserver(observer);
	}

	public void unregisterWDPrinterDataSetObserver(DataSetObserver observer) {
		mWDPrintersDataSetObservable.unregisterObserver(observer);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_USED_PRINTERS + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_NETWORK_SSID +
				" TEXT," + COLUMN_USER_NAME + " TEXT," + COLUMN_HOST_NAME + " TEXT," + COLUMN_BONJOUR_DOMAIN_NAME + " TEXT," + COLUMN_ADDRESS +
				" TEXT," + COLUMN_MODEL + " TEXT," + COLUMN_STATIC_IP + " INTEGER" + ")");

		db.execSQL("CREATE TABLE " + TABLE_USED_WD_PRINTERS + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_NETWORK_SSID +
				" TEXT," + COLUMN_ADDRESS + " TEXT" + ")");
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USED_PRINTERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USED_WD_PRINTERS);
		onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version-1 database lacks only the WD table, so it is added and existing added_printers
		// rows survive; any other older version is dropped and recreated empty.
		if(oldVersion == 1)
			db.execSQL("CREATE TABLE " + TABLE_USED_WD_PRINTERS + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_NETWORK_SSID +
					" TEXT," + COLUMN_ADDRESS + " TEXT" + ")");
		else {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USED_PRINTERS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USED_WD_PRINTERS);
			onCreate(db);
		}
	}

	/**
	 * Both printers given updates the row matching oldPrinter, only oldPrinter deletes it, and
	 * only newPrinter inserts it. When both are null, nothing is written and no observer is
	 * notified.
	 */
	public void updateAddedPrinters(FuncManualPrinter newPrinter, FuncManualPrinter oldPrinter) {
		if(newPrinter != null || oldPrinter != null) {
			SQLiteDatabase db = getWritableDatabase();

			if(db != null) {
				ContentValues cVals = null;
				if(newPrinter != null) {
					cVals = new ContentValues();
					cVals.put(COLUMN_NETWORK_SSID, newPrinter.currentNetwork);
					cVals.put(COLUMN_USER_NAME, newPrinter.userName);
					cVals.put(COLUMN_HOST_NAME, newPrinter.hostname);
					cVals.put(COLUMN_BONJOUR_DOMAIN_NAME, newPrinter.bonjourDomainName);
					cVals.put(COLUMN_ADDRESS, newPrinter.address);
					cVals.put(COLUMN_MODEL, newPrinter.model);
				}

				if(oldPrinter != null) {
					ArrayList<String> args = new ArrayList<String>();
					// Matches on ssid, user name, host name, Bonjour domain and address, but not
					// model. Example: a null user name yields "username IS NULL" and adds no
					// argument, keeping placeholders and args aligned.
					String selection = match(COLUMN_NETWORK_SSID, oldPrinter.currentNetwork, args) + " AND " + match(COLUMN_USER_NAME, oldPrinter.userName, args) + " AND " +
							match(COLUMN_HOST_NAME, oldPrinter.hostname, args) + " AND " + match(COLUMN_BONJOUR_DOMAIN_NAME, oldPrinter.bonjourDomainName, args) + " AND " +
							match(COLUMN_ADDRESS, oldPrinter.address, args);
					String[] selectionArgs = args.toArray(new String[args.size()]);

					if(newPrinter == null)
						db.delete(TABLE_USED_PRINTERS, selection, selectionArgs);
					else
						db.update(TABLE_USED_PRINTERS, cVals, selection, selectionArgs);
				} else
					db.insert(TABLE_USED_PRINTERS, null, cVals);

				// Fires after any write, whether or not a row matched.
				mPrintersDataSetObservable.notifyChanged();
			}
		}
	}

	public void updateAddedWDPrinters(FuncManualPrinter newPrinter, FuncManualPrinter oldPrinter) {
		if(newPrinter != null || oldPrinter != null) {
			SQLiteDatabase db = getWritableDatabase();

			if(db != null) {
				ContentValues cVals = null;
				if(newPrinter != null) {
					cVals = new ContentValues();
					cVals.put(COLUMN_NETWORK_SSID, newPrinter.currentNetwork);
					cVals.put(COLUMN_ADDRESS, newPrinter.address);
				}

				if(oldPrinter != null) {
					// Unlike the main table, matching here is plain equality on ssid and address.
					String selection = COLUMN_NETWORK_SSID + " = ? AND " + COLUMN_ADDRESS + " = ?";
					String[] selectionArgs = {oldPrinter.currentNetwork, oldPrinter.address};

					if(newPrinter == null)
						db.delete(TABLE_USED_WD_PRINTERS, selection, selectionArgs);
					else
						db.update(TABLE_USED_WD_PRINTERS, cVals, selection, selectionArgs);
				} else
					db.insert(TABLE_USED_WD_PRINTERS, null, cVals);

				mWDPrintersDataSetObservable.notifyChanged();
			}
		}
	}

	/**
	 * "column = ?" with the value added to args, or "column IS NULL" for a null value, which an
	 * equality test never matches.
	 */
	private static String match(String column, String value, List<String> args) {
		if(value == null)
			return column + " IS NULL";

		args.add(value);
		return column + " = ?";
	}

	/**
	 * Joins "name = ?" for each non-empty name with AND; for example ("ssid", "", "address") gives
	 * "ssid = ? AND address = ?". Returns null for a null array and an empty string when every
	 * name is empty. Callers supply argument values in the same order, skipping the empty names.
	 */
	public static String buildArgs(String... args) {
		String selection = null;

		if(args != null) {
			StringBuilder sb = new StringBuilder();
			for(String arg : args) {
				if(!TextUtils.isEmpty(arg)) {
					if(sb.length() > 0)
						sb.append(" AND ");

					sb.append(arg);
					sb.append(" = ?");
				}
			}

			selection = sb.toString();
		}

		return selection;
	}
}
