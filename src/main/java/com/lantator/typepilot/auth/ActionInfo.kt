/*
 * Immutable pair of an action type and its suggestion text.
 */
package com.lantator.typepilot.auth

data class ActionInfo(val type: String, val suggestion: String)
