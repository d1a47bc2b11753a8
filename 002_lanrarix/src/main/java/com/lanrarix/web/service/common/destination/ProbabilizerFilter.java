/*
 * Decides whether an item may be picked; rejected items get zero weight.
 */
package com.lanrarix.web.service.common.destination;

interface ProbabilizerFilter<T> {
	boolean accept(T t);
}
