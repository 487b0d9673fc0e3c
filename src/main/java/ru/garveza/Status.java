/*
 * Three status values: ACTUAL, NOTACTUAL and ERROR, with no fields or methods.
 */
package ru.garveza;

public enum Status {
	ACTUAL,
	NOTACTUAL,
	ERROR
}
