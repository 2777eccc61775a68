package com.seltavio.dmzgateway.admin;

/**
 * Holds the display name and value class of a table column.
 */
public class TableColumnId {

	private final String columnName;
	private final Class<?> columnClass;
	
	/**
	 * The name and class are fixed when the object is built and cannot change later.
	 */
	public TableColumnId(final String columnName, final Class<?> columnClass) {
		this.columnName = columnName;
		this.columnClass = columnClass;
	}
	
	public String columnName() {
		return columnName;
	}
	
	public Class<?> columnClass() {
		return columnClass;
	}
}
