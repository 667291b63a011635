/*
 * Message identifiers; MessageLogger.getHandler tags each forwarded log record as Other.
 */
package com.torrazo.entityinterfaces.message;

public enum EMessageID
{
	Other,
	ValidationRelated
}
