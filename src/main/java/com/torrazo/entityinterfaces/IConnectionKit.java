package com.torrazo.entityinterfaces;

/**
 * The start and end point classes of one kind of connection.
 */
public interface IConnectionKit
{
}
