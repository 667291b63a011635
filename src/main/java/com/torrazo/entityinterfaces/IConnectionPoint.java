package com.torrazo.entityinterfaces;

/**
 * One end of a connection.
 */
public interface IConnectionPoint
{
	/**
	 * @return true for the point that starts its connection, false for the end
	 */
	public boolean isStart();

	/**
	 * @return the connection type this point belongs to
	 */
	public String getType();
}
