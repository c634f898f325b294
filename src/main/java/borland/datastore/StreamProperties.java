package borland.datastore;

import borland.jbcl.dataset.Column;
import borland.jbcl.util.LocaleUtil;

import java.util.Locale;

public class StreamProperties
{
	DataStore dataStore;
	int pageSize;
	int keyCount;
	int keyOffset;
	int keyLength;
	ValueCodec2[] indexes;
	int flags;
	int rowLimit;
	int columnLimit;

	BlobColumn sortSpec;
	long revision;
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
	String collationName;
	int maxLength;
	Locale locale;
	int sizeHint;

	DataSetChain sortType;

	/**
	 * All fields keep their defaults until the caller fills them in.
	 */
	StreamProperties()
	{
	}

	/**
	 * Only the storage fields are set here. Key columns, collation and locale stay unset.
	 */
	StreamProperties(DataStore dataStore,
			String name,
			int pageSize,
			int keyCount,
			int keyOffset,
			int keyLength,
			ValueCodec2[] indexes,
			int flags,
			int rowLimit,
			int columnLimit,
			BlobColumn sortSpec,
			long revision,
			int options
			)
	{
		this.dataStore = dataStore;
		this.name = name;
		this.pageSize = pageSize;
		this.keyCount = keyCount;
		this.keyOffset = keyOffset;
		this.keyLength = keyLength;
		this.indexes = indexes;
		this.flags = flags;
		this.rowLimit = rowLimit;
		this.columnLimit = columnLimit;
		this.sortSpec = sortSpec;
		this.revision = revision;
		this.options = options;

	}

	/**
	 * The locale is resolved from localeTag once and then cached, so later tag changes are
	 * ignored. A blank tag with no preset locale yields null.
	 */
	final Locale getLocale()
	{
		if (locale == null && !DataStore.isBlankTag(localeTag))
		 locale = LocaleUtil.getLocale(localeTag);
		return locale;
	}

	/**
	 * Returns the field itself, so changes made by the caller show up here.
	 */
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
