package com.ixmeria.util;

/**
 * ISO-8583 Exception
 * 
 * 
 */

public class ISO8583Exception extends Exception {
	/**
	 * Fixed serialization version; changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;
	/** 异常字段号 **/
    private Integer field;

    /**
     * Instantiates a new iSO8583 exception.
     * 
     * @param strException
     *            the str exception
     */
    public ISO8583Exception(String strException) {
        super(strException);
    }

    /**
     * Instantiates a new iSO8583 exception.
     * 
     * @param field
     *            the field
     * @param strException
     *            the str exception
     */
    public ISO8583Exception(int field, String strException) {
        super(strException);
        this.field = field;
    }

    /**
     * Gets the field.
     * 
     * @return the field
     */
    public Integer getField() {
        // Null when built with the message-only constructor, because only the two-argument
        // constructor sets it.
        return field;
    }
}
