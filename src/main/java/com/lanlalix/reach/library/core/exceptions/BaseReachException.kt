/*
 * Common supertype so callers can catch every app exception in one clause.
 */
package com.lanlalix.reach.library.core.exceptions

abstract class BaseReachException : Exception()
