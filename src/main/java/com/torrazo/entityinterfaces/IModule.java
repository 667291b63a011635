package com.torrazo.entityinterfaces;

/**
 * Marks a model element that is a module.
 */
public interface IModule
{
}
