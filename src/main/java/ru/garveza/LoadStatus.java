/*
 * Four load states, LOADED, OLD, NEW and ERROR, with no behaviour attached.
 */
package ru.garveza;

public enum LoadStatus {
	LOADED, OLD, NEW, ERROR;
}
