/*
 * Holds the settings that describe one stored stream: its store, kind, page layout, root block,
 * key length, codecs, limits and name. It also holds table and index details such as key columns,
 * collation and sort flags. The constructor fills only the storage-level fields, and the remaining
 * fields keep their defaults until set directly within the package. getLocale builds a Locale
 * lazily from localeTag.
 */
package borland.datastore;

import borland.jbcl.dataset.Column;
import borland.jbcl.util.LocaleUtil;

import java.util.Locale;

public class StreamProperties
{
	DataStore dataStore;
	int dataSetType;
	int pageType;
	int rootBlock;
	int keyLength;
	ValueCodec2[] codecs;
	int flags;
	int rowLimit;
	int columnLimit;

	BlobColumn blobColumn;
	long nextRowId;
	String name;
	int options;

	int tableId;
	String indexName;
	String tableName;

	Column[] keyColumns;
	Column[] columns;
	ColumnMap collation;
	int[] columnIndexes;

	int sortFlags;
	int keyFlags;
	boolean descending;
	boolean caseInsensitive;
	String localeTag;
	String filterClassName;
	int firstColumn;
	Locale locale;
	int sizeHint;

	DataSetChain table;

	StreamProperties()
	{
	}

	StreamProperties(DataStore dataStore,
			String name,
			int dataSetType,
			int pageType,
			int rootBlock,
			int keyLength,
			ValueCodec2[] codecs,
			int flags,
			int rowLimit,
			int columnLimit,
			BlobColumn blobColumn,
			long nextRowId,
			int options
			)
	{
		this.dataStore = dataStore;
		this.name = name;
		this.dataSetType = dataSetType;
		this.pageType = pageType;
		this.rootBlock = rootBlock;
		this.keyLength = keyLength;
		this.codecs = codecs;
		this.flags = flags;
		this.rowLimit = rowLimit;
		this.columnLimit = columnLimit;
		this.blobColumn = blobColumn;
		this.nextRowId = nextRowId;
		this.options = options;

	}

	final Locale getLocale()
	{
		// The resolved locale is cached, so later changes to localeTag have no effect once it is
		// set. With a blank tag and no locale set, this returns null.
		if (locale == null && !DataStore.isBlankTag(localeTag))
		 locale = LocaleUtil.getLocale(localeTag);
		return locale;
	}

	public final Column[] getColumns()
	{
		return columns;
	}

	public final boolean isDescending()
	{
		return descending;
	}

	public final boolean isCaseInsensitive()
	{
		return caseInsensitive;
	}
}
