/*
 * Gives a java.sql.ResultSet in which every shown method throws a RuntimeException with one fixed
 * message, so an instance does useful work only through methods a subclass overrides. The class
 * holds no fields and no state, and no method calls another, so each overload stands alone:
 * overriding getString(int) leaves getString(String) still throwing. RuntimeException is
 * unchecked, so it passes through catch blocks written for SQLException and travels up until
 * something catches RuntimeException or Exception. The type still satisfies the whole interface at
 * compile time, so a call outside the set a subclass overrides fails only at run time.
 */
package com.talvazo.enterprise.gjc.spi.cache.resultset;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * 默认的实现，可以自行子类化，重写部分过程
 * 
 */
public class UnImplementResultSet implements ResultSet {

	/**
	 * Under the ResultSet contract the cursor starts before the first row, and next returns false
	 * once rows run out. Overriding only next still leaves isBeforeFirst, isLast, getRow and the
	 * other cursor methods throwing, because they share no cursor field here.
	 */
	public boolean next() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * Throwing here matters for try-with-resources. If the block body completes, this exception
	 * reaches the caller. If the body threw first, this one is attached to that exception as
	 * suppressed. A subclass used in such blocks needs its own close.
	 */
	public void close() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * In JDBC, wasNull reports on the column read most recently. An override needs the getters to
	 * record whether their last value was SQL NULL, and this class keeps no such flag for them to
	 * set.
	 */
	public boolean wasNull() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * JDBC numbers columns from 1, so getString(1) reads the first column. The index overloads and
	 * the label overloads further down never delegate to each other, so each form a caller uses
	 * must be overridden separately.
	 */
	public String getString(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * For SQL NULL the JDBC primitive getters return a zero-like value: false, 0 or 0.0. A caller
	 * can tell a stored 0 from NULL only by calling wasNull afterwards, and that call also throws
	 * unless overridden.
	 */
	public boolean getBoolean(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public byte getByte(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public short getShort(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * getInt and getLong are separate methods, as are getFloat and getDouble. Overriding the wider
	 * getter does not make the narrower one work.
	 */
	public int getInt(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public long getLong(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public float getFloat(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public double getDouble(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * The two-argument getBigDecimal is deprecated in java.sql.ResultSet, and the annotation stops
	 * the compiler warning about overriding it. The scale argument counts digits after the decimal
	 * point, so scale 2 turns 12.3 into 12.30.
	 */
	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(int columnIndex, int scale)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * getBytes returns the column as a raw byte array. It shares nothing with getBinaryStream
	 * below, so overriding one leaves the other throwing.
	 */
	public byte[] getBytes(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * Without a Calendar, JDBC converts dates using the JVM default time zone. The Calendar
	 * overloads further down are separate methods and do not route through this one.
	 */
	public Date getDate(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public Time getTime(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * Timestamp keeps nanoseconds where Date and Time do not, so a subclass serving all three
	 * usually converts from a single stored value. Nothing here does that conversion.
	 */
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	@SuppressWarnings("deprecation")
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * getUnicodeStream is deprecated in java.sql.ResultSet, hence the annotation. Callers that
	 * need character data use getCharacterStream, which also throws here.
	 */
	@SuppressWarnings("deprecation")
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * JDBC expects a returned stream to be read fully before the next getter call on the same row.
	 * An override handing out streams over stored data has to keep that order in mind.
	 */
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * This and the other label-based getters look columns up by name. findColumn, further down,
	 * also throws, so an override here cannot rely on it unless findColumn is overridden as well.
	 */
	public String getString(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public boolean getBoolean(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public byte getByte(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public short getShort(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public int getInt(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public long getLong(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public float getFloat(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public double getDouble(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * This is the label form of the deprecated scaled getter, with the same annotation and scale
	 * rule as its index twin, and it is overridden independently of that twin.
	 */
	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(String columnName, int scale)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public byte[] getBytes(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public Date getDate(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public Time getTime(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public Timestamp getTimestamp(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	@SuppressWarnings("deprecation")
	public InputStream getAsciiStream(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	@SuppressWarnings("deprecation")
	public InputStream getUnicodeStream(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public InputStream getBinaryStream(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * In JDBC, getWarnings returns the head of a chain of SQLWarning objects, or null when there
	 * are none. clearWarnings empties that chain, and this class keeps no chain for either method
	 * to read or clear.
	 */
	public SQLWarning getWarnings() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void clearWarnings() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * The cursor name is what positioned UPDATE or DELETE statements refer to. A result not backed
	 * by a database cursor has no name to give.
	 */
	public String getCursorName() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * Column count, names and types come from ResultSetMetaData in JDBC. With this throwing, any
	 * caller that inspects columns before reading a row fails at that first step.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * getObject(int) returns the column value boxed in its default Java type, for example an
	 * Integer for an INTEGER column. The typed and mapped overloads further down are separate
	 * methods.
	 */
	public Object getObject(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public Object getObject(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * findColumn turns a column label into its 1-based index, so for columns ID and NAME,
	 * findColumn("NAME") gives 2. Label getters in a subclass can call it once the subclass
	 * overrides it.
	 */
	public int findColumn(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * The annotation on this getter does not change its behaviour. Like every method here, it
	 * throws until overridden.
	 */
	@SuppressWarnings("deprecation")
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	@SuppressWarnings("deprecation")
	public Reader getCharacterStream(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * The one-argument getBigDecimal keeps the column's own scale, unlike the deprecated form
	 * above that takes one. The two are independent overrides.
	 */
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public BigDecimal getBigDecimal(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * The four position tests below read the same cursor position that next and the scrolling
	 * methods move. Since none of them shares state here, a subclass has to override them together
	 * with the movers.
	 */
	public boolean isBeforeFirst() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public boolean isAfterLast() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public boolean isFirst() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public boolean isLast() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * The scrolling methods need a scrollable result. getType, also throwing here, is how a JDBC
	 * caller learns whether scrolling is allowed before trying it.
	 */
	public void beforeFirst() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void afterLast() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * first and last return false when there are no rows, and otherwise place the cursor on a row.
	 */
	public boolean first() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public boolean last() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * getRow returns the 1-based number of the current row and 0 when there is none, for example
	 * before the first row.
	 */
	public int getRow() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * JDBC row numbers in absolute are 1-based, and negative values count back from the end. On
	 * ten rows, absolute(-1) lands on row 10, absolute(0) moves before the first row, and
	 * absolute(11) moves after the last.
	 */
	public boolean absolute(int row) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * relative moves from the current row, so from row 5 relative(-2) lands on row 3. relative(0)
	 * is allowed and leaves the cursor where it is.
	 */
	public boolean relative(int rows) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * previous mirrors next, moving back one row and returning false once the cursor passes before
	 * the first row.
	 */
	public boolean previous() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * The direction is one of ResultSet.FETCH_FORWARD, FETCH_REVERSE or FETCH_UNKNOWN.
	 * getFetchDirection, below, has no stored value to return.
	 */
	public void setFetchDirection(int direction) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public int getFetchDirection() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * In JDBC the fetch size is only a hint about how many rows to bring in at a time, and 0
	 * leaves the choice to the implementation.
	 */
	public void setFetchSize(int rows) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public int getFetchSize() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * getType answers with TYPE_FORWARD_ONLY, TYPE_SCROLL_INSENSITIVE or TYPE_SCROLL_SENSITIVE.
	 * Scrolling callers may check it before calling absolute or previous.
	 */
	public int getType() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * CONCUR_READ_ONLY or CONCUR_UPDATABLE tells callers whether the update methods below may be
	 * used. A read-only subclass can answer here while leaving those methods as they are.
	 */
	public int getConcurrency() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * These three report whether the current row was changed, inserted or deleted through this
	 * result set. They fit only subclasses that also override the update methods.
	 */
	public boolean rowUpdated() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public boolean rowInserted() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public boolean rowDeleted() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * In JDBC, update methods change only the current row, or the insert row, until updateRow or
	 * insertRow sends the change on. The index and label forms throughout this group stay separate
	 * overrides.
	 */
	public void updateNull(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * updateBigDecimal stores the value with its own scale, unlike updateObject with a scale
	 * argument further down.
	 */
	public void updateBigDecimal(int columnIndex, BigDecimal x)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateTimestamp(int columnIndex, Timestamp x)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * This int-length stream update has long-length and no-length twins further down. Each of the
	 * three forms throws until it is overridden separately.
	 */
	public void updateAsciiStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * The scale argument applies to numeric values and gives digits after the decimal point, so
	 * scale 1 turns 2.345 into 2.3 or 2.4 depending on rounding. Other value types ignore it under
	 * JDBC.
	 */
	public void updateObject(int columnIndex, Object x, int scale)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * From here the label-based update methods repeat the index-based ones above one for one, and
	 * none of them calls findColumn or an index twin.
	 */
	public void updateNull(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateBoolean(String columnName, boolean x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateByte(String columnName, byte x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateShort(String columnName, short x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateInt(String columnName, int x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateLong(String columnName, long x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateFloat(String columnName, float x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateDouble(String columnName, double x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateBigDecimal(String columnName, BigDecimal x)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateString(String columnName, String x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateBytes(String columnName, byte[] x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateDate(String columnName, Date x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateTime(String columnName, Time x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateTimestamp(String columnName, Timestamp x)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateAsciiStream(String columnName, InputStream x, int length)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateBinaryStream(String columnName, InputStream x, int length)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateCharacterStream(String columnName, Reader reader,
			int length) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateObject(String columnName, Object x, int scale)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateObject(String columnName, Object x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * JDBC allows insertRow only while the cursor is on the insert row reached through
	 * moveToInsertRow, with the column values set by the update methods first.
	 */
	public void insertRow() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * updateRow sends the changes made to the current row, and cancelRowUpdates drops them if it
	 * is called before updateRow.
	 */
	public void updateRow() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void deleteRow() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * refreshRow reloads the current row from its source, and any pending updates on that row are
	 * lost when it runs.
	 */
	public void refreshRow() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void cancelRowUpdates() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * The insert row is a separate buffer. moveToCurrentRow brings the cursor back to the row it
	 * was on before moveToInsertRow.
	 */
	public void moveToInsertRow() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void moveToCurrentRow() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * Under JDBC getStatement may return null for a result that no Statement produced. An override
	 * here may do the same when there is no producing statement.
	 */
	public Statement getStatement() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * The map links SQL user-defined type names to Java classes used to build the returned object.
	 * The plain getObject above does not consult any map.
	 */
	public Object getObject(int i, java.util.Map<String, Class<?>> map)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public Ref getRef(int i) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * Blob, Clob, Ref and Array are handles onto values rather than the values themselves, and
	 * each getter here throws independently of getBytes or getString.
	 */
	public Blob getBlob(int i) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public Clob getClob(int i) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public Array getArray(int i) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public Object getObject(String colName, java.util.Map<String, Class<?>> map)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public Ref getRef(String colName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public Blob getBlob(String colName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public Clob getClob(String colName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public Array getArray(String colName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * The Calendar supplies the time zone used to build the Date. With a UTC calendar, a stored
	 * midnight date maps to midnight UTC instead of midnight in the JVM zone.
	 */
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public Date getDate(String columnName, Calendar cal) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * Same rule as the Calendar form of getDate: the calendar's zone decides which instant the
	 * stored time is read as.
	 */
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public Time getTime(String columnName, Calendar cal) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public Timestamp getTimestamp(String columnName, Calendar cal)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * getURL returns the column value as a java.net.URL. Its index and label forms are separate
	 * overrides.
	 */
	public URL getURL(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public URL getURL(String columnName) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * Updates for reference, large object and array values follow the same row-buffer rule as the
	 * scalar update methods above.
	 */
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateRef(String columnName, Ref x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateBlob(String columnName, Blob x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateClob(String columnName, Clob x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateArray(String columnName, Array x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * A RowId is the data source's own address for a row. Its getters and updaters here are four
	 * separate methods.
	 */
	public RowId getRowId(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * Holdability is HOLD_CURSORS_OVER_COMMIT or CLOSE_CURSORS_AT_COMMIT and says whether the
	 * result survives a commit.
	 */
	public int getHoldability() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * isClosed throws rather than reporting a state, so code that checks before calling close
	 * fails here first.
	 */
	public boolean isClosed() throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * The N-prefixed methods carry national character data, but they are separate from their plain
	 * twins, so updateString overridden alone leaves updateNString throwing.
	 */
	public void updateNString(int columnIndex, String nString)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateNString(String columnLabel, String nString)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateNClob(String columnLabel, NClob nClob)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * getNClob is the national character counterpart of getClob, and each must be overridden
	 * separately.
	 */
	public NClob getNClob(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * SQLXML values are read and written through their own methods, with no fallback to getString.
	 */
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateSQLXML(int columnIndex, SQLXML xmlObject)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateSQLXML(String columnLabel, SQLXML xmlObject)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * getNString and getNCharacterStream are the national forms of getString and
	 * getCharacterStream, with the same per-overload override rule.
	 */
	public String getNString(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public String getNString(String columnLabel) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * The long-length stream updates below mirror the int-length ones above and carry lengths past
	 * the int range.
	 */
	public void updateNCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateNCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateBinaryStream(String columnLabel, InputStream x,
			long length) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * Large object updates taking a stream and a length read that many bytes or characters from
	 * the stream.
	 */
	public void updateBlob(int columnIndex, InputStream inputStream, long length)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateBlob(String columnLabel, InputStream inputStream,
			long length) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateClob(String columnLabel, Reader reader, long length)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateNClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateNClob(String columnLabel, Reader reader, long length)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * The no-length overloads from here read their stream or reader until it ends, because the
	 * caller gives no count.
	 */
	public void updateNCharacterStream(int columnIndex, Reader x)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateNCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateAsciiStream(int columnIndex, InputStream x)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateBinaryStream(int columnIndex, InputStream x)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateCharacterStream(int columnIndex, Reader x)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateAsciiStream(String columnLabel, InputStream x)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateBinaryStream(String columnLabel, InputStream x)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateBlob(int columnIndex, InputStream inputStream)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateBlob(String columnLabel, InputStream inputStream)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateClob(String columnLabel, Reader reader)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public void updateNClob(String columnLabel, Reader reader)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * getObject with a Class converts the column to the requested type, so getObject(1,
	 * Long.class) asks for the first column as a Long. It does not fall back to the untyped
	 * getObject.
	 */
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	public <T> T getObject(String columnLabel, Class<T> type)
			throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * Wrapper-aware callers use unwrap and isWrapperFor to reach an underlying object. Both throw
	 * here, so even unwrap(ResultSet.class) fails on this class.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

	/**
	 * Overriding isWrapperFor without unwrap, or the reverse, leaves the other call throwing.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new RuntimeException("This is a unimpemented method");
	}

}
