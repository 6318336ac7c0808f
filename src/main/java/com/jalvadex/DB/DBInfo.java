package com.jalvadex.DB;

import java.util.HashMap;

/**
 * A row type that DB can store: its table, its column values, and how a read column maps back.
 */
public interface DBInfo {

	/** Column name to value, for insert and update. */
	HashMap<String, String> getColumnValuesMap();

	/** Sets the field of the column colName from a value read from the database. */
	void mapValueOf(String colName, String value);

	/** A new object of the same type, to read the next row into. */
	DBInfo clone();

	String getTable();
}
