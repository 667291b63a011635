/*
 * Message severities, which MessageLogger maps onto java.util.logging levels.
 */
package com.torrazo.entityinterfaces.message;

public enum EMessageLevel
{
	Error,
	Warning,
	Info,
	Progress,
	Debug
}
